/*
 * Opens UserSettingActivity through the LoginActivityTest helpers (start, click and type by id
 * name, view, confirm, waitFor) against StubServer, and checks what each row does: which screen it
 * starts, what it writes through AccountUtil or DeviceUtils, and whether the new-version badge
 * shows. Opening runs a silent update check, so openSettings waits for its dialog to close before
 * any click. StubServer.offerVersion must be called before opening to change what that check
 * finds.
 */
package cn.com.privador.android.payment.activity;

import static cn.com.privador.android.payment.activity.LoginActivityTest.click;
import static cn.com.privador.android.payment.activity.LoginActivityTest.confirm;
import static cn.com.privador.android.payment.activity.LoginActivityTest.start;
import static cn.com.privador.android.payment.activity.LoginActivityTest.type;
import static cn.com.privador.android.payment.activity.LoginActivityTest.view;
import static cn.com.privador.android.payment.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.util.AccountUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Settings, as the page's openSettingPage opens it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserSettingActivityTest {
    private UserSettingActivity settings;

    @Before
    public void open() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private UserSettingActivity openSettings() {
        // Stored in the field so opens() and the waitFor lambda below read the same screen.
        settings = start(UserSettingActivity.class, new Intent());
        waitFor(() -> !settings.isDialogShowing()); // the silent update check on open
        return settings;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the start caused
     * by this click and no earlier one.
     */
    private String opens(String item) {
        click(settings, item);
        Intent next = shadowOf(settings).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void eachItemDoesItsJob() {
        openSettings();
        // The default server offers no newer version, so the badge stays gone.
        assertEquals(View.GONE, view(settings, "R.id.newversion_image").getVisibility());
        assertEquals(ChangePasswordActivity.class.getName(), opens("R.id.changeloginpass_layout"));
        assertEquals(AppIntroActivity.class.getName(), opens("R.id.about_layout"));
        click(settings, "R.id.changedevice_layout");
        Intent device = shadowOf(settings).getNextStartedActivity();
        assertEquals(DeviceSelectActivity.class.getName(), device.getComponent().getClassName());
        assertTrue(device.getBooleanExtra("UserSetting", false));

        click(settings, "R.id.update_layout");
        // A manual check reports its answer as a toast, and the reply is asynchronous, hence
        // waitFor.
        waitFor(() -> "未发现更新版本".equals(ShadowToast.getTextOfLatestToast()));

        // A reader is saved first, so clearing has something to remove; an empty Bluetooth name
        // afterwards shows it is gone.
        DeviceUtils.saveDeviceInfo(settings, "1007", "Landi", "1", "00:11:22:33:44:55", "M3-0001", false);
        click(settings, "R.id.clear_device_layout");
        assertEquals("清除完毕", ShadowToast.getTextOfLatestToast());
        assertEquals("", DeviceUtils.getBluetoothName(settings));

        click(settings, "R.id.changemobile_layout");
        // Changing the mobile number asks first; confirming opens login with STOP_FLAG and closes
        // settings.
        confirm();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("STOP_FLAG", false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheBadge() {
        // Version 99 is offered before opening, so the silent check on open finds it newer and
        // shows the badge.
        StubServer.offerVersion(99, "9.9.9", false);
        openSettings();
        assertEquals(View.VISIBLE, view(settings, "R.id.newversion_image").getVisibility());
    }

    @Test
    public void autoLoginAndVoicePromptSwitchesAreSaved() {
        openSettings();
        // One click on auto login turns on both AUTO_LOGIN and REMEMBER_PASSWORD.
        click(settings, "R.id.autologin_checkbox");
        assertTrue(AccountUtil.getInstance().getInfoBoolean(settings, "AUTO_LOGIN"));
        assertTrue(AccountUtil.getInstance().getInfoBoolean(settings, "REMEMBER_PASSWORD"));
        // The voice prompt setting reads false after one click, so the click turned it off.
        click(settings, "R.id.voice_prompt_checkbox");
        assertFalse(AccountUtil.getInstance().getVoicePrompt(settings, "VOICE_PROMPT"));
    }

    @Test
    public void wifiPrinterAddressIsCheckedAndSavedOnBack() {
        // Set before opening, so the screen is built with the wifi printer row in place.
        AppConfig.IS_EHUO2 = true;
        openSettings();
        click(settings, "R.id.wifi_printer_checkbox");
        assertEquals(View.VISIBLE, view(settings, "R.id.wifi_printer_ip_layout").getVisibility());

        // 300 is outside 0 to 255, so back asks the user instead of saving.
        type(settings, "R.id.ip", "127.0.0.300");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Confirming keeps the settings open so the address can be entered again.
        confirm(); // "是": stay and set it again
        assertFalse(settings.isFinishing());

        type(settings, "R.id.ip", "127.0.0.1");
        type(settings, "R.id.port", "19100");
        // With a valid address and port, back saves both and closes the screen.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        assertEquals("127.0.0.1", AccountUtil.getInstance().getWifiPrinterIp(settings));
        assertEquals(19100, AccountUtil.getInstance().getWifiPrinterPort(settings));
    }
}
