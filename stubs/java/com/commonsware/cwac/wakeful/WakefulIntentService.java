/*
 * Stand-in for CommonsWare's WakefulIntentService (not served by the registries): an
 * IntentService whose work runs under a partial wake lock, and whose AlarmListener schedules the
 * alarms that AlarmReceiver turns into that work.
 */
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

        void sendWakefulWork(Context ctxt);

        long getMaxAge();
    }

    static final String EXTRA_LISTENER = "com.commonsware.cwac.wakeful.LISTENER";
    private static PowerManager.WakeLock lockStatic;

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context ctxt) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) ctxt.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    public static void sendWakefulWork(Context ctxt, Class<?> clsService) {
        getLock(ctxt).acquire();
        ctxt.startService(new Intent(ctxt, clsService));
    }

    /**
     * Hands the listener an alarm whose PendingIntent reaches AlarmReceiver, which asks the same
     * listener class to send the wakeful work. Scheduling again replaces the earlier alarm.
     */
    public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force) {
        Intent i = new Intent(ctxt, AlarmReceiver.class);
        i.putExtra(EXTRA_LISTENER, listener.getClass().getName());
        PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        listener.scheduleAlarms((AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE), pi, ctxt);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
