/*
 * Opens the launcher screen against the test server, keeps the main looper running for five
 * seconds so answers and images arrive, then draws the window into a bitmap and writes it as a
 * PNG. The Config qualifiers fix the screen size and density, and with them the pixel size of the
 * saved image.
 */
package com.selnebex.SMSAddict;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selnebex.SMSAddict.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): runs the app's launcher screen against the server stand-in and
 * saves what it shows to target/start.png. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 5000;
        // The condition turns true only after five seconds, so waitFor simply keeps pumping the
        // main looper until then.
        ServerRule.waitFor(() -> System.currentTimeMillis() > end);
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start.png");
    }
}
