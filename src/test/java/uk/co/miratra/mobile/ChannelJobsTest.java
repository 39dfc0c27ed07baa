/*
 * Checks the channel grid, favourites grid and editor, both players and Cast, driving screens
 * through Device. paid stores a two-channel package and the token before launch. tapRules holds
 * rules shared by both grids. A package channel opens IboxPlayerAct with the package list and an
 * index. An outside channel brings the upgrade offer. After the Cast menu item, the same tap sends
 * the live stream to the receiver and records the starting screen. video reads the URI from
 * whichever player is on top.
 */
package uk.co.miratra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The channel grid, favourites, their editor, the live players and Cast. */
@RunWith(AppRunner.class)
public class ChannelJobsTest {

    static final String TOKEN = AccountJobsTest.TOKEN;
    /**
     * A channel's stream is this root, its code, the token and "var.m3u8", joined by slashes.
     */
    static final String LIVE = "https://www.tvservice.example/rayon/variantAND/";

    /** Signed in with a paid package of ONE and SPT (set here, in test code only). */
    static Device paid() {
        Device d = new Device();
        // Comma-separated codes of the channels the package includes; the grids play only these.
        new PrefStore(d.app).PutString("ChansList", "ONE,SPT");
        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        return d.launch();
    }

    static String video(Device d) {
        // The playback screen and the live player keep their VideoView under different ids.
        return shadowOf((VideoView) d.view(d.top() instanceof IboxPlaybackAct ? R.id.PlaybackVideoview : R.id.myvideoview)).getVideoURIString();
    }

