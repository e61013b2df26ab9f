/*
 * Runs ReadCardActivity against a bonded Bluetooth reader, with ReaderCard supplying the card and
 * its purse balance and StubServer answering the server requests. It asserts that the balance
 * falls by exactly the order amount and that the result page reports success. setUp fills the
 * process-wide state the activity reads: the bonded device, the saved device info, the order, the
 * transaction time and PAY_TYPE. tearDown clears the card, PAY_TYPE and the reader's device
 * manager, so the next test does not inherit an open connection.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConstants;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.newland.me.ConnUtils;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderCard;
import stubserver.StubServer;

/** City card (SDCL, channel 0009, PAY_TYPE 2) on the Newland reader: purse read, 0044 request, purse debit, 0044 commit. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SdclConsumeTest {

    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void setUp() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The bonded device has the same MAC as the saved device info, so the saved reader is
        // found among the adapter's bonded devices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(MAC)));
        DeviceUtils.saveDeviceInfo(RuntimeEnvironment.getApplication(), "1004", "ME31", "2", MAC, "ME31", false);
        // This order is for 1234, the amount the balance check subtracts.
        NFCActivityTest.order("1004", "0009", "1234");
        // transTime is fixed, so every run sends the same transaction time.
        PayCommonInfo.transTime = "20261215120000";
        AppConstants.PAY_TYPE = "2";
    }

    @After
    public void tearDown() {
        StubServer.stop();
        ReaderCard.clear();
        AppConstants.PAY_TYPE = "";
        ConnUtils.getDeviceManager().destroy();
    }

    @Test
    public void consumeDebitsThePurseAndCommits() throws Exception {
        ReaderCard.set(NFCActivityTest.PAN, "2512", null, "123456");
        ReaderCard.balance = 5000L;
        Activity a = Robolectric.buildActivity(ReadCardActivity.class).setup().get();

        Dialog confirm = null;
        // Polls at most 80 times, each with 100 ms of looper time and 100 ms of real sleep (about
        // 8 s of each), for a showing dialog with a confirm button. The sleep gives the reader's
        // work off the main thread time to post back, and idleFor runs what it posted.
        for (int t = 0; t < 80 && confirm == null; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Dialog d = ShadowDialog.getLatestDialog();
            confirm = d != null && d.isShowing() && d.findViewById(R.id.dialog_button_confirm) != null ? d : null;
        }
        // If no confirm dialog came up, the latest toast becomes the failure message, which
        // usually names the step that failed.
        assertNotNull(ShadowToast.getTextOfLatestToast(), confirm);
        confirm.findViewById(R.id.dialog_button_confirm).performClick();
        NFCActivityTest.run(a);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isSuccess", false));
        // 5000 - 1234 = 3766 must remain on the card after the debit.
        assertEquals(5000L - 1234L, ReaderCard.balance.longValue());
        Activity result = Robolectric.buildActivity(PaymentResultActivity.class, next).setup().get();
        // The expected text keeps its trailing space, as the page sets it.
        assertEquals("交易成功 ", ((TextView) result.findViewById(R.id.respcode)).getText().toString());
    }
}
