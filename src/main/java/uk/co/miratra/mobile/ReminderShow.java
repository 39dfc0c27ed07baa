/*
 * A reminder screen that wakes the display, turns off the keyguard, plays the default notification
 * sound and shows a ReminderDialogFragment with the "prog", "chan" and "time" extras. When the
 * fragment detaches, after OK or its own 90-second timeout, the CallBack finishes this activity.
 * The wake lock is released and the keyguard turned back on by a handler posted for 60 seconds
 * later, whether or not the dialog is still showing.
 */
package uk.co.miratra.mobile;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

public class ReminderShow extends Activity implements ReminderDialogFragment.CallBack {

	KeyguardManager.KeyguardLock keyguardLock;
	PowerManager.WakeLock wakeLock;

	String sProgName, sChanName, sProgTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// wake the phone and disable the keyguard
		
		// Get screen wake
		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire instead of only keeping an already
		// lit screen on.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire(); 
		
		// Get keyguard lock
		KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService( KEYGUARD_SERVICE );
		keyguardLock = keyguardManager.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();
		
		// release the wakelock and re-enable the keyguard after 1 minute
		timerDelayReleaseWakelock(60000);
		
		// play notification
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			// Any failure to play the sound is swallowed, so the dialog is still shown.
			r.play();
		}
		catch(Exception e) { }
		
		// get details from intent
		Bundle params = getIntent().getExtras();
		// getExtras returns null when the intent has no extras, which would throw here; the three
		// strings are null if their keys are missing.
		sProgName = params.getString("prog");
		sChanName = params.getString("chan");
		sProgTime = params.getString("time");
		
	    FragmentManager fm = getFragmentManager();

	    // Show the reminder dialog
		ReminderDialogFragment rdf = new ReminderDialogFragment(); 
        rdf.sProgName = sProgName;
        rdf.sChanName = sChanName;
        rdf.sProgTime = sProgTime;
        rdf.show(fm, "iBoxReminder"); 
	}

	@Override
	public void onMyDialogFragmentDetached() {
		
		// return to where we were
		finish();
	}
	
	public void timerDelayReleaseWakelock(long lngTime){
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				// Runs on the main thread 60 s after onCreate, which has already set both fields
				// before posting.
				keyguardLock.reenableKeyguard();
				wakeLock.release();
			}
		}, lngTime);
	}
	
}