    /** A tap on SPT plays the package's channels, one outside it offers the upgrade, and with Cast connected SPT goes to the receiver. */
    static void tapRules(Device d, int grid, int spt, int outside, String origin) {
        d.item(grid, spt);
        assertTrue(d.top() instanceof IboxPlayerAct);
        assertArrayEquals(new String[] {"ONE", "SPT"}, d.top().getIntent().getStringArrayExtra("chans"));
        // Position 1 is SPT's index within the package list, not its place in the grid.
        assertEquals(1, d.top().getIntent().getIntExtra("position", -1));
        d.back().item(grid, outside);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not in your package"));

        // Picking the media-route item brings up a Cast session, after which a package tap goes to
        // the receiver, not the local player.
        d.menu(R.id.media_route_menu_item).item(grid, spt);
        MediaInfo sent = d.cast();
        assertEquals(LIVE + "SPT/" + TOKEN + "/var.m3u8", sent.getContentId());
        // The receiver's title is the channel's current-programme line.
        assertEquals(((DataActivity) d.top()).mChans.get(spt).nowInfo, sent.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // CastOrigin records the screen that started casting, CHANLIST or FAVELIST, for the
        // notification's landing.
        assertEquals(origin, new PrefStore(d.app).GetString("CastOrigin"));
    }

    @Test
    public void channelGridShowsNowAndNextAndPlaysByPackage() {
        Device d = new Device().launch();
        // Signed out, a tap on any grid item only shows a toast and plays nothing.
        d.start(new Intent("uk.co.miratra.mobile.IboxChanList")).item(R.id.gridView1, 2);
        assertEquals("You cannot play this channel, because you are not logged in.", Device.toast());

        d = paid().tap(R.id.btnChanList);
        AdapterView<?> grid = (AdapterView<?>) d.view(R.id.gridView1);
        // The grid lists four channels, not just the two in the package.
        assertEquals(4, grid.getCount());
        Video one = ((IboxChanList) d.top()).mChans.get(0);
        assertEquals("ONE", one.code);
        assertTrue(one.nowInfo.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d .+"));
        LinearLayout texts = (LinearLayout) ((LinearLayout) grid.getAdapter().getView(0, null, grid)).getChildAt(1);
        // With a now line such as "18:00-19:00 News", the first text shows the 11 characters
        // "18:00-19:00". The fourth shows the next title from index 12: "19:00-20:00 Film" gives
        // "Film".
        assertEquals(one.nowInfo.substring(0, 11), ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals(one.nextInfo.substring(12), ((TextView) texts.getChildAt(3)).getText().toString());

        // In this grid SPT is item 2 and item 1 is outside the package.
        tapRules(d, R.id.gridView1, 2, 1, "CHANLIST");
        assertTrue(d.menu(R.id.menu_chanlist_search).top() instanceof SearchEPG);
        assertTrue(d.back().menu(R.id.menu_chanlist_exit).top() instanceof MainMenu);
    }

    @Test
    public void favouritesShowOnlyTheStoredChannels() {
        Device d = paid().start(new Intent("uk.co.miratra.mobile.Favourites"));
        // With no stored favourites, the grid is empty.
        assertEquals(0, ((AdapterView<?>) d.view(R.id.gridViewFaves)).getCount());

        // Stored as SPT,KID,ONE, yet SPT is grid item 1 and item 2 is outside the package, so the
        // grid does not follow the stored order.
        new PrefStore(d.app).PutString("FaveChanList", "SPT,KID,ONE");
        d = paid().tap(R.id.btnFavourites);
        assertEquals(3, ((AdapterView<?>) d.view(R.id.gridViewFaves)).getCount());
        tapRules(d, R.id.gridViewFaves, 1, 2, "FAVELIST");
        assertTrue(d.menu(R.id.menu_faves_edit).top() instanceof FavesEdit);
        // Emptied, then given a channel again, the grid shows that channel.
        d.item(android.R.id.list, 0).item(android.R.id.list, 2).item(android.R.id.list, 3).back();
        // back resumes the favourites screen, whose resume fetches the list again, so the grid
        // reflects the edit.
        assertEquals(0, ((AdapterView<?>) d.view(R.id.gridViewFaves)).getCount());
        d.menu(R.id.menu_faves_edit).item(android.R.id.list, 1).back();
        // One favourite, picked at editor row 1, gives a one-item grid.
        assertEquals(1, ((AdapterView<?>) d.view(R.id.gridViewFaves)).getCount());
        assertTrue(d.menu(R.id.menu_faves_search).top() instanceof SearchEPG);
        assertTrue(d.back().menu(R.id.menu_faves_exit).top() instanceof MainMenu);
    }

    @Test
    public void favouritesCastToASessionStartedOnAnotherScreen() {
        Device d = paid();
        new PrefStore(d.app).PutString("FaveChanList", "SPT");
        d.tap(R.id.btnFavourites).start(new Intent("uk.co.miratra.mobile.IboxChanList"));
        // The session begun on the channel list survives going back, so the favourites tap casts.
        d.menu(R.id.media_route_menu_item).back().item(R.id.gridViewFaves, 0);
        assertEquals(LIVE + "SPT/" + TOKEN + "/var.m3u8", d.cast().getContentId());
    }

    @Test
    public void favesEditChecksTheStoredAndTogglesEachTap() {
        Device d = new Device();
        new PrefStore(d.app).PutString("FaveChanList", "SPT");
        d.launch().start(new Intent("uk.co.miratra.mobile.FavesEdit"));
        ListView list = (ListView) d.view(android.R.id.list);
        // Four channels in the editor, with the stored SPT already checked at row 2.
        assertEquals(4, list.getCount());
        assertEquals("Sport Zone", list.getItemAtPosition(2));
        assertTrue(list.isItemChecked(2));

        // Rows are 0 ONE, 2 SPT, 3 KID. Tap 0 appends ONE; tap 3 appends KID; tap 2 drops SPT; tap
        // 0 drops ONE. The last tap drops KID, and with nothing left the key itself is removed,
        // read as null.
        String[] after = {"SPT,ONE", "SPT,ONE,KID", "ONE,KID", "KID", null};
        int[] taps = {0, 3, 2, 0, 3};
        for (int i = 0; i < taps.length; i++) {
            d.item(android.R.id.list, taps[i]);
            PrefStore ps = new PrefStore(d.app);
            assertEquals(after[i], ps.KeyExists("FaveChanList") ? ps.GetString("FaveChanList") : null);
        }
    }

    @Test
    public void livePlayerChangesChannelWithWrapAndShowsItsBanner() {
        Device d = new Device().launch().start(new Intent("uk.co.miratra.mobile.IboxPlayerAct").putExtra("chans", new String[] {"ONE"}));
        // Signed out and with no position extra, the player shows an error toast and sets no
        // video.
        assertEquals("Unable to play video. Please restart this device, and try again.", Device.toast());
        assertNull(video(d));
        // Keys and drags have no player to act on.
        assertNull(video(d.key(KeyEvent.KEYCODE_CHANNEL_UP).drag(-200, 10)));

        // From position 0 of ONE, TWO, SPT: channel down wraps to SPT and channel up wraps back to
        // ONE. A leftward drag moves on to TWO, and a rightward one returns to ONE.
        d = paid();
        d.start(new Intent("uk.co.miratra.mobile.IboxPlayerAct").putExtra("chans", new String[] {"ONE", "TWO", "SPT"}).putExtra("position", 0));
        assertEquals(LIVE + "ONE/" + TOKEN + "/var.m3u8", video(d));
        d.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(LIVE + "SPT/" + TOKEN + "/var.m3u8", video(d));
        d.key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(LIVE + "ONE/" + TOKEN + "/var.m3u8", video(d));
        d.drag(-200, 10);
        assertEquals(LIVE + "TWO/" + TOKEN + "/var.m3u8", video(d));
        // The banner is the player's private toast field; its title has the now-line format.
        Toast banner = ReflectionHelpers.getField(d.top(), "toast");
        String title = ((TextView) banner.getView().findViewById(R.id.toastTitle)).getText().toString();
        assertTrue(title, title.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d .+"));
        d.drag(200, -10);
        assertEquals(LIVE + "ONE/" + TOKEN + "/var.m3u8", video(d));
        // A mostly upward drag leaves the player for the main menu.
        assertTrue(d.drag(5, -300).top() instanceof MainMenu);

        d.start(new Intent("uk.co.miratra.mobile.IboxPlayerAct").putExtra("chans", new String[] {"ONE"}).putExtra("position", 0));
        // The stop key also returns to the main menu.
        assertTrue(d.key(KeyEvent.KEYCODE_MEDIA_STOP).top() instanceof MainMenu);
    }

    @Test
    public void freeSamplePlaysUntilAMediaKey() {
        Device d = new Device().launch().tap(R.id.btnFreeSample);
        // The free sample needs no sign-in and plays a fixed stream.
        assertEquals("https://www.tvservice.example/rayon/FreeSampleAndVar/var.m3u8", video(d));
        // A media key ends the sample and returns to the signed-out menu.
        assertTrue(d.key(KeyEvent.KEYCODE_MEDIA_NEXT).top() instanceof UnregMenu);
    }

    @Test
    public void castTakesItsOptionsFromTheManifestAndItsNotificationLands() {
        Device d = new Device();
        CastOptions options = CastContext.getSharedInstance(d.app).getCastOptions();
        // The receiver id is the cast_app_id string resource, and notification taps target
        // CastNotifyLanding.
        assertEquals(d.app.getString(R.string.cast_app_id), options.getReceiverApplicationId());
        assertEquals(CastNotifyLanding.class.getName(),
                options.getCastMediaOptions().getNotificationOptions().getTargetActivityClassName());

        // Each pair is a stored CastOrigin and the screen the landing opens; FREESAMPLE and a
        // blank origin open none.
        String[][] landings = {{"PLAYBACK", "IboxPlaybackAct"}, {"CHANLIST", "IboxChanList"},
                {"FAVELIST", "Favourites"}, {"FREESAMPLE", null}, {"", null}};
        for (String[] l : landings) {
            new PrefStore(d.app).PutString("CastOrigin", l[0]);
            CastNotifyLanding landing = Robolectric.buildActivity(CastNotifyLanding.class).setup().get();
            Intent next = shadowOf(d.app).getNextStartedActivity();
            assertEquals(l[1] == null ? null : "uk.co.miratra.mobile." + l[1], next == null ? null : next.getAction());
            // Whatever the origin, the landing screen finishes itself once set up.
            assertTrue(landing.isFinishing());
        }
    }
}
