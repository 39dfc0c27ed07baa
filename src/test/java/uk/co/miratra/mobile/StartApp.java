package uk.co.miratra.mobile;

import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app as a device does, then takes the steps of
 * -Dsteps (";" between them), printing each screen's texts and writing it to target/screens/.
 * An ID is a view id's name, a number, or OUTER/INNER. Steps: tap:ID, type:ID=TEXT, item:ID=N, long:ID=N=CHOICE, menu:ID, key:KEYCODE_NAME, back,
 * drag:DX=DY, ready:ID (the stream in that VideoView is ready to play),
 * dialog:yes|no, wait:MILLIS, bytime (opens the guide by time, which no screen
 * of the app opens).
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device d = new Device();
        int n = 0;
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        String steps = System.getProperty("steps", "").trim();
        for (String step : ("launch" + (steps.isEmpty() ? "" : ";" + steps)).split(";")) {
            String[] a = step.split("[:=]", 4);
            switch (a[0]) {
                case "launch": d.launch(); break;
                case "bytime": d.start(new android.content.Intent(d.app, EpgByTime.class)); break;
                case "tap": d.tap(find(d, a[1])); break;
                case "type": ((android.widget.EditText) find(d, a[1])).setText(a[2]); d.settle(); break;
                case "item": d.item(find(d, a[1]), Integer.parseInt(a[2])); break;
                case "long": d.longPress(find(d, a[1]), Integer.parseInt(a[2]), a[3]); break;
                case "menu": d.menu(a[1].matches("\\d+") ? Integer.parseInt(a[1]) : id(d, a[1])); break;
                case "key": d.key(KeyEvent.keyCodeFromString(a[1])); break;
                case "back": d.back(); break;
                case "ready": org.robolectric.Shadows.shadowOf((android.widget.VideoView) find(d, a[1])).getOnPreparedListener().onPrepared(null); d.settle(); break;
                case "drag": d.drag(Float.parseFloat(a[1]), Float.parseFloat(a[2])); break;
                case "dialog": d.dialogButton(a[1].equals("yes") ? -1 : -2); break;
                case "wait": d.waitFor(Long.parseLong(a[1])); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            System.out.println("-- after " + step);
            System.out.print(d.screen());
            String toast = Device.toast();
            if (toast != null) System.out.println("toast: " + toast);
            File png = new File("target/screens/" + (n++) + "-" + d.top().getClass().getSimpleName() + ".png");
            d.picture(png);
            System.out.println("picture: " + png);
        }
    }

    /** A view by its id's name, a number, or "outer/inner" for a view inside another. */
    private static android.view.View find(Device d, String path) {
        android.view.View v = d.top().getWindow().getDecorView();
        for (String name : path.split("/")) {
            v = v.findViewById(id(d, name));
            if (v == null) throw new IllegalArgumentException("no view " + path);
        }
        return v;
    }

    private static int id(Device d, String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        int id = d.app.getResources().getIdentifier(name, "id", d.app.getPackageName());
        if (id == 0) id = d.app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no view id " + name);
        return id;
    }
}
