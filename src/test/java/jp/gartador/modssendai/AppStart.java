package jp.gartador.modssendai;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.membercard.Screens;

/**
 * Starts the app under Robolectric, its host here: RootActivityImpl is launched (with -Dpage and
 * -Dargs=KEY=value,... naming a page and its arguments, as a notification would; a whole number
 * goes as an int), the overlay is saved to target/start-overlay.png, tapped, and the page it opens
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Bundle args = new Bundle();
        for (String pair : System.getProperty("args", "").split(",")) {
            if (pair.contains("=")) {
                String[] kv = pair.split("=", 2);
                if (kv[1].matches("-?\\d+")) {
                    args.putInt(kv[0], Integer.parseInt(kv[1]));
                } else {
                    args.putString(kv[0], kv[1]);
                }
            }
        }
        RootActivityImpl activity = Screens.open(System.getProperty("page"), args);
        save(activity, "target/start-overlay.png");
        Screens.overlay(activity).performClick();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Screens.sleep(50);
        }
        save(activity, "target/start.png");
    }

    static void save(RootActivityImpl activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
