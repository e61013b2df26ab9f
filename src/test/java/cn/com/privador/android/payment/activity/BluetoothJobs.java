package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderCard;
import stubserver.StubServer;

/**
 * The page's payment jobs on a Bluetooth reader, driven from the bridge object that WebViewHostActivity
 * registers, through the native screens they open, against the server and reader stand-ins. Each reader
 * family runs them in its own subclass.
 */
public abstract class BluetoothJobs {

    static final String PAN = "6222021234567890123";
    static final String MAC = "00:11:22:33:44:55";

    /** The reader's device code, its Bluetooth name, the IC data its card carries (null: swipe). */
    abstract String device();

    abstract String bluetoothName();

    abstract String icData();

    /** The receipt lines the reader's printer got since the last call. */
    abstract String printed();

    WebViewHostActivity host;
    private final Map<Activity, Intent> startedBy = new HashMap<Activity, Intent>();
    private final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();

    @Before
    public void start() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader()));
        PayCommonInfo.setUserId("10001");
        PayCommonInfo.setUserPhone("13800000001");
        DeviceUtils.saveDeviceInfo(RuntimeEnvironment.getApplication(), device(), "reader", "1", MAC, bluetoothName(), false);
        SystemUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
    }

    @After
    public void stop() {
        ReaderCard.clear();
        StubServer.stop();
    }

    private BluetoothDevice reader() {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(d).setName(bluetoothName());
        return d;
    }

    String order(String fen) {
        return "{channelType:'0001',transMoney:'" + fen + "',merchantId:'898000000000001',thirdOrderNo:'T"
                + System.nanoTime() + "',mallId:'0001',appCode:'01',userRealName:'Zhang San',SERVICE_ID:'01',"
                + "SERVICE_NAME:'goods',deviceTypeList:[{deviceType:'" + device() + "'}]}";
    }

    @Test
    public void payOnTheReaderPickedByBluetooth() throws Exception {
        DeviceUtils.clearDeviceInfo(host);
        SystemUtil.getDeviceInfo(host);
        ReaderCard.set(PAN, "2512", icData(), "123456");
        host.payByOrderId(order("2500"));

        Activity pick = next(host, ConnectionBluetoothActivity.class);
        pickReader(pick);
        Activity read = next(host, ReadCardActivity.class);
        Activity paid = next(read, PaySuccessActivity.class);
        assertEquals("￥ 25.00", text(paid, R.id.amount));
        assertEquals("622202******0123", text(paid, R.id.card_no));
        assertEquals(MAC, DeviceUtils.getDeviceInfo(host).optString("BLUETOOTH_MAC"));

        paid.findViewById(R.id.print_button).performClick();
        Activity print = next(paid, PrintBillsActivity.class);
        back(print);
        String slip = printed();
        assertTrue(slip, slip.contains("RMB  25.00"));
        back(paid);
        back(read);
        assertEquals("javascript:onPayResult(1)", page());
    }

    // ---- screens ----

    /** Runs the main looper and the workers for this long, as the device would. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the screen that this one starts, and creates it. */
    Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            run(100);
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(expected.getSimpleName() + " not started; toast: " + ShadowToast.getTextOfLatestToast(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(expected, intent).setup().get();
        startedBy.put(a, intent);
        parents.put(a, from);
        return a;
    }

    /** Waits until this screen closes and hands its result to the screen that started it. */
    void back(Activity child) throws Exception {
        for (int i = 0; i < 300 && !child.isFinishing(); i++) {
            run(100);
        }
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        shadowOf(parents.get(child)).receiveResult(startedBy.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        run(300);
    }

    /** As the Bluetooth stack: discovery finds the reader stand-in; the user taps it in the list. */
    void pickReader(Activity pick) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int i = 0; i < 400 && !adapter.isDiscovering(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(adapter.isDiscovering());
        pick.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader()));
        run(8000);
        ListView list = pick.findViewById(ResourceUtil.getId("R.id.blue_list"));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.itemLayout).performClick();
        back(pick);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The last script the app ran in the page. */
    String page() {
        return shadowOf((WebView) host.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
