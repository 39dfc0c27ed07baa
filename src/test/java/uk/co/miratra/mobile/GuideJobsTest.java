/*
 * Robolectric tests of the day guide grid, the guide by time and programme search, each driving a
 * fresh Device through taps, keys, menus and long presses and asserting on views, toasts, intents,
 * the reminder table and the alarm manager. Every test stores the account token in PrefStore
 * before launching, because the screens' downloads and stream addresses are built with it. The
 * helpers bar, reminders and alarmSet are static so that ReplayReminderJobsTest can reuse them
 * against the same guide and database.
 */
package uk.co.miratra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The day guide, the guide by time and programme search. */
@RunWith(AppRunner.class)
public class GuideJobsTest {

    static final String TOKEN = AccountJobsTest.TOKEN;

    /** The guide's bar of a programme, by its title. */
    static Button bar(Device d, String title) {
        // Guide bars carry consecutive view ids from 5000 upward, so the scan stops at the first
        // id that has no view; a title that matches no bar before that gap fails the test.
        for (int id = 5000; d.top().findViewById(id) != null; id++) {
            Button b = (Button) d.top().findViewById(id);
            // The bar's text holds a leading space before the title, so a bare title would never
            // match.
            if (b.getText().toString().equals(" " + title)) {
                return b;
            }
        }
        throw new AssertionError("no bar " + title);
    }

    static int reminders(Device d) {
        // Counts the rows of the REMIND table through a fresh readable helper, so it sees
        // reminders written by any screen; the cursor is closed before returning.
        Cursor c = new HelperSQL(d.app).getReadableDatabase().rawQuery("select * from REMIND", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static boolean alarmSet(Device d) {
        // True when the shadow alarm manager holds any scheduled alarm at all; it does not check
        // which reminder the alarm belongs to.
        return shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null;
    }

    @Test
    public void dayGuideDrawsThePackageAndMovesWithinItsDays() {
        Device d = new Device();
        PrefStore ps = new PrefStore(d.app);
        ps.PutString("TokenAC", TOKEN);
        // A two-channel package that is not the top package, so the grid should draw just the ONE
        // and SPT rows.
        ps.PutString("ChansList", "ONE,SPT");
        ps.PutBoolean("OnTopPackage", false);
        d.launch().tap(R.id.btnChanGuide);

        // A bar sits in its channel's row, and that row sits in the container of all rows, hence
        // two getParent steps.
        LinearLayout rows = (LinearLayout) bar(d, "Night News").getParent().getParent();
        assertEquals(2, rows.getChildCount());
        LinearLayout sport = (LinearLayout) rows.getChildAt(1);
        int minutes = 0;
        for (int i = 0; i < sport.getChildCount(); i++) {
            minutes += sport.getChildAt(i).getWidth();
        }
        // Bar widths are summed as minutes: seven days of 24 × 60 = 1440 give 10080, so the sport
        // row must cover the whole week with no gap or overlap.
        assertEquals(24 * 60 * 7, minutes);

        // A relayout keeps the rows where the user has scrolled them.
        HorizontalScrollView scroller = (HorizontalScrollView) rows.getParent();
        scroller.scrollTo(0, 0);
        rows.requestLayout();
        d.waitFor(100);
        assertEquals(0, scroller.getScrollX());

        // Focusing a bar fills the info views 2001 to 2003 with its title, time with channel, and
        // description.
        bar(d, "Match Day").requestFocus();
        assertEquals("Match Day", d.text(2001));
        assertEquals("18:00-21:00      Sport Zone", d.text(2002));
        assertEquals("Live league football.", d.text(2003));

        // Two presses before the first day's download is in: the rows are the later day's alone.
        for (int i = 1; i <= 2; i++) {
            d.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        }
        // Settling lets both downloads finish; still two rows means the later day replaced the
        // rows rather than both days being added.
        d.settle();
        assertEquals(2, rows.getChildCount());
        // i = 3, 4, 5 sends MEDIA_NEXT, CHANNEL_UP, MEDIA_NEXT, so the three extra forward steps
        // bring the guide to five days after today, as the label check below expects.
        for (int i = 3; i <= 5; i++) {
            d.key(i % 2 == 0 ? KeyEvent.KEYCODE_CHANNEL_UP : KeyEvent.KEYCODE_MEDIA_NEXT);
        }
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 5);
        assertEquals("Next " + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day.getTime()), d.text(1001));
        // View 1002 steps a day forward; from here it is refused with a toast.
        d.tap(1002);
        assertTrue(ShadowToast.showedToast("Unable to move forward. Further days are not available."));
        // Twelve taps on 1003 are more than enough to reach the earliest day, whose label starts
        // with "Last", so the CHANNEL_DOWN step after it must be refused.
        for (int i = 0; i < 12; i++) {
            d.tap(1003);
        }
        assertEquals("Last", d.text(1001).substring(0, 4));
        d.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(ShadowToast.showedToast("Unable to move backward. Previous days are not available."));
    }

