/*
 * Each screen gets 5 s of looper time before its visible texts are printed and its decor view is
 * drawn to an image. A screen that starts nothing ends the run, and at most three screens are
 * visited. The server is stopped in finally, even if a step throws. StartTest reuses run to pace
 * the looper the same way.
 */
package cn.com.privador.android.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import stubserver.StubServer;

/**
 * The start command (see README): starts the server stand-in, lets Robolectric create PaymentApp from the
 * manifest, launches the launcher activity and follows the screens it opens, printing each screen's texts and
 * writing a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        // Set before the activity is built, so the app finds storage mounted from its first check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Activity activity = Robolectric.buildActivity(
                    cn.com.privador.android.payment.activity.LoadingPageActivity.class).setup().get();
            // At most three screens; the loop stops early once a screen starts nothing within its
            // 5 s.
            for (int step = 0; step < 3; step++) {
                run(5000);
                show(activity, step);
                // getNextStartedActivity removes the intent from the shadow's queue, so each
                // intent is followed only once.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                // Builds the started class by name and passes the intent, so its extras reach the
                // new screen.
                activity = (Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
        } finally {
            StubServer.stop();
        }
    }

    /** Runs the main looper as the device would, for this long, letting network replies come in. */
    static void run(long millis) throws InterruptedException {
        // Each round advances the paused main looper by 100 ms and sleeps 20 ms so background
        // threads can post; run(5000) is 50 rounds, about 1 s of real time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void show(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("screen " + step + ": " + activity.getClass().getSimpleName() + " |" + texts);
        // A zero-size view would make createBitmap throw, so width and height are at least 1.
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist. The name combines the step and the class, e.g.
        // target/screen-0-LoadingPageActivity.png, and reruns overwrite it.
        File out = new File("target/screen-" + step + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream stream = new FileOutputStream(out);
        // The quality value has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and input are included; each
        // text is followed by " |".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(' ').append(((TextView) view).getText()).append(" |");
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the texts come out in the order the views are nested.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
