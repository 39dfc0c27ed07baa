/*
 * Part of the Cast stand-in (the served Cast library needs Google Play services and a Cast
 * device): a plain stand-in device that keeps what the app sends it.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> cls) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> cls) {
        listeners.remove(listener);
    }

    /** Connects the stand-in device, as choosing it from the Cast button does. */
    void startSession() {
        if (current != null) {
            return;
        }
        CastSession session = new CastSession();
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
            l.onSessionStarting(session);
        }
        current = session;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
            l.onSessionStarted(session, "stand-in");
        }
        castContext.setCastState(CastState.CONNECTED);
    }
}