    @Test
    public void dayGuideMenusPlayReplayAndRemind() {
        Device d = new Device();
        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        d.launch().tap(R.id.btnChanGuide);
        // With no bar focused yet, a reminder request only shows the prompt to pick a programme.
        d.menu(EpgGrid.MENU_REMIND);
        assertTrue(ShadowToast.showedToast("Please select a programme first!"));

        // One day forward, then the first long-press choice on the SPT bar opens the live player
        // with every channel and position 2, SPT's index in ONE,TWO,SPT,KID.
        d.tap(1002).longPress(bar(d, "Match Day"), 0, "Play This Channel");
        assertEquals(IboxPlayerAct.class, d.top().getClass());
        assertArrayEquals(new String[] {"ONE", "TWO", "SPT", "KID"}, d.top().getIntent().getStringArrayExtra("chans"));
        assertEquals(2, d.top().getIntent().getIntExtra("position", -1));

        // Back on the same future day, reminding on the bar both writes a REMIND row and schedules
        // an alarm.
        d.back().longPress(bar(d, "Match Day"), 0, "Remind Me To Watch This");
        assertTrue(ShadowToast.showedToast("Reminder Created"));
        assertEquals(1, reminders(d));
        assertTrue(alarmSet(d));

        // Two days back from tomorrow is yesterday; the replay timestamp is ddMMyyyy of that day
        // followed by the start 18:00 as 1800.
        d.tap(1003).tap(1003).longPress(bar(d, "Match Day"), 0, "Replay This Programme");
        Intent replay = d.top().getIntent();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals("SPT", replay.getStringExtra("chancode"));
        assertEquals(new SimpleDateFormat("ddMMyyyy").format(yesterday.getTime()) + "1800", replay.getStringExtra("timestamp"));
        assertEquals("18:00-21:00", replay.getStringExtra("displaytime"));
        assertEquals("Match Day", replay.getStringExtra("progname"));
        assertEquals("Sport Zone", replay.getStringExtra("channame"));
        assertEquals("Yesterday", replay.getStringExtra("dayname"));

        // The menu reminder acts on the programme still selected from yesterday, which has
        // started, so it is refused.
        d.back().menu(EpgGrid.MENU_REMIND);
        assertTrue(ShadowToast.showedToast("Sorry, you can only set reminders for programmes that have not yet started."));
        assertTrue(d.menu(EpgGrid.MENU_SEARCH).top() instanceof SearchEPG);

        // Two steps forward return to tomorrow, and picking the media route menu item makes the
        // next play go to the cast receiver.
        d.back().tap(1002).tap(1002).menu(R.id.media_route_menu_item);
        bar(d, "Match Day").requestFocus();
        d.menu(EpgGrid.MENU_MAINPLAY);
        // The live stream address is built from the channel code and the token, and CastOrigin
        // records the channel list as where casting began.
        assertEquals("https://www.epgservice.example/rayon/variantAND/SPT/" + TOKEN + "/var.m3u8", d.cast().getContentId());
        assertEquals("CHANLIST", new PrefStore(d.app).GetString("CastOrigin"));
        // After five seconds the guide has given way to the channel list screen.
        assertTrue(d.waitFor(5000).top() instanceof IboxChanList);
        assertTrue(d.back().menu(EpgGrid.MENU_EXIT).top() instanceof MainMenu);
    }

