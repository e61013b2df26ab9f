/*
 * Checks the launcher's outcomes after 3 s of looper time. With the server up, it starts
 * LoginActivity. With a newer version offered, it shows a dialog naming that version and starts
 * nothing. Declining a forced update kills the process. With no server, it shows the unreachable
 * message. Each test sets up the server before launch because the check runs during startup.
 */
package cn.com.privador.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Process;
import android.widget.TextView;
import cn.com.privador.android.payment.activity.LoadingPageActivity;
import cn.com.privador.android.payment.activity.LoginActivity;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import stubserver.StubServer;

/** The start: PaymentApp, then the launcher's update check against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private Activity launch() throws Exception {
        // Storage must be marked mounted before the activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity loading = Robolectric.buildActivity(LoadingPageActivity.class).setup().get();
        // 30 rounds of looper time, about 0.6 s of real time, for the update check's reply to
        // arrive.
        StartApp.run(3000);
        return loading;
    }

    @Test
    public void startReachesTheLoginScreen() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        Activity loading = launch();
        // Only the class name in the started intent is compared; the login screen itself is never
        // built.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        // Offered as 99 and 9.9.9 with false, an optional update; the forced case below passes
        // true.
        StubServer.offerVersion(99, "9.9.9", false);
        Activity loading = launch();
        assertTrue(dialogText().contains("9.9.9"));
        // While the dialog waits, the launcher must start nothing.
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void decliningAForcedUpdateExitsTheApp() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        StubServer.offerVersion(99, "9.9.9", true);
        Activity loading = launch();
        // Cancel on the forced dialog must kill the app's own process, which is checked through
        // ShadowProcess rather than a real exit.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId("R.id.dialog_button_cancel")).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void serverDownShowsTheUnreachableDialog() throws Exception {
        // No server is started here, so the dialog text must contain the app's own unreachable
        // string.
        Activity loading = launch();
        assertTrue(dialogText().contains(ResourceUtil.getStringById(loading, "R.string.app_network_unreachable")));
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    private static String dialogText() {
        // The latest dialog must be showing, or the assertion fails before any text is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /**
     * Unlike StartApp's collect, this includes hidden views and empty texts, each followed by '|',
     * so contains checks see every label.
     */
    private static void collect(android.view.View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
