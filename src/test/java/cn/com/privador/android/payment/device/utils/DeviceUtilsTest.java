/*
 * Checks three device helpers under Robolectric. The first test picks a reader on
 * DeviceSelectActivity and checks that PaymentApp reads the choice back at start. The second
 * checks that PaymentDeviceManager returns an SN and PN from a saved Bluetooth reader through a
 * listener whose thread then ends. The third checks that LandiMPOSBlockImpl's decipherPIN and
 * decipherTrack undo encryption done with SecurityUtil. The first test sets the static
 * PayCommonInfo fields it relies on before using them.
 */
package cn.com.privador.android.payment.device.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.GridView;
import cn.com.privador.android.payment.PaymentApp;
import cn.com.privador.android.payment.PaymentDeviceManager;
import cn.com.privador.android.payment.activity.DeviceSelectActivity;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void chosenDeviceIsSavedAndReadBackByTheNextStart() {
        PayCommonInfo.operaType = 0;
        PayCommonInfo.deviceTypeList.clear();
        // Position 0 in the grid is expected to be 0002, the device type asserted after the click.
        PayCommonInfo.deviceTypeList.addAll(Arrays.asList("0002", "1006"));
        Activity screen = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
        GridView grid = screen.findViewById(ResourceUtil.getId("R.id.equipment_grid"));
        // Clicks the layout inside the first item's view; idling the main looper afterwards lets
        // whatever the click posted run.
        grid.getAdapter().getView(0, null, grid).findViewById(ResourceUtil.getId("R.id.equi_item_layout")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clearing these first makes the assertions prove that onCreate reloaded the saved choice
        // rather than finding values left behind.
        PayCommonInfo.deviceType = "";
        PayCommonInfo.isSoftKeyboard = false;
        ((PaymentApp) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("0002", PayCommonInfo.deviceType);
        assertTrue(PayCommonInfo.isSoftKeyboard);
        assertEquals("0", PayCommonInfo.connectMode);
    }

    @Test
    public void bluetoothReaderGivesSnAndPn() throws Exception {
        String mac = "00:11:22:33:44:66";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(mac)));
        // Saves the 1006 reader with the bonded MAC, which getSNAndPN then connects to.
        DeviceUtils.saveDeviceInfo(RuntimeEnvironment.getApplication(), "1006", "ME31", "1", mac, "ME31", false);
        final AtomicReference<JSONObject> result = new AtomicReference<JSONObject>();
        // The callback's thread is kept so the test can check it finishes after delivering the
        // result.
        final AtomicReference<Thread> worker = new AtomicReference<Thread>();
        final CountDownLatch done = new CountDownLatch(1);
        new PaymentDeviceManager(RuntimeEnvironment.getApplication()).getSNAndPN(RuntimeEnvironment.getApplication(),
                "1006", new GetSnAndPnListener() {
                    @Override
                    public void onGetSnAndPnResult(JSONObject json) {
                        result.set(json);
                        worker.set(Thread.currentThread());
                        done.countDown();
                    }
                });
        // Waits up to 10 seconds for the callback; the result must carry state 9000 and non-empty
        // sn and pn.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("9000", result.get().getString("state"));
        assertTrue(result.get().getString("sn").length() > 0);
        assertTrue(result.get().getString("pn").length() > 0);
        // Waits up to 5 seconds for that thread to finish before checking it is no longer alive.
        worker.get().join(5000);
        assertFalse("the reader's thread ends with its result", worker.get().isAlive());
    }

    @Test
    public void pinAndTrackDecodersUndoTheReadersEncryption() {
        String key = "0123456789ABCDEFFEDCBA9876543210";
        String pan = "6222021234567890123";
        // Digits 6 to 18 of the PAN are 123456789012, the 12 before the check digit; the XOR mixes
        // them into the clear block 06123456FFFFFFFF.
        String clearBlock = SecurityUtil.doXOR("06123456FFFFFFFF", "0000" + pan.substring(6, 18));
        String cipher = SecurityUtil.desecb(key, clearBlock, 0);
        LandiMPOSBlockImpl landi = (LandiMPOSBlockImpl) LandiMPOSBlockImpl.getInstance(RuntimeEnvironment.getApplication());
        // Unlike the Newland decoder, this one takes the block, the PAN and the key, in that
        // order.
        assertEquals("123456", landi.decipherPIN(cipher, pan, key));

        String trackKey = "1111222233334444AAAABBBBCCCCDDDD";
        String track = "6222021234567890D2512";
        // 21 track characters plus 11 F make 32 hex digits, two DES blocks; the decoder returns
        // them with the padding.
        String padded = track + "FFFFFFFFFFF";
        String trackCipher = SecurityUtil.desecb(trackKey, padded, 0);
        // The track key is passed encrypted under key, and key is given alongside to recover it.
        assertEquals(padded, landi.decipherTrack(trackCipher, SecurityUtil.desecb(key, trackKey, 0), key));
    }
}
