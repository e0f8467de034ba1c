/*
 * Runs the example host under Robolectric as a single JUnit test. A StubServer supplies the
 * download server, and ExampleHostActivity starts with the file named by the book system property.
 * If that activity starts another activity, the test builds it and gives it about five seconds of
 * both main-looper time and real time. The window shown at the end is drawn to a PNG, and every
 * ShadowLog entry is written next to it. HostRunner and PhoneApp prepare the sandbox these
 * activities run in.
 */
package co.ixtara.reader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import co.ixtara.reader.stubs.StubServer;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The README's start command: Robolectric plays the phone, the example host runs on it with the
 * book named by -Dbook, and the screen that opens is left as target/example/screen.png beside the
 * host's log, target/example/host.log.
 */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHostStart {

    @Test
    public void start() throws Exception {
        // Log calls are echoed to standard output as they happen, and ShadowLog still keeps them
        // so they can be written to host.log later.
        ShadowLog.stream = System.out;
        StubServer server = new StubServer();
        server.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_BOOK_FILE, new File(System.getProperty("book")).getAbsolutePath())
                .putExtra(ExampleHostActivity.EXTRA_BOOK_ID, Integer.getInteger("bookId", 1))
                .putExtra(ExampleHostActivity.EXTRA_TITLE, new File(System.getProperty("book")).getName())
                .putExtra(ExampleHostActivity.EXTRA_SERVER, server.getBaseUrl());
        Activity shown = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
        // Runs the queued main-looper work, including the retries in openWhenBound, so the reader
        // activity has already been requested when the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(shown).getNextStartedActivity();
        if (opened != null) {
            // The started intent names its target only as a class name, so the class is loaded and
            // built as an Activity by hand.
            Class<? extends Activity> type = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, opened).setup().get();
            // The book loads off the main thread: give it a few seconds of the phone's time.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        }
        File out = new File("target/example");
        out.mkdirs();
        try (OutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            screenshot(shown).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter log = new PrintWriter(new File(out, "host.log"), "UTF-8")) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                log.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("screen: " + new File(out, "screen.png").getAbsolutePath());
        server.stop();
    }

    private static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out has zero size, and createBitmap rejects zero
        // dimensions, so each side is kept at 1 or more.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