    /**
     * Each fragment's own ListView carries the platform list id, so it is looked up inside the
     * fragment's view rather than the whole screen.
     */
    static ListView list(Device d, int fragment) {
        return (ListView) d.view(fragment).findViewById(android.R.id.list);
    }

    @Test
    public void guideByTimeListsSlotsFavouritesAndChannels() {
        Device d = new Device();
        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        d.launch().start(new Intent(d.app, EpgByTime.class));
        ListView slots = list(d, R.id.fragTimes);
        assertEquals(96, slots.getCount());
        // The first time slot is labelled with today and the current hour at :00.
        assertEquals("Today " + new SimpleDateFormat("HH").format(new java.util.Date()) + ":00", slots.getItemAtPosition(0));
        FragProgs progs = (FragProgs) d.top().getFragmentManager().findFragmentById(R.id.fragProgs);
        assertTrue(progs.mProgs.size() >= 4);

        // In this portrait layout, tapping a programme opens EpgOneProg rather than showing
        // details beside the list.
        d.item(list(d, R.id.fragProgs), 0);
        EpgProg first = progs.mProgs.get(0);
        assertEquals(EpgOneProg.class, d.top().getClass());
        assertEquals(first.progName, d.text(R.id.textSelProgName));
        assertEquals(first.chanName, d.text(R.id.textSelProgChan));
        d.tap(R.id.btnEpgRemind);
        // The first listed programme has already started, so the reminder is refused.
        assertEquals("Unable to set reminder for programme that has already started.", Device.toast());
        d.tap(R.id.btnEpgPlay);
        assertArrayEquals(new String[] {"ONE", "TWO", "SPT", "KID"}, d.top().getIntent().getStringArrayExtra("chans"));
        // The play intent's position indexes the channel array at the programme's own channel
        // code.
        assertEquals(first.code, d.top().getIntent().getStringArrayExtra("chans")[d.top().getIntent().getIntExtra("position", -1)]);

        // A programme whose channel is missing from the channel codes plays on its own.
        progs.arChanCodes = new String[0];
        d.back().back().item(list(d, R.id.fragProgs), 0).tap(R.id.btnEpgPlay);
        assertArrayEquals(new String[] {first.code}, d.top().getIntent().getStringArrayExtra("chans"));

        // The antenna button turns the left list from time slots into the four channels; choosing
        // item 1 lists that channel's programmes.
        d.back().back().tap(R.id.btnEpgAntenna);
        assertEquals(4, slots.getCount());
        d.item(slots, 1);
        assertEquals("Channel Two", progs.mProgs.get(progs.mProgs.size() - 1).chanName);
        // The second of Channel Two's programmes has not started, so its reminder is stored and
        // scheduled.
        d.item(list(d, R.id.fragProgs), 1).tap(R.id.btnEpgRemind);
        assertEquals("Reminder Created", Device.toast());
        assertEquals(1, reminders(d));
        assertTrue(alarmSet(d));

        // With no favourites saved, the heart button opens FavesEdit; checking item 2 picks SPT,
        // and the heart then lists slots with Sport Zone programmes only.
        assertTrue(d.back().tap(R.id.btnEpgHeart).top() instanceof FavesEdit);
        d.item(android.R.id.list, 2).back().tap(R.id.btnEpgHeart);
        assertEquals(96, slots.getCount());
        for (EpgProg p : progs.mProgs) {
            assertEquals("Sport Zone", p.chanName);
        }
        // Antenna then clock returns the left list to the time slots.
        d.tap(R.id.btnEpgAntenna).tap(R.id.btnEpgClock);
        assertEquals(96, slots.getCount());

        d.view(R.id.btnEpgClock).requestFocus();
        // Right moves focus from the clock button to the slot list and then to the programme list;
        // left goes back to the slots.
        assertTrue(d.key(KeyEvent.KEYCODE_DPAD_RIGHT).view(R.id.fragTimes).hasFocus());
        assertTrue(d.key(KeyEvent.KEYCODE_DPAD_RIGHT).view(R.id.fragProgs).hasFocus());
        assertTrue(d.key(KeyEvent.KEYCODE_DPAD_LEFT).view(R.id.fragTimes).hasFocus());
        assertTrue(d.menu(EpgByTime.MENU_SEARCH).top() instanceof SearchEPG);
        assertTrue(d.back().menu(EpgByTime.MENU_EXIT).top() instanceof MainMenu);
    }

