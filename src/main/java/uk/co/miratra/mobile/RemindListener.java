package uk.co.miratra.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class RemindListener implements WakefulIntentService.AlarmListener {

	final long iAlarmRepeatInterval = 1000 * 120;   // this is the rate the service wakes up in milliseconds
	
	// Set the alarm to wake the phone up and run the service
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context cxt) {
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 60000, iAlarmRepeatInterval, pi);
	}

	public void sendWakefulWork(Context cxt) {
		WakefulIntentService.sendWakefulWork(cxt, RemindService.class);
	}

	public long getMaxAge() {
		return iAlarmRepeatInterval * 2;    // longest time that the service may wait before calling scheduleAlarms() again
	}
}
