/*
 * Builds SecretInputActivity alone and types on it with AudioReaderJobsTest.type. In the inputs
 * used here a digit is a key, '<' deletes the last digit and '#' confirms. Each test gets a fresh
 * keypad with show-password checked, so shown() reads the digits themselves, and results are read
 * as the result code and the "psw" extra.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.privador.android.payment.common.util.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The PIN keypad's own rules: six digits at most, delete, confirm only with six, cancel. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SecretInputActivityTest {

    private SecretInputActivity keypad;

    @Before
    public void open() {
        // setup() runs the whole create-to-resume path, so the keypad's views exist before the
        // checkbox is found.
        keypad = Robolectric.buildActivity(SecretInputActivity.class).setup().get();
        ((CheckBox) keypad.findViewById(ResourceUtil.getId("R.id.showpsw"))).setChecked(true);
    }

    private String shown() {
        return ((TextView) keypad.findViewById(ResourceUtil.getId("R.id.inputtext"))).getText().toString();
    }

    @Test
    public void takesSixDigitsAtMostAndDeleteRemovesTheLast() {
        // The seventh digit, "7", is dropped once six are held.
        AudioReaderJobsTest.type(keypad, "1234567");
        assertEquals("123456", shown());
        // From "123456", two deletes leave "1234" and the 9 makes "12349".
        AudioReaderJobsTest.type(keypad, "<<9");
        assertEquals("12349", shown());
        ((CheckBox) keypad.findViewById(ResourceUtil.getId("R.id.showpsw"))).setChecked(false);
        // Unchecking show-password masks the same five digits, one dot each.
        assertEquals("●●●●●", shown());
    }

    @Test
    public void confirmsOnlySixDigitsAndReturnsThemAsPsw() {
        // Confirming with five digits toasts the six-digit notice and leaves the keypad open.
        AudioReaderJobsTest.type(keypad, "12345#");
        assertFalse(keypad.isFinishing());
        assertEquals(ResourceUtil.getStringById(keypad, "R.string.six_password"), ShadowToast.getTextOfLatestToast());
        // The sixth digit then makes '#' finish the keypad with result code 1 and the digits as
        // "psw".
        AudioReaderJobsTest.type(keypad, "6#");
        assertTrue(keypad.isFinishing());
        assertEquals(1, shadowOf(keypad).getResultCode());
        assertEquals("123456", shadowOf(keypad).getResultIntent().getStringExtra("psw"));
    }

    @Test
    public void backAsksAndCancelsWith10001() {
        AudioReaderJobsTest.type(keypad, "12");
        // Back does not finish at once: it asks first, and cancelling the question keeps the
        // keypad open.
        keypad.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(ResourceUtil.getId("R.id.dialog_button_cancel")).performClick();
        assertFalse(keypad.isFinishing());
        keypad.onBackPressed();
        // Confirming the second question finishes the keypad with result code 10001 and no psw.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId("R.id.dialog_button_confirm")).performClick();
        assertTrue(keypad.isFinishing());
        assertEquals(10001, shadowOf(keypad).getResultCode());
    }
}
