/*
 * Builds SplashActivity, then steps the main looper and real time in 50 ms slices until the splash
 * starts MainActivity. It builds MainActivity from that intent and waits for the first nav page's
 * record, plus extra time for pictures. Then it measures and lays out the window at the display
 * size, collects the text of every shown, non-empty TextView and draws the window into a bitmap.
 * Onez.config, filled by the splash, supplies the first pagetoken, and Footer.pages maps it to the
 * page view.
 */
package onez.kuaiyi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import onez.common.Onez;
import onez.widget.Footer;
import onez.widget.OnezPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (surefire's default includes skip it): stubs/run starts it with -Dtest=Launcher while
 * stubs/server serves stubs/data on the homepage. It starts the app as a device would, waits for the
 * main screen and its first page, writes the texts on screen to target/launcher.txt and the screen
 * to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent start = null;
        // At most 300 steps of 50 ms, about 15 seconds. The splash may start other activities
        // first, so only an intent for MainActivity ends the loop.
        for (int i = 0; i < 300 && start == null; i++) {
            step();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) start = next;
        }
        if (start == null) throw new AssertionError("the splash opened no main screen: is " + Onez.homepage + " (stubs/server) up?");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // The first nav entry's pagetoken is the key of its page in Footer.pages.
        String first = Onez.config.getJSONArray("nav").getJSONObject(0).getString("pagetoken");
        View page = Footer.pages.get(first);
        // Waits only while the page is an OnezPage without a record; a missing page or any other
        // view ends the wait at once.
        for (int i = 0; i < 300 && page instanceof OnezPage && ((OnezPage) page).record == null; i++) step();
        for (int i = 0; i < 40; i++) step(); // the pictures load after the rows

        View decor = main.getWindow().getDecorView();
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        // Nothing lays the window out for the test, so it is measured and laid out by hand.
        // Without this, views would have no size for the text walk or the drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        StringBuilder texts = new StringBuilder();
        texts(decor, texts);
        System.out.print(texts);
        new File("target").mkdirs();
        Files.write(new File("target/launcher.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        // At w360dp-h640dp and hdpi (1.5 pixels per dp) the bitmap is 540 by 960 pixels.
        Bitmap screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the app run for 50 ms: its clock, its main looper and its background threads. */
    private static void step() throws InterruptedException {
        // idleFor alone would give the background threads no real time, and sleep alone would
        // leave queued main-thread work and timers undelivered, so both are done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden or detached view is skipped with all its children, so pages set to GONE add no
        // text.
        if (!view.isShown()) return;
        // Empty text views are left out, so the dump holds one line per visible text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
