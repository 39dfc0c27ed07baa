/*
 * Part of the Cast stand-in (the served Cast library needs Google Play services and a Cast
 * device): a plain stand-in device that keeps what the app sends it.
 */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * One per application. Its options come from the OptionsProvider that the manifest names.
 */
public class CastContext {

    static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final Context appContext;
    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> stateListeners = new ArrayList<>();
    private int castState = CastState.NOT_CONNECTED;

    private CastContext(Context appContext) throws Exception {
        this.appContext = appContext;
        ApplicationInfo info = appContext.getPackageManager()
                .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        String providerName = info.metaData.getString(OPTIONS_PROVIDER);
        OptionsProvider provider = (OptionsProvider) Class.forName(providerName).newInstance();
        castOptions = provider.getCastOptions(appContext);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context makes a new instance here; the Cast library keeps its
        // first one for the process.
        if (instance == null || instance.appContext != app) {
            try {
                instance = new CastContext(app);
            } catch (Exception e) {
                throw new IllegalStateException("No Cast options provider in the manifest", e);
            }
        }
        return instance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Empty here; the Cast library uses it to follow the activity's lifecycle before Ice Cream
     * Sandwich.
     */
    public void registerLifecycleCallbacksBeforeIceCreamSandwich(Activity activity, Bundle state) {
    }

    public void addCastStateListener(CastStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    void setCastState(int state) {
        castState = state;
        for (CastStateListener l : new ArrayList<>(stateListeners)) {
            l.onCastStateChanged(state);
        }
    }
}
