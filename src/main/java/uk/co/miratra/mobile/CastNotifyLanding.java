/*
 * Acts as the tap target of the Cast media notification. It reads the stored cast origin and, for
 * a known origin, starts the matching screen on top of its declared parent activities. It then
 * finishes itself, so it never stays on screen.
 */
package uk.co.miratra.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;

public class CastNotifyLanding extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String csOrigin;

        PrefStore ourPref = new PrefStore(this);
        // This value decides which screen the notification reopens.
        csOrigin = ourPref.GetString("CastOrigin");

        // Which activity will notification point us towards?
        switch (csOrigin) {

            case "PLAYBACK":
                LaunchActivityWithParentStack(new Intent("uk.co.miratra.mobile.IboxPlaybackAct"), IboxPlaybackAct.class);
                break;

            case "FREESAMPLE":
                // The free-sample origin, like any unknown origin, opens nothing and only closes
                // this activity.
                break;

            case "CHANLIST":
                LaunchActivityWithParentStack(new Intent("uk.co.miratra.mobile.IboxChanList"), IboxChanList.class);
                break;

            case "FAVELIST":
                LaunchActivityWithParentStack(new Intent("uk.co.miratra.mobile.Favourites"), Favourites.class);
                break;

            default:
                // Just let us through
        }

        // Close regardless
        finish();

    }

    private void LaunchActivityWithParentStack(Intent targetIntent, Class targetClass) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(targetClass);
        stackBuilder.addNextIntent(targetIntent);
        stackBuilder.startActivities();
    }
}
