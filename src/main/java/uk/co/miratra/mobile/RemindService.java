/*
 * A WakefulIntentService job, run by RemindListener's repeating alarm, that asks DataLayer for the
 * next due reminder and posts a notification for it. An exception while opening or querying the
 * database closes the database if it was created and ends the run with no notification.
 */
package uk.co.miratra.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class RemindService extends WakefulIntentService {

	public RemindService() {
		super("RemindService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		// Look up the next due reminder and, if there is one, show a notification for it.
		
		DataLayer dm = null;
		RemindProg rp;
		Notification notification;
		
		try {
			// Check the db for reminders
			dm = new DataLayer(getApplicationContext());
			dm.dbOpen();
			rp = dm.GetNextReminder();
			// The database is closed before the notification is built, so it is not held open
			// while the notification is posted.
			dm.dbClose();
		}
		catch(Exception e) {
			if (dm != null) dm.dbClose();
			return;
		}
	
		if(rp != null) {
			// Tapping the notification opens SplashStart, and auto-cancel removes it once tapped.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashStart.class), 0);
			
			notification = new NotificationCompat.Builder(this)
			.setContentTitle("iBox Programme Reminder")
			.setContentText(rp.ProgName + " starts at " + rp.ProgTime + " on " + rp.ChanName)
			.setSmallIcon(R.drawable.icon_antenna)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setContentIntent(pIntent)
			.setAutoCancel(true).build();
			
	        // get a notification manager
	        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);      
	        // With the fixed id 0, a new reminder replaces any earlier one still shown instead of
	        // adding another.
	        notificationManager.notify(0, notification);
		}
	}

}
