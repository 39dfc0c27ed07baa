package uk.co.miratra.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device and the user: starts the screens that the app's intents name, keeps their
 * back stack and lifecycle, and taps, types, presses keys and picks menu items on the top one.
 * Downloads run inline, so each step has settled when it returns.
 */
public class Device {

    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Device() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The players' banner threads show their toast for seconds: end those of earlier tests.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("uk.co.miratra.mobile.")) {
                t.interrupt();
            }
        }
    }

    /** The latest toast's text, passing over the players' banners, which have a view and no text. */
    public static String toast() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = shown.size() - 1; i >= 0; i--) {
            String text = ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text");
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** Starts the app as the launcher does. */
    public Device launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Device start(Intent intent) {
        push(intent);
        settle();
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return (T) stack.get(stack.size() - 1).get();
    }

    public View view(int id) {
        View v = top().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
        }
        return v;
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The page that the top screen's WebView shows. */
    public String page() {
        return shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
    }

    public Device tap(int id) {
        return tap(view(id));
    }

    public Device tap(View v) {
        v.performClick();
        return settle();
    }

    public Device type(int id, String text) {
        ((EditText) view(id)).setText(text);
        return settle();
    }

    /** Taps item n of the list or grid with this id. */
    public Device item(int id, int n) {
        return item(view(id), n);
    }

    public Device item(View list, int n) {
        AdapterView<?> av = (AdapterView<?>) list;
        View child = av.getChildAt(n - av.getFirstVisiblePosition());
        av.performItemClick(child != null ? child : av.getAdapter().getView(n, null, av), n, n);
        return settle();
    }

    /** Long-presses a view, or item n of a list, and picks the context menu item with this title. */
    public Device longPress(View v, int n, String choice) {
        if (v instanceof AbsListView) {
            AbsListView lv = (AbsListView) v;
            lv.setSelection(n);
            settle();
            lv.showContextMenuForChild(lv.getChildAt(n - lv.getFirstVisiblePosition()));
        } else {
            v.performLongClick();
        }
        settle();
        return dialogItem(choice);
    }

    public Device dialogItem(String choice) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).equals(choice)) {
                shadowOf(d).clickOnItem(i);
                return settle();
            }
        }
        throw new AssertionError("no menu item " + choice);
    }

    /** Clicks the button of the showing dialog: BUTTON_POSITIVE, BUTTON_NEGATIVE. */
    public Device dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        return settle();
    }

    /** Picks an options menu item, as a tap on it in the action bar or overflow does. */
    public Device menu(int itemId) {
        final Activity a = top();
        PopupMenu popup = new PopupMenu(a, a.getWindow().getDecorView());
        popup.setOnMenuItemClickListener(a::onOptionsItemSelected);
        a.onCreateOptionsMenu(popup.getMenu());
        if (!popup.getMenu().performIdentifierAction(itemId, 0)) {
            throw new AssertionError("menu item " + itemId + " not handled");
        }
        return settle();
    }

    public Device key(int keyCode) {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return settle();
    }

    /** Drags a finger across the screen by dx, dy pixels. */
    public Device drag(float dx, float dy) {
        top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        top().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
        top().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
        return settle();
    }

    /** What the Cast stand-in's receiver was last sent, or null. */
    public MediaInfo cast() {
        CastSession s = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
        return s == null ? null : s.getRemoteMediaClient().getMediaInfo();
    }

    /** Destroys and recreates the top screen, as a configuration change does. */
    public Device recreate() {
        stack.get(stack.size() - 1).recreate();
        return settle();
    }

    /** Runs the service that the app last started, to the end of its work. */
    public void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service s = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
            shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public Device back() {
        top().onBackPressed();
        return settle();
    }

    /** Lets the clock run on, for what the screens post with a delay. */
    public Device waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return settle();
    }

    /** Runs what is queued, starts the screens asked for and closes the finished ones. */
    public Device settle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                push(next);
            } else if (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            } else {
                return this;
            }
        }
        return this;
    }

    private void push(Intent intent) {
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, intent);
            stack.add(ctl);
            ctl.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a user sees on the top screen, its dialog and its last toast, one a line. */
    public String screen() {
        StringBuilder sb = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        texts(top().getWindow().getDecorView(), sb);
        if (cast() != null) {
            sb.append("cast: ").append(cast().getContentId()).append(" / ")
                    .append(cast().getMetadata().getString(MediaMetadata.KEY_TITLE)).append('\n');
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            sb.append("dialog: ").append(shadowOf(d).getTitle()).append(" / ").append(shadowOf(d).getMessage()).append('\n');
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof VideoView) {
            sb.append("video: ").append(shadowOf((VideoView) v).getVideoURIString()).append('\n');
        } else if (v instanceof WebView) {
            sb.append("page: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                sb.append(v instanceof EditText ? "field: " : "").append(s).append('\n');
            }
        } else if (v.getContentDescription() != null) {
            sb.append('[').append(v.getContentDescription()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the top screen into a PNG file. */
    public void picture(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
