/*
 * Checks the rules the screens depend on by calling them directly or through small screen setups:
 * programme bar lengths, which reminders count as due, how sign-in answers set the package, grid
 * cell texts, favourites matching, and a one-channel live player.
 */
package uk.co.miratra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the screens rest on. */
@RunWith(AppRunner.class)
public class RulesTest {

    @Test
    public void guideBarsRunFromMidnightForTheFirstAndToMidnightOvernight() {
        // An ordinary 20:00 to 21:00 programme is 60 minutes, and the 5 passed in is added, giving
        // 65.
        assertEquals(60 + 5, new ProgTime("20:00", "21:00", "ONE", "One", "News", "", 5, false).GetBarLengthMins());
        // With the flag set, a 23:00 to 06:00 programme is measured from midnight: 360 minutes.
        assertEquals(6 * 60, new ProgTime("23:00", "06:00", "ONE", "One", "Night", "", 0, true).GetBarLengthMins());
        // Without it, an overnight 23:00 to 01:30 programme is cut at midnight: 60 minutes.
        assertEquals(60, new ProgTime("23:00", "01:30", "ONE", "One", "Late", "", 0, false).GetBarLengthMins());
    }

    @Test
    public void onlyRemindersWithinTenMinutesAreDueAndEachOnlyOnce() {
        DataLayer dl = new DataLayer(org.robolectric.RuntimeEnvironment.getApplication());
        dl.dbOpen();
        long now = System.currentTimeMillis();
        // Starts are 11 minutes ago, 8 ahead, 5 ago and 11 ahead; only the two within ten minutes
        // are due, each is returned once, and then there is none.
        long[] starts = {now - 11 * 60000L, now + 8 * 60000L, now - 5 * 60000L, now + 11 * 60000L};
        for (int i = 0; i < starts.length; i++) {
            dl.CreateReminder("ONE", "Channel One", "Prog" + i, starts[i]);
        }
        assertEquals("Prog1", dl.GetNextReminder().ProgName);
        assertEquals("Prog2", dl.GetNextReminder().ProgName);
        assertNull(dl.GetNextReminder());
        dl.dbClose();
    }

    @Test
    public void signInAnswersSetThePackageOrAlert() {
        Device d = new Device().launch().tap(R.id.btnSignIn);
        Login login = d.top();
        // The spinner view is handed to the login so the answers can be fed in directly without a
        // network call.
        login.linProgressBar = (LinearLayout) d.view(R.id.linProgressSpinner);
        // "OK" with an empty second value alerts a technical problem, yet still stores the
        // channels and marks the package as not the top one.
        login.onDataComplete("OK", "", "ONE,SPT");
        assertEquals("Your login was successful, but a technical problem occurred.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new PrefStore(d.app).GetBoolean("OnTopPackage"));
        assertEquals("ONE,SPT", new PrefStore(d.app).GetString("ChansList"));

        StringBuilder all = new StringBuilder("C0");
        for (int i = 1; i < 25; i++) {
            all.append(",C").append(i);
        }
        // "OK" with a value and 25 channels marks the top package and loads all 25 into the
        // package set.
        login.onDataComplete("OK", "T1", all.toString());
        assertTrue(new PrefStore(d.app).GetBoolean("OnTopPackage"));
        assertEquals(25, Configuration.chansInPackage.size());

        login.onDataComplete("LOCKED", "", null);
        assertEquals("LOCKED: Unable to Login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void gridCellsShowShortInfoWholeAndFavouritesMatchIgnoringCase() {
        Device d = ChannelJobsTest.paid().tap(R.id.btnChanList);
        IboxChanList list = d.top();
        list.mChans.set(0, new Video("ONE", URI.create("http://www.tvportal.example/images/ONE.png"), "Off air", "12:00-13:00 Lunch"));
        GridView grid = (GridView) d.view(R.id.gridView1);
        LinearLayout texts = (LinearLayout) ((LinearLayout) grid.getAdapter().getView(0, null, grid)).getChildAt(1);
        // A short info of "12:00-13:00 Lunch" shows only its time part in the third text; the
        // first text is empty and the second shows the name.
        assertEquals("", ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals("Off air", ((TextView) texts.getChildAt(1)).getText().toString());
        assertEquals("12:00-13:00", ((TextView) texts.getChildAt(2)).getText().toString());

        // Favourites saved in lower case still check SPT and KID at items 2 and 3, while ONE stays
        // unchecked.
        new PrefStore(d.app).PutString("FaveChanList", "spt,kid");
        d.start(new Intent("uk.co.miratra.mobile.FavesEdit"));
        ListView faves = (ListView) d.view(android.R.id.list);
        assertTrue(faves.isItemChecked(2) && faves.isItemChecked(3) && !faves.isItemChecked(0));
    }

    @Test
    public void livePlayerKeepsASingleChannelAndExplainsATap() {
        Device d = ChannelJobsTest.paid().start(new Intent("uk.co.miratra.mobile.IboxPlayerAct")
                .putExtra("chans", new String[] {"SPT"}).putExtra("position", 0));
        String url = ChannelJobsTest.video(d);
        // With a single channel, neither CHANNEL_UP nor a left drag changes the stream.
        d.key(KeyEvent.KEYCODE_CHANNEL_UP).drag(-200, 0);
        assertEquals(url, ChannelJobsTest.video(d));
        // A small drag counts as a tap and shows the gesture help.
        d.drag(20, 20);
        assertTrue(ShadowToast.showedToast("Drag LEFT/RIGHT to change channel.\n \nDrag UP to stop playback.\n \nDrag DOWN to see channel info."));
    }
}
