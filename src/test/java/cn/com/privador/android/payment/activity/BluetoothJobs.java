/*
 * Runs the page's payment jobs for one Bluetooth reader family; subclasses supply the device code,
 * Bluetooth name, IC data and printer output. @Before starts StubServer, enables the default
 * adapter with the reader as its only bonded device, saves the reader's device entry and builds
 * WebViewHostActivity. Each test calls a bridge method on host with a JSON-like argument, then
 * follows the chain of screens. next() waits for each started intent and builds that screen,
 * recording its parent and intent; back() waits for a screen to finish and delivers its result to
 * that parent. page() reads the last script the app loaded, which is how results reach the page.
 */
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
import cn.com.privador.android.payment.common.AppConfig;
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

    /**
     * Its masked form, asserted after payment, keeps the first six and last four digits:
     * 6222021234567890123 becomes 622202******0123.
     */
    static final String PAN = "6222021234567890123";
    /**
     * The same address is used for the bonded device, the device found in discovery and the saved
     * device entry; tests check that BLUETOOTH_MAC is saved back with this value.
     */
    static final String MAC = "00:11:22:33:44:55";

    /** The reader's device code, its Bluetooth name, the IC data its card carries (null: swipe). */
    abstract String device();

    abstract String bluetoothName();

    abstract String icData();

    /** What the screen says when the reader waited for a card in vain (the reader's timeout as the code maps it). */
    String noCardToast() {
        // By default no toast is expected: readerWithNoCardTimesOut then compares the latest toast
        // text against null.
        return null;
    }

    /** The receipt lines the reader's printer got since the last call. */
    abstract String printed();

    WebViewHostActivity host;
    /**
     * JUnit creates a new instance for each test, so these maps hold only the screens of one test.
     * startedBy keeps each child's starting intent so back() can match the request, and parents
     * keeps who started it.
     */
    private final Map<Activity, Intent> startedBy = new HashMap<Activity, Intent>();
    private final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();

    @Before
    public void start() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The bonded set holds only the reader, with the same MAC and name as the saved device
        // entry.
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader()));
        // AppConfig.RESULT_CODE is static and outlives a test, so it is reset before every test.
        AppConfig.RESULT_CODE = 0;
        PayCommonInfo.setUserId("10001");
        PayCommonInfo.setUserPhone("13800000001");
        DeviceUtils.saveDeviceInfo(RuntimeEnvironment.getApplication(), device(), "reader", "1", MAC, bluetoothName(), false);
        SystemUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
        // Built last, so the host sees the device entry and user already in place.
        host = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
    }

    @After
    public void stop() {
        ReaderCard.clear();
        StubServer.stop();
    }

    /**
     * Returns a new device object on each call, with the same MAC and name.
     */
    private BluetoothDevice reader() {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(d).setName(bluetoothName());
        return d;
    }

    /**
     * Set by order(); voidRestoresTheBalance passes it back to recordDiscard.
     */
    String thirdOrderNo;

    /**
     * Lists only this reader, so pages that pass it skip the device choice; for a device() of X it
     * gives deviceTypeList:[{deviceType:'X'}].
     */
    String devices() {
        return "deviceTypeList:[{deviceType:'" + device() + "'}]";
    }

    /**
     * The amount is in fen ("2500" shows as ￥ 25.00), and every call makes a new thirdOrderNo.
     */
    String order(String fen) {
        thirdOrderNo = "T" + System.nanoTime();
        return "{channelType:'0001',transMoney:'" + fen + "',merchantId:'898000000000001',thirdOrderNo:'"
                + thirdOrderNo + "',mallId:'0001',appCode:'01',userRealName:'Zhang San',SERVICE_ID:'01',"
                + "SERVICE_NAME:'goods'," + devices() + "}";
    }

    @Test
    public void payOnTheReaderPickedByBluetooth() throws Exception {
        // Clearing the saved device makes the host ask for a reader first, which is why
        // ConnectionBluetoothActivity comes before ReadCardActivity.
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
        // Waits for the print screen to close before reading printed(), so the whole slip is
        // there.
        back(print);
        String slip = printed();
        assertTrue(slip, slip.contains("RMB  25.00"));
        // Unwinding receipt, then read screen, delivers the result to host, which reports success
        // to the page.
        back(paid);
        back(read);
        assertEquals("javascript:onPayResult(1)", page());
    }

    @Test
    public void balanceOnTheReaderChosenFromTheList() throws Exception {
        DeviceUtils.clearDeviceInfo(host);
        SystemUtil.getDeviceInfo(host);
        ReaderCard.set(PAN, "2512", icData(), "123456");
        // Two device types are listed, so DeviceSelectActivity opens. Position 1 below is the
        // second one, and the final assertion checks that this reader's code was saved.
        host.queryBalance("{channelType:'0001',merchantId:'898000000000001',deviceTypeList:[{deviceType:'0002'},{deviceType:'"
                + device() + "'}]}");

        Activity choose = next(host, DeviceSelectActivity.class);
        GridView grid = choose.findViewById(ResourceUtil.getId("R.id.equipment_grid"));
        grid.getAdapter().getView(1, null, grid).findViewById(ResourceUtil.getId("R.id.equi_item_layout")).performClick();
        pickReader(next(choose, ConnectionBluetoothActivity.class));
        // The read screen is started by the choice screen, not by host.
        Activity read = next(choose, ReadCardActivity.class);
        assertEquals("可用余额 ： 10000.00元", text(next(read, QueryBalanceSuccessActivity.class), R.id.balance));
        assertEquals(device(), DeviceUtils.getDeviceInfo(host).optString("DEVICE_ID"));
    }

    @Test
    public void cardNumberGoesBackToThePage() throws Exception {
        // Only the card number is read, so no PIN is set.
        ReaderCard.set(PAN, "2512", icData(), null);
        host.swipeBankcardNoSC("{" + devices() + "}");
        back(next(host, ReadCardActivity.class));
        assertEquals("javascript:swipeBankcardNoCS(\"" + PAN + "\")", page());
    }

    @Test
    public void keypadDataGoesBackToThePage() throws Exception {
        ReaderCard.keypad = "13800000002";
        // min and max of 11 match the 11-digit keypad entry.
        host.getDataFromKeyboard("{" + devices() + ",inStr:'phone',min:11,max:11,timeOut:30}");
        back(next(host, ReadCardActivity.class));
        assertEquals("javascript:getDataFromKeyboard(\"13800000002\")", page());
    }

    @Test
    public void voidRestoresTheBalance() throws Exception {
        Activity paid = paid("2500");
        String orderNo = text(paid, R.id.order_no);
        // Voids the order paid above by its thirdOrderNo; the void receipt has to show the same
        // order number.
        host.recordDiscard("{thirdOrderNo:'" + thirdOrderNo + "',mallId:'0001',userRealName:'Zhang San',userPhone:'13800000001'}");
        Activity voided = next(host, PaySuccessActivity.class);
        assertEquals("撤销成功", text(voided, R.id.pay_result));
        assertEquals(orderNo, text(voided, R.id.order_no));

        host.queryBalance("{channelType:'0001',merchantId:'898000000000001'," + devices() + "}");
        Activity read = next(host, ReadCardActivity.class);
        // After the void, the balance matches the figure that balanceOnTheReaderChosenFromTheList
        // reads with no payment made.
        assertEquals("可用余额 ： 10000.00元", text(next(read, QueryBalanceSuccessActivity.class), R.id.balance));
    }

    @Test
    public void signatureFromThePageIsUploaded() throws Exception {
        String orderNo = text(paid("1000"), R.id.order_no);
        host.openSign("{AMOUNT:'1000',PAY_ORDER_ID:'" + orderNo + "',PAY_OR_DISCARD:'0'}");
        Activity sign = next(host, SignActivity.class);
        assertEquals("RMB 10.00", text(sign, R.id.amount));
        ViewGroup area = sign.findViewById(ResourceUtil.getId("R.id.sign_area"));
        // The drawing view is taken to be the last child of sign_area.
        View pad = area.getChildAt(area.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // One stroke, down, move and up, spread over 100 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 30, 0));
        sign.findViewById(R.id.submit_button).performClick();
        Dialog done = null;
        // Polls up to 100 times run(100) until the latest dialog has a confirm button, passing
        // over any earlier dialog that lacks one.
        for (int i = 0; i < 100 && (done == null || done.findViewById(R.id.dialog_button_confirm) == null); i++) {
            run(100);
            done = ShadowDialog.getLatestDialog();
        }
        assertEquals("票据上传成功", ((TextView) done.findViewById(ResourceUtil.getId("R.id.message"))).getText().toString());
        done.findViewById(R.id.dialog_button_confirm).performClick();
        back(sign);
        assertEquals("javascript:onPayResult(1)", page());
    }

    @Test
    public void receiptPrintedFromThePage() throws Exception {
        String orderNo = text(paid("1000"), R.id.order_no);
        // Drains the lines left by the payment so the next read holds only this print.
        printed();
        // With the saved device cleared, the host has to pick the reader by Bluetooth before
        // printing.
        DeviceUtils.clearDeviceInfo(host);
        host.openPrint("{PAY_ORDER_ID:'" + orderNo + "',PAY_OR_DISCARD:'0'," + devices() + "}");
        pickReader(next(host, ConnectionBluetoothActivity.class));
        back(next(host, PrintBillsActivity.class));
        String slip = printed();
        assertTrue(slip, slip.contains(orderNo) && slip.contains("RMB  10.00"));
        assertEquals(MAC, DeviceUtils.getDeviceInfo(host).optString("BLUETOOTH_MAC"));
    }

    @Test
    public void shortBalanceReachesTheFailScreen() throws Exception {
        // A different card and PIN; the fail screen's detail must end with the short-balance
        // message.
        ReaderCard.set("6228480000000000017", "2512", icData(), "111111");
        host.payByOrderId(order("2500"));
        Activity read = next(host, ReadCardActivity.class);
        Activity fail = next(read, PayFailActivity.class);
        assertTrue(text(fail, ResourceUtil.getId("R.id.result_detail")).endsWith("余额不足"));
        // Submit closes the fail screen, then the read screen unwinds and the page gets
        // onPayResult(0).
        fail.findViewById(R.id.submit_button).performClick();
        back(fail);
        back(read);
        assertEquals("javascript:onPayResult(0)", page());
    }

    @Test
    public void wrongPinReachesTheFailScreen() throws Exception {
        ReaderCard.set(PAN, "2512", icData(), "654321");
        host.queryBalance("{channelType:'0001',merchantId:'898000000000001'," + devices() + "}");
        Activity fail = next(next(host, ReadCardActivity.class), PayFailActivity.class);
        assertEquals("余额查询失败", text(fail, ResourceUtil.getId("R.id.result")));
        assertTrue(text(fail, ResourceUtil.getId("R.id.result_detail")).endsWith("密码错误"));
    }

    @Test
    public void readerWithNoCardTimesOut() throws Exception {
        // The read times out after 300 ms; the finally block puts back 1500 so later tests keep
        // the usual timeout even when an assertion fails.
        ReaderCard.timeoutMs = 300;
        try {
            host.payByOrderId(order("2500"));
            back(next(host, ReadCardActivity.class));
            assertEquals(noCardToast(), ShadowToast.getTextOfLatestToast());
            assertEquals("javascript:onPayResult(0)", page());
        } finally {
            ReaderCard.timeoutMs = 1500;
        }
    }

    @Test
    public void uploadWithNoOfflineRecordsReportsIt() throws Exception {
        // Channel '0008' opens ElectronicCashReadCardActivity; with no offline records it closes
        // and shows a toast.
        host.uploadTransaction("{channelType:'0008',merchantId:'898000000000001',mallId:'0001',appCode:'01'," + devices() + "}");
        back(next(host, ElectronicCashReadCardActivity.class));
        assertEquals("没有交易记录", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:onPayResult(0)", page());
    }

    /** Pays an order on the saved reader up to the receipt screen. */
    Activity paid(String fen) throws Exception {
        // The PIN matches the card, so the payment succeeds.
        ReaderCard.set(PAN, "2512", icData(), "123456");
        host.payByOrderId(order(fen));
        return next(next(host, ReadCardActivity.class), PaySuccessActivity.class);
    }

    // ---- screens ----

    /** Runs the main looper and the workers for this long, as the device would. */
    static void run(long ms) throws InterruptedException {
        // Each step idles the main looper for 100 ms of virtual time and then sleeps 20 ms of real
        // time for worker threads; for example, run(8000) is 80 steps, about 1.6 s of real time.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the screen that this one starts, and creates it. */
    Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = null;
        // Tries up to 300 times run(100), 30 s of virtual time. The failure message carries the
        // latest toast, which usually says why the screen was not started.
        for (int i = 0; i < 300 && intent == null; i++) {
            run(100);
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(expected.getSimpleName() + " not started; toast: " + ShadowToast.getTextOfLatestToast(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The new screen is recorded with its intent and parent for back().
        Activity a = Robolectric.buildActivity(expected, intent).setup().get();
        startedBy.put(a, intent);
        parents.put(a, from);
        return a;
    }

    /** Waits until this screen closes and hands its result to the screen that started it. */
    void back(Activity child) throws Exception {
        // Waits as long as next() does; the trailing run(300) lets the parent act on the result
        // before the test goes on.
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
        // Waits, in real time, until the screen starts discovery (up to 400 times 20 ms); the
        // found broadcast would be missed if it were sent earlier.
        for (int i = 0; i < 400 && !adapter.isDiscovering(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(adapter.isDiscovering());
        pick.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader()));
        // Gives the screen 8 s of virtual time to collect devices before the list is read.
        run(8000);
        ListView list = pick.findViewById(ResourceUtil.getId("R.id.blue_list"));
        // Exactly one row is expected, though the reader is both bonded and found.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.itemLayout).performClick();
        back(pick);
        // The pick closed the reader links; Robolectric hands out one socket per process, which stays
        // closed, where a phone opens a new one for the next connection.
        ShadowBluetoothDevice.reset();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The last script the app ran in the page. */
    String page() {
        // The app answers the page by loading javascript: URLs, so the last loaded URL is the last
        // callback.
        return shadowOf((WebView) host.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
