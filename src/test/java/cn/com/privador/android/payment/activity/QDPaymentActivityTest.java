/*
 * Drives QDPaymentActivity the way a calling app does: an intent carries an order as INFO JSON
 * plus SP, the entry is built under a paused main looper, and the test asserts the pay_result or
 * out_result it finishes with. Each test starts StubServer before any activity exists, so the
 * entry's order requests get a local reply, and clears the static AppConfig.TN and RESULT_CODE so
 * one test's values cannot carry into the next. The helpers open, back, pin and run come from
 * BankCardListActivityTest and step from each started screen to the next while pumping the looper.
 */
package cn.com.privador.android.payment.activity;

import static cn.com.privador.android.payment.activity.BankCardListActivityTest.back;
import static cn.com.privador.android.payment.activity.BankCardListActivityTest.open;
import static cn.com.privador.android.payment.activity.BankCardListActivityTest.pin;
import static cn.com.privador.android.payment.activity.BankCardListActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.dialog.TextDialog;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;

import com.unionpay.uppay.PayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Another app starts the external entry with an order (INFO, SP) and reads pay_result back, for each pay channel. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QDPaymentActivityTest {

    @Before
    public void start() throws Exception {
        // StubServer must be listening before call() builds an entry, because the entry sends the
        // order as soon as setup runs.
        StubServer.start(StubServer.DEFAULT_PORT);
        // TN is process-wide, and the first test asserts its length after ordering, so an old TN
        // left here could make that check pass without a new order.
        AppConfig.TN = "";
        AppConfig.RESULT_CODE = 0;
    }

    @After
    public void stop() {
        // TextDialog is closed through a static call, so whatever dialog this test left open is
        // dismissed before the server goes away.
        TextDialog.dismiss();
        StubServer.stop();
    }

    private static JSONObject order(String channelType) throws Exception {
        // Returns the mutable JSONObject, so a test can override a key with put, as with
        // transMoney "0", because put replaces an existing key. thirdOrderNo takes
        // System.nanoTime, so two orders in one test, as in the union pay test, never share a
        // number.
        return new JSONObject().put("channelType", channelType).put("transMoney", "1200").put("merchantId", "898000000000001")
                .put("thirdOrderNo", "T" + System.nanoTime()).put("mallId", "0001").put("appCode", "01")
                .put("userId", "10001").put("userPhone", "13800000001");
    }

    /** The calling app's startActivityForResult: the entry, built with INFO and SP. */
    private static QDPaymentActivity call(JSONObject info) throws InterruptedException {
        // The explicit class name and action address the entry as an outside app would; INFO is
        // the order's JSON text and SP is the fixed "5".
        Intent intent = new Intent("cn.com.privador.android.payment.action.PAY").setClassName(
                "cn.com.privador.android.payment", QDPaymentActivity.class.getName())
                .putExtra("INFO", info.toString()).putExtra("SP", "5");
        // setup() takes the entry through create, start and resume; run(1500) then lets the server
        // round trip and its posted replies finish before the caller looks at TN, dialogs or
        // started screens.
        QDPaymentActivity entry = Robolectric.buildActivity(QDPaymentActivity.class, intent).setup().get();
        run(1500);
        return entry;
    }

    static String message() {
        // getLatestDialog returns null when no dialog was shown, so this throws a
        // NullPointerException rather than returning an empty string.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static String payResult(Activity entry) {
        // A result intent only counts once the entry has called finish, so finishing is asserted
        // before pay_result is read.
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getResultIntent().getStringExtra("pay_result");
    }

    @Test
    public void unionPayOrderIsMadeAndThePlugInsCancelGoesBack() throws Exception {
        // Channel "0005" makes the entry obtain a TN of 21 characters and start the plug-in with
        // it as the "tn" extra.
        QDPaymentActivity entry = call(order("0005"));
        assertEquals(21, AppConfig.TN.length());
        PayActivity plugIn = open(entry, PayActivity.class);
        assertEquals(AppConfig.TN, plugIn.getIntent().getStringExtra("tn"));
        // Leaving the plug-in without paying reaches the caller as "cancel".
        back(entry, plugIn);
        assertEquals("cancel", payResult(entry));

        // With transMoney "0" the server's refusal is shown in a dialog, and the entry finishes
        // anyway instead of opening the plug-in.
        entry = call(order("0005").put("transMoney", "0"));
        assertEquals("交易金额错误(0030)", message());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void anInfoThatIsNoOrderIsShownAndTheEntryCloses() throws Exception {
        // The intent has no action and no component, since buildActivity supplies the class; INFO
        // that is not JSON is toasted verbatim.
        Intent intent = new Intent().putExtra("INFO", "no order");
        QDPaymentActivity entry = Robolectric.buildActivity(QDPaymentActivity.class, intent).setup().get();
        assertEquals("no order", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void upopWithholdingWithTheSmsCode() throws Exception {
        // Channel "0003" opens the card list, which the server fills with exactly one card.
        QDPaymentActivity entry = call(order("0003"));
        UpopBankcardListActivity list = open(entry, UpopBankcardListActivity.class);
        ListView cards = (ListView) list.findViewById(R.id.listview);
        assertEquals(1, cards.getAdapter().getCount());
        // A null view and position 0 select the first and only card.
        cards.performItemClick(null, 0, 0);
        UpopSendValidCodeActivity code = open(list, UpopSendValidCodeActivity.class);
        assertEquals("138 **** 0001", ((TextView) code.findViewById(R.id.phone_number)).getText().toString());
        code.findViewById(R.id.checkcode_btn).performClick();
        run(1000);
        assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast());
        ((EditText) code.findViewById(R.id.checkcode_et)).setText("0");
        code.findViewById(R.id.submit_btn).performClick();
        run(1000);
        Intent fail = shadowOf(code).getNextStartedActivity();
        assertEquals("0086：短信验证码错误", fail.getStringExtra("failreason"));
        ((EditText) code.findViewById(R.id.checkcode_et)).setText(StubServer.smsCode("upop:13800000001"));
        code.findViewById(R.id.submit_btn).performClick();
        run(1500);
        // peek leaves the success screen's request in the queue to check its class; the get below
        // takes it off so receiveResult can answer it with 10000. The screens then unwind code,
        // list, entry, and the entry reports success.
        Intent done = shadowOf(code).peekNextStartedActivityForResult().intent;
        assertEquals(PaySuccessActivity.class.getName(), done.getComponent().getClassName());
        shadowOf(code).receiveResult(shadowOf(code).getNextStartedActivityForResult().intent, 10000, null);
        back(list, code);
        back(entry, list);
        assertEquals("success", payResult(entry));
    }

    @Test
    public void transferChecksTheNameAsksThePinAndPays() throws Exception {
        // Channel "0007" carries both accounts; the confirm screen shows the receiving name the
        // server returns for mainAccount.
        QDPaymentActivity entry = call(order("0007").put("mainAccount", "6228480000000000017").put("payAccount", "6222021234567890123"));
        TransferInfoConfirmActivity confirm = open(entry, TransferInfoConfirmActivity.class);
        assertEquals("Li Si", ((TextView) confirm.findViewById(R.id.receive_name)).getText().toString());
        // Submitting before any PIN is entered only toasts a request for the card password and
        // sends nothing.
        confirm.findViewById(R.id.submit_btn).performClick();
        assertEquals("请输入银行卡密码", ShadowToast.getTextOfLatestToast());
        confirm.findViewById(R.id.bank_password).performClick();
        pin(confirm, "000000");
        confirm.findViewById(R.id.submit_btn).performClick();
        run(1000);
        // A wrong PIN is shown in a dialog and the confirm screen stays open, so the second pin()
        // attempt can be made on the same screen.
        assertEquals("密码错误(0055)", message());
        assertTrue(!confirm.isFinishing());
        confirm.findViewById(R.id.bank_password).performClick();
        pin(confirm, "123456");
        confirm.findViewById(R.id.submit_btn).performClick();
        run(1000);
        TransferPayResultActivity result = open(confirm, TransferPayResultActivity.class);
        assertEquals("转账受理成功", ((TextView) result.findViewById(R.id.success_tips)).getText().toString());
        back(confirm, result);
        back(entry, confirm);
        assertEquals("success", payResult(entry));
    }

    @Test
    public void keypadEntryHandsTheReadersInputBack() throws Exception {
        // The device type is set to match the single deviceTypeList entry in DINFO below.
        PayCommonInfo.setDeviceType("1008");
        // DINFO gives the prompt text and a minimum length of 11, which the entry forwards to
        // ReadCardActivity as GET_DATA_FROM_KEYBOARD_MIN.
        String dinfo = new JSONObject().put("inStr", "请输入手机号").put("min", 11)
                .put("deviceTypeList", new JSONArray().put(new JSONObject().put("deviceType", "1008"))).toString();
        // Each row is the reader's state, its result text, the expected result code and the
        // expected out_result. For example, "9000" with the number gives -1 (Activity.RESULT_OK)
        // and the number back, "8E11" gives 0 and no out_result, and "8E01" gives 2 with the state
        // itself as out_result.
        String[][] answers = {{"9000", "13800000001", "-1", "13800000001"}, {"8E11", "", "0", null}, {"8E01", "", "2", "8E01"}};
        for (String[] a : answers) {
            // A new entry is built on each pass, because every answer finishes the one before.
            QDPaymentActivity entry = Robolectric.buildActivity(QDPaymentActivity.class, new Intent().putExtra("DINFO", dinfo)).setup().get();
            Intent read = shadowOf(entry).getNextStartedActivityForResult().intent;
            assertEquals(ReadCardActivity.class.getName(), read.getComponent().getClassName());
            assertEquals(11, read.getIntExtra("GET_DATA_FROM_KEYBOARD_MIN", 0));
            shadowOf(entry).receiveResult(read, 22, new Intent().putExtra("state", a[0]).putExtra("result", a[1]));
            assertEquals(Integer.parseInt(a[2]), shadowOf(entry).getResultCode());
            assertEquals(a[3], shadowOf(entry).getResultIntent().getStringExtra("out_result"));
        }
    }
}
