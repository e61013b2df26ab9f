/*
 * Exercises ChangePasswordActivity against StubServer for user 10001, reusing LoginActivityTest's
 * static helpers for starting, typing, clicking, waiting and looking up strings, along with its
 * PWD. One test changes the password and checks that the remembered password and
 * PayCommonInfo.userPsd take the new value. The other checks that empty fields, a mismatched
 * confirmation and a wrong old password are each refused with their own toast.
 */
package cn.com.privador.android.payment.activity;

import static cn.com.privador.android.payment.activity.LoginActivityTest.PWD;
import static cn.com.privador.android.payment.activity.LoginActivityTest.click;
import static cn.com.privador.android.payment.activity.LoginActivityTest.start;
import static cn.com.privador.android.payment.activity.LoginActivityTest.string;
import static cn.com.privador.android.payment.activity.LoginActivityTest.text;
import static cn.com.privador.android.payment.activity.LoginActivityTest.type;
import static cn.com.privador.android.payment.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.AccountUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Change password for the logged-in user 10001 (as the login leaves the session), who keeps the password remembered. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChangePasswordActivityTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        // Set before the screen starts, since start() passes it an empty Intent.
        PayCommonInfo.setUserId("10001");
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Fills the old, new and repeated password fields, then clicks submit; the helpers resolve the
     * ids by name.
     */
    private void submit(ChangePasswordActivity change, String old, String neu, String again) {
        type(change, "R.id.old_psw", old);
        type(change, "R.id.new_psw", neu);
        type(change, "R.id.new_pswt", again);
        click(change, "R.id.submit_btn");
    }

    @Test
    public void changesThePasswordAndTheRememberedOneFollows() {
        ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent());
        // The remembered flag and old password are stored first, so the test can see the new one
        // replace them.
        AccountUtil.getInstance().rememberInfo(change, "REMEMBER_PASSWORD", true);
        AccountUtil.getInstance().rememberInfo(change, "PASSWORD", PWD);
        submit(change, PWD, "abc12345", "abc12345");
        // Finishing marks the end of the server round trip; only then are the toast and the stored
        // passwords checked.
        waitFor(change::isFinishing);
        assertEquals(string(change, "R.string.change_psw_success"), ShadowToast.getTextOfLatestToast());
        assertEquals("abc12345", AccountUtil.getInstance().getInfoString(change, "PASSWORD"));
        assertEquals("abc12345", PayCommonInfo.userPsd);
    }

    @Test
    public void refusesEmptyFieldsMismatchAndAWrongOldPassword() {
        ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent());
        // Nothing typed: the input prompt is shown.
        click(change, "R.id.submit_btn");
        assertEquals(string(change, "R.string.change_password_input"), ShadowToast.getTextOfLatestToast());

        // The confirmation differs in its last character. The toast is checked straight after the
        // click with no waiting, so the mismatch is caught on the click itself.
        submit(change, PWD, "abc12345", "abc12346");
        assertEquals(string(change, "R.string.login_psw_repeat_error"), ShadowToast.getTextOfLatestToast());

        submit(change, "999999", "abc12345", "abc12345");
        // The wrong old password is refused only after the server replies, hence the wait. The old
        // field is then emptied and the screen stays open.
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(change, "R.id.old_psw"));
        assertFalse(change.isFinishing());
    }
}
