/*
 * Tests the find-password screen, opened from the login screen, against the stub server. It reuses
 * LoginActivityTest's static helpers to start activities, type, click and wait on the paused main
 * looper. openFromLogin clicks the login screen's findpsw view and starts whatever intent that
 * click queued, so the test fails if the link stops opening this screen. requestCode must run
 * before submit: the code that gets submitted is read from StubServer.smsCode for the phone only
 * after the sent toast appears. Success means the success toast plus the screen finishing; a
 * refusal means a toast while the screen stays open.
 */
package cn.com.privador.android.payment.activity;

import static cn.com.privador.android.payment.activity.LoginActivityTest.PHONE;
import static cn.com.privador.android.payment.activity.LoginActivityTest.click;
import static cn.com.privador.android.payment.activity.LoginActivityTest.start;
import static cn.com.privador.android.payment.activity.LoginActivityTest.string;
import static cn.com.privador.android.payment.activity.LoginActivityTest.type;
import static cn.com.privador.android.payment.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Find password from the login screen's title bar: SMS code, then the reset. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FindPasswordActivityTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private FindPasswordActivity openFromLogin() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(cn.com.privador.android.payment.common.util.ResourceUtil.getId("R.id.findpsw")).performClick();
        // getNextStartedActivity only returns the intent the click queued. start sets that
        // intent's class and builds the activity, because Robolectric does not launch it by
        // itself.
        return start(FindPasswordActivity.class, shadowOf(login).getNextStartedActivity());
    }

    private void requestCode(FindPasswordActivity find) {
        type(find, "R.id.phonenumber", PHONE);
        click(find, "R.id.checkcode_btn");
        String sent = string(find, "R.string.get_chkcode_success");
        // The expected toast is the app's own string resource, so the check follows any change in
        // its wording.
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void submit(FindPasswordActivity find, String code, String password) {
        type(find, "R.id.checkcode_et", code);
        type(find, "R.id.new_psw", password);
        type(find, "R.id.new_pswt", password);
        click(find, "R.id.submit_btn");
    }

    @Test
    public void resetsThePasswordWithTheSmsCode() {
        FindPasswordActivity find = openFromLogin();
        requestCode(find);
        submit(find, StubServer.smsCode(PHONE), "abc12345");
        String done = string(find, "R.string.find_psw_success");
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        waitFor(find::isFinishing);
    }

    @Test
    public void refusesEmptyFieldsAndAWrongSmsCode() {
        FindPasswordActivity find = openFromLogin();
        click(find, "R.id.submit_btn");
        // With every field empty the screen refuses before sending any request, so the toast is
        // already there without waiting.
        assertEquals(string(find, "R.string.find_password_input"), ShadowToast.getTextOfLatestToast());

        requestCode(find);
        // Always picks a six-digit code that differs from the real one: 111111 if the server's
        // code is 000000, otherwise 000000.
        submit(find, StubServer.smsCode(PHONE).equals("000000") ? "111111" : "000000", "abc12345");
        // The rejection comes in the server's reply, so the test waits for its toast and then
        // checks that the screen is still open.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(find.isFinishing());
    }
}
