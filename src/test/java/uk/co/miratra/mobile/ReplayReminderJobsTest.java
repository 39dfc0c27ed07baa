/*
 * Robolectric tests of the replay player, casting a replay, and reminders from storage through
 * alarm and notification to the reminder dialog. replay builds the player's intent with a
 * ddMMyyyyHHmm timestamp, and every stream address checked is REPLAY plus that timestamp plus
 * "/var.m3u8". prepared fires the video view's prepared listener and then winds the player's
 * calStreamBegan back, so the next pause or skip counts those minutes as watched. Reminder tests
 * reach the stored rows and the scheduled alarm through GuideJobsTest's helpers.
 */
package uk.co.miratra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import portal.TvPortal;

/** The replay player and reminders. */
@RunWith(AppRunner.class)
public class ReplayReminderJobsTest {

    static final String TOKEN = AccountJobsTest.TOKEN;
    /**
     * Replay stream base: channel SPT and the account token; the timestamp and "/var.m3u8" follow.
     */
    static final String REPLAY = "https://www.tv-portal.example/rayon/variantPBA/SPT/" + TOKEN + "/";

    static Intent replay(String timestamp) {
        return new Intent("uk.co.miratra.mobile.IboxPlaybackAct").putExtra("chancode", "SPT")
                .putExtra("timestamp", timestamp).putExtra("displaytime", "18:00-21:00")
                .putExtra("progname", "Match Day").putExtra("progdesc", "Live league football.")
                .putExtra("channame", "Sport Zone").putExtra("dayname", "Yesterday");
    }

    /** The stream gets ready to play, watched for the minutes given. */
    static void prepared(Device d, int minutesWatched) {
        MediaPlayer.OnPreparedListener l = shadowOf((VideoView) d.view(R.id.PlaybackVideoview)).getOnPreparedListener();
        l.onPrepared(null);
        // Reads the player's own stream start time by reflection and moves it back by the watched
        // minutes; 0 leaves it at the moment of preparing.
        Calendar began = ReflectionHelpers.getField(d.top(), "calStreamBegan");
        began.add(Calendar.MINUTE, -minutesWatched);
    }

    @Test
    public void replayPlaysPausesResumesAndScrubs() {
        // With no token stored the player cannot build an address and shows the restart toast.
        Device d = new Device().launch().start(replay("161220261800"));
        assertEquals("Unable to play video. Please restart this device, and try again.", Device.toast());

        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        d = new Device().launch().start(replay("161220261800"));
        assertEquals(REPLAY + "161220261800/var.m3u8", ChannelJobsTest.video(d));
        assertEquals("18:00-21:00  Match Day", d.text(R.id.toastPlaybackTitle));
        assertEquals("Yesterday", d.text(R.id.toastPlaybackDayName));
        assertEquals("Live league football.", d.text(R.id.toastPlaybackSubtitle));

        // Ten minutes watched from 18:00, so after pause and play the stream resumes at 1810.
        prepared(d, 10);
        d.tap(R.id.btnPause);
        assertTrue(new PrefStore(d.app).GetBoolean("NowPaused"));
        assertEquals(View.VISIBLE, d.view(R.id.btnPlay).getVisibility());
        d.tap(R.id.btnPlay);
        assertEquals(REPLAY + "161220261810/var.m3u8", ChannelJobsTest.video(d));

        // Starting from 1810 with nothing watched between steps: −30 gives 1740, −15 gives 1725,
        // −2 gives 1723, +2 gives 1725, +15 gives 1740, +30 gives 1810.
        int[] buttons = {R.id.btnDown30, R.id.btnDown15, R.id.btnDown2, R.id.btnUp2, R.id.btnUp15, R.id.btnUp30};
        String[] stamps = {"1740", "1725", "1723", "1725", "1740", "1810"};
        String[] toasts = {"Back 30", "Back 15", "Back 2", "Forward 2", "Forward 15", "Forward 30"};
        for (int i = 0; i < buttons.length; i++) {
            prepared(d, 0);
            d.tap(buttons[i]);
            assertEquals(REPLAY + "16122026" + stamps[i] + "/var.m3u8", ChannelJobsTest.video(d));
            assertTrue(ShadowToast.showedToast(toasts[i] + " minutes"));
        }

        prepared(d, 0);
        // CHANNEL_DOWN acts as a two-minute step back: 1810 becomes 1808.
        d.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(REPLAY + "161220261808/var.m3u8", ChannelJobsTest.video(d));
        d.view(R.id.vcrOuter).setVisibility(View.GONE);
        // The centre key brings back the hidden controls.
        d.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, d.view(R.id.vcrOuter).getVisibility());