    @Test
    @Config(qualifiers = "land")
    public void guideByTimeShowsTheProgrammeBesideTheListInTwoPanes() {
        Device d = new Device();
        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        d.launch().start(new Intent(d.app, EpgByTime.class));
        FragProgs progs = (FragProgs) d.top().getFragmentManager().findFragmentById(R.id.fragProgs);
        // In landscape the details pane sits beside the list and shows the first programme without
        // a tap, then follows the list's selection.
        assertEquals(progs.mProgs.get(0).progName, d.text(R.id.textSelProgName));
        d.item(list(d, R.id.fragProgs), 1);
        assertEquals(progs.mProgs.get(1).progName, d.text(R.id.textSelProgName));
        // A favourite that the guide no longer carries has no programmes: the list empties.
        new PrefStore(d.app).PutString("FaveChanList", "OLD");
        d.tap(R.id.btnEpgHeart);
        // A favourites list with only an unknown code yields no programmes, yet the play button
        // still opens the live player.
        assertEquals(0, progs.mProgs.size());
        assertTrue(d.tap(R.id.btnEpgPlay).top() instanceof IboxPlayerAct);
    }

    @Test
    public void searchListsMatchesThenRemindsOrReplays() {
        Device d = new Device();
        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        d.launch().start(new Intent("uk.co.miratra.mobile.SearchEPG"));
        SearchEPG search = d.top();
        d.type(R.id.editSearch, "match");
        // "match" finds 13 programmes; a row shows day name and time in its first text view and
        // the title in its third.
        assertEquals(13, search.mResults.size());
        ListView lv = (ListView) d.view(R.id.listSearch);
        LinearLayout row = (LinearLayout) lv.getAdapter().getView(0, null, lv);
        assertEquals(search.mResults.get(0).dayName + "  18:00-21:00", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Match Day", ((TextView) row.getChildAt(2)).getText().toString());
        d.item(lv, 0);
        assertEquals("Live league football.", d.text(R.id.txtSearchProgDesc));

        // Shortening the query empties the results and clears the selected title.
        d.type(R.id.editSearch, "ma");
        assertEquals(0, search.mResults.size());
        assertEquals("", d.text(R.id.txtSearchProgName));
        d.type(R.id.editSearch, "zzzz");
        assertEquals("Nothing Found!", Device.toast());

        d.type(R.id.editSearch, "match");
        // Index 12 is the last of the 13 matches, a programme still to come, so the reminder is
        // created and scheduled.
        d.longPress(lv, 12, "Remind me to watch this");
        assertEquals("Reminder Created", Device.toast());
        assertTrue(alarmSet(d));
        // On a device in French, the programme's English date still reads as past.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            d.longPress(lv, 0, "Replay This Programme");
        } finally {
            // The default locale is restored in finally so that a failed replay cannot leave
            // French for later tests.
            Locale.setDefault(before);
        }
        Intent replay = d.top().getIntent();
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DATE, -7);
        // The first match lies seven days back at 18:00, which the player's timestamp must show
        // despite the French default.
        assertEquals(new SimpleDateFormat("ddMMyyyy").format(weekAgo.getTime()) + "1800", replay.getStringExtra("timestamp"));
        assertEquals("SPT", replay.getStringExtra("chancode"));
    }
}
