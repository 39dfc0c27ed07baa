/*
 * Part of the WakefulIntentService stand-in: the alarm's receiver, which makes the scheduling
 * listener named in the alarm's intent send its wakeful work.
 */
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        try {
            String name = intent.getStringExtra(WakefulIntentService.EXTRA_LISTENER);
            WakefulIntentService.AlarmListener listener =
                    (WakefulIntentService.AlarmListener) Class.forName(name).newInstance();
            listener.sendWakefulWork(ctxt);
        } catch (Exception e) {
            // no listener to hand on to
        }
    }
}