        // Back from the home screen, the replay goes on from the same point.
        d.stack.get(d.stack.size() - 1).pause().stop().restart().resume();
        assertEquals(REPLAY + "161220261808/var.m3u8", ChannelJobsTest.video(d));

        d.recreate();
        // Recreating the activity keeps the resumed timestamp, not the one in the starting intent.
        assertEquals("161220261808", ReflectionHelpers.getField(d.top(), "sTimeStamp"));
        assertEquals(REPLAY + "161220261808/var.m3u8", ChannelJobsTest.video(d));
        assertEquals("18:00-21:00  Match Day", d.text(R.id.toastPlaybackTitle));
        assertTrue(d.key(KeyEvent.KEYCODE_MEDIA_STOP).top() instanceof MainMenu);

        // A skip while the first stream is still loading counts nothing as watched.
        d.start(replay("161220261800")).key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(REPLAY + "161220261802/var.m3u8", ChannelJobsTest.video(d));
    }

    @Test
    public void replayGoesToTheCastReceiverWhenAsked() throws Exception {
        Device d = new Device();
        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        // Picks the cast route, then view 1003 steps the guide back to yesterday.
        d.launch().tap(R.id.btnChanGuide).menu(R.id.media_route_menu_item).tap(1003);
        d.longPress(GuideJobsTest.bar(d, "Match Day"), 0, "Replay This Programme");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(REPLAY + new SimpleDateFormat("ddMMyyyy").format(yesterday.getTime()) + "1800/var.m3u8",
                d.cast().getContentId());
        PrefStore ps = new PrefStore(d.app);
        assertTrue(ps.GetBoolean("CastInProgress"));
        assertEquals("PLAYBACK", ps.GetString("CastOrigin"));
        // While casting, no local video address is set.
        assertNull(ChannelJobsTest.video(d));

        // Without the channel's details, the replay still goes to the receiver.
        TvPortal.shared().stop();
        try {
            d.back().longPress(GuideJobsTest.bar(d, "Tennis Live"), 0, "Replay This Programme");
        } finally {
            TvPortal.shared().start();
        }
        assertEquals(REPLAY + new SimpleDateFormat("ddMMyyyy").format(yesterday.getTime()) + "1000/var.m3u8",
                d.cast().getContentId());
    }

    @Test
    public void remindersAreStoredScheduledAndNotifiedWhenDue() throws Exception {
        Device d = new Device();
        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        d.launch().start(new Intent("uk.co.miratra.mobile.SearchEPG")).type(R.id.editSearch, "match");
        d.longPress(d.view(R.id.listSearch), 12, "Remind me to watch this");
        assertEquals(1, GuideJobsTest.reminders(d));
        AlarmManager am = (AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The reminder check alarm wakes the device on elapsed time and repeats every 120000 ms,
        // two minutes.
        assertEquals(120000, alarm.getIntervalMs());

        DataLayer dl = new DataLayer(d.app);
        dl.dbOpen();
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        // A reminder five minutes ahead is written straight to the database so the next check
        // finds it due.
        dl.CreateReminder("ONE", "Channel One", "Evening News", soon.getTimeInMillis());
        dl.dbClose();

        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarm.operation.send();
        // Sending the alarm's pending intent starts the service; running it posts the
        // notification.
        d.settle().runStartedService();
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Evening News starts at " + new SimpleDateFormat("HH:mm").format(soon.getTime()) + " on Channel One",
                shadowOf(n).getContentText().toString());
        // Tapping the notification opens the splash screen.
        assertEquals(SplashStart.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        nm.cancelAll();
        alarm.operation.send();
        d.settle().runStartedService();
        // A second check posts nothing, since the reminder has already been reported once.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void reminderShowsItsProgrammeUntilDismissed() {
        Device d = new Device().start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReminderShow.class)
                .putExtra("prog", "Match Day").putExtra("chan", "Sport Zone").putExtra("time", "18:00"));
        assertEquals("Match Day on Sport Zone starts at 18:00",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        d.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button closes the dialog and finishes the activity, leaving no screen.
        assertTrue(d.stack.isEmpty());
    }
}
