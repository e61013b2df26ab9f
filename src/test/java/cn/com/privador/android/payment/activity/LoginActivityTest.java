/*
 * Tests the login screen against the stub server, and also holds the static helpers that the other
 * screen tests import. start builds an activity for an intent. idle advances the paused main
 * looper by 100 ms, and waitFor repeats idle until a condition holds. view, text, type, click and
 * string look up views and strings by resource name through ResourceUtil. Steps run in the order a
 * user would take them, and every click is followed by idle so the handlers it posted have run
 * before the next assertion. What the tests check after a screen finishes is state that outlives
 * the activity: shared preferences, AccountUtil and PayCommonInfo.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.AccountUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.WebResourceUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Login as the start opens it, against the server stand-in (user 13800000001 / 123456). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginActivityTest {
    /**
     * The phone and password the stub server accepts; the other test classes import PHONE.
     */
    static final String PHONE = "13800000001";
    static final String PWD = "123456";

    @Before
    public void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void loginKeepsTheSessionOpensThePageAndAutoLogsInUntilReLogin() {
        // STOP_FLAG is false here; the intent that reLogin produces later carries true.
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("STOP_FLAG", false));
        type(login, "R.id.phonenumber", PHONE);
        type(login, "R.id.password", PWD);
        // Ticking auto login also ticks remember password, which the next line checks.
        click(login, "R.id.auto_login_checkbox");
        assertTrue(((CheckBox) view(login, "R.id.rember_pass_checkbox")).isChecked());
        click(login, "R.id.submit_btn");

        // Login runs against the server in the background, so the started activity is polled for
        // instead of read at once.
        Intent page = waitForStart(login);
        assertEquals(WebViewHostActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("10001", page.getStringExtra("USER_ID"));
        assertEquals(PHONE, PayCommonInfo.userPhone);
        assertEquals("898000000000001", PayCommonInfo.merchantId);
        assertTrue(PayCommonInfo.entryUrl.endsWith("/business/home.action"));
        // A non-empty etag for qdpay_base shows that login fetched and recorded those resources.
        assertFalse(WebResourceUtil.getSourceEtagByMerchantId(login, "qdpay_base").isEmpty());
        assertEquals(PHONE, AccountUtil.getInstance().getInfoString(login, "PHONE_NUMBER"));
        assertEquals(PWD, AccountUtil.getInstance().getInfoString(login, "PASSWORD"));
        // The phone goes into the allPhoneNum history, the same store the history test below fills
        // by hand.
        assertTrue(login.getSharedPreferences("allPhoneNum", 0).contains(PHONE));
        assertTrue(login.isFinishing());

        // the next start logs in by itself
        LoginActivity again = start(LoginActivity.class, new Intent());
        assertEquals(PHONE, text(again, "R.id.phonenumber"));
        WebViewHostActivity host = start(WebViewHostActivity.class, waitForStart(again));

        // the page's reLogin comes back to the login screen, which then waits for the user
        host.reLogin();
        Intent back = shadowOf(host).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("STOP_FLAG", false));
        LoginActivity relogin = start(LoginActivity.class, back);
        assertEquals(PWD, text(relogin, "R.id.password"));
        // Null shows that this start did not begin a login request by itself.
        assertNull(relogin.mLoadControler);
    }

    @Test
    public void aPasswordNotToBeRememberedIsNotStored() {
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("STOP_FLAG", false));
        type(login, "R.id.phonenumber", PHONE);
        type(login, "R.id.password", PWD);
        ((CheckBox) view(login, "R.id.rember_pass_checkbox")).setChecked(false);
        click(login, "R.id.submit_btn");

        waitForStart(login);
        // The stored value has the form encoded password, '#', remember flag. Here nothing comes
        // before the hash because the password is not kept: "#false".
        assertEquals("#false", login.getSharedPreferences("allPhoneNum", 0).getString(PHONE, null));
    }

    @Test
    public void refusesEmptyFieldsShortAndWrongPasswordsThenAsksForTheCheckCode() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, "R.id.submit_btn");
        assertEquals(string(login, "R.string.login_input"), ShadowToast.getTextOfLatestToast());

        type(login, "R.id.phonenumber", PHONE);
        // Five characters are refused as too short before any request, which is why there is no
        // waitFor here.
        type(login, "R.id.password", "12345");
        click(login, "R.id.submit_btn");
        assertEquals(string(login, "R.string.loginpsw_error"), ShadowToast.getTextOfLatestToast());

        type(login, "R.id.password", "654321");
        click(login, "R.id.submit_btn");
        // A wrong password is only known from the server's reply, so the test waits for its toast.
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(login, "R.id.password"));
        // After that failure the password box is cleared and the check code row becomes visible.
        assertEquals(View.VISIBLE, view(login, "R.id.checkcode_layout").getVisibility());

        type(login, "R.id.password", PWD);
        click(login, "R.id.submit_btn");
        // Now even the right password is refused locally, because the check code shown above is
        // still empty.
        assertEquals(string(login, "R.string.check_code_error"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneHistoryListsEarlierNumbersFillsOneAndDeletesOne() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // Entries follow the stored format: encodeDefault(password) plus "#true" or "#false",
        // keyed by phone. The first entry is remembered, the second is not.
        login.getSharedPreferences("allPhoneNum", 0).edit()
                .putString(PHONE, SecurityUtil.encodeDefault(PWD) + "#true")
                .putString("13800000002", SecurityUtil.encodeDefault("000000") + "#false").commit();
        click(login, "R.id.arrow_pull_image");
        // The history is the content view of the latest popup window, with one child per saved
        // number; two here.
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getChildCount());

        View other = null;
        // Clicks the PHONE row to fill the form and keeps the other row for the delete below; this
        // relies on there being exactly one other row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (PHONE.equals(text(item, "R.id.phone_num_text"))) {
                item.performClick();
            } else {
                other = item;
            }
        }
        assertEquals(PHONE, text(login, "R.id.phonenumber"));
        // The password field gets the decoded value of the "#true" entry, and remember password is
        // ticked.
        assertEquals(PWD, text(login, "R.id.password"));
        assertTrue(((CheckBox) view(login, "R.id.rember_pass_checkbox")).isChecked());

        view(other, "R.id.delete_image").performClick();
        // Deleting asks first; only after confirm are both the row and the preference entry gone.
        confirm();
        assertEquals(1, list.getChildCount());
        assertFalse(login.getSharedPreferences("allPhoneNum", 0).contains("13800000002"));
    }

    @Test
    public void userTypePickerWhereTheConfigEnablesIt() {
        // The flag is set before the screen is built, and the user type row is expected to be
        // visible on that build.
        AppConfig.IS_EHUO2_PAD = true;
        LoginActivity login = start(LoginActivity.class, new Intent());
        assertEquals(View.VISIBLE, view(login, "R.id.usertype_layout").getVisibility());
        type(login, "R.id.phonenumber", PHONE);
        type(login, "R.id.password", PWD);
        click(login, "R.id.submit_btn");
        // Phone and password alone are refused while no user type is chosen.
        assertEquals(string(login, "R.string.login_type_input"), ShadowToast.getTextOfLatestToast());

        click(login, "R.id.usertype");
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId("R.id.listView"));
        // Picks item 1 of the dialog's list; idle lets the choice reach the field, which then
        // reads the admin string.
        shadowOf(types).performItemClick(1);
        idle();
        assertEquals(string(login, "R.string.user_type_admin"), text(login, "R.id.usertype"));
    }

    @Test
    public void backAsksAndExits() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // The first back press does not finish the screen. It opens a dialog, and only confirming
        // that dialog finishes it.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(login.isFinishing());
        confirm();
        assertTrue(login.isFinishing());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass points the given intent at the class, so an intent taken from
        // getNextStartedActivity can be started as it is. setup runs create, start and resume, and
        // idle then lets posted work run.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
                .setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // On the paused looper, idleFor runs every task due within the next 100 ms, including
        // short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (server replies and downloads come in), 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // Each round advances looper time by 100 ms and sleeps 20 ms so server threads can answer;
        // at most 500 rounds of 20 ms gives the 10 s limit.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Intent waitForStart(Activity activity) {
        // A one-element array lets the lambda keep the intent it finds, since a local captured by
        // a lambda must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one must be
        // kept, not fetched again.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Presses the confirm button of the dialog on top. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(ResourceUtil.getId("R.id.dialog_button_confirm")).performClick();
        idle();
    }

    static View view(Activity activity, String id) {
        return activity.findViewById(ResourceUtil.getId(id));
    }

    static View view(View parent, String id) {
        return parent.findViewById(ResourceUtil.getId(id));
    }

    static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static String text(View parent, String id) {
        return ((TextView) view(parent, id)).getText().toString();
    }

    static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    static void click(Activity activity, String id) {
        view(activity, id).performClick();
        // idle after the click lets the handlers the click posted run before the caller asserts.
        idle();
    }

    static String string(Activity activity, String name) {
        // name is a resource name string such as "R.string.login_input", resolved through
        // ResourceUtil.
        return ResourceUtil.getStringById(activity, name);
    }
}
