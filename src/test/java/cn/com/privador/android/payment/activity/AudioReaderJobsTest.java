/*
 * Starts jobs on WebViewHostActivity's bridge methods as the page would, then follows every screen
 * the app opens until the flow rests, with StubServer as the payment host and ReaderCard as the
 * card. Each test gets a fresh host page from start(). follow() picks the read type from the
 * vector field, types the PIN and routes results back, and assertPaid checks the receipt. order()
 * builds each job with a distinct order number.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.elvotro.protol.android.CommandController;

import java.time.Duration;
import java.util.ArrayDeque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ReaderCard;
import stubserver.StubServer;

/**
 * Pay and balance as the page asks for them (the bridge on WebViewHostActivity), through the audio-jack and PSAM
 * readers' stand-ins, the PIN typed on the phone's keypad, to the server stand-in and the result screens.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AudioReaderJobsTest {

    /**
     * Nineteen digits; receipts must show only the first six and the last four, as assertPaid
     * checks.
     */
    private static final String PAN = "6222021234567890123";
    /**
     * Rebuilt in start() for each test; jobs are started on it directly.
     */
    private WebViewHostActivity page;
    /** The spinner's choice for the 1003/1005 readers: 0 swipe, 1 insert. */
    private int vector;

    @Before
    public void start() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A headset-plug broadcast with state 1 is sent before the host page is built, so the app
        // sees a jack device plugged in.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Null chip data makes this a swipe card; the IC test sets its own card.
        ReaderCard.set(PAN, "2512", null, "123456");
        page = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
        // One second of looper time lets the page settle; the next line drops whatever it started
        // while loading, so later next() calls see only the job's screens.
        run(1000);
        shadowOf(page).getNextStartedActivity();
    }

    @After
    public void stop() {
        // Clears the card, so each test starts with the card that start() sets.
        ReaderCard.clear();
        StubServer.stop();
    }

    @Test
    public void payWithTheDovilaReader() throws Exception {
        // Device type 0001 with no fee and no print; the pay tests differ only in device type.
        assertPaid(pay("0001", "0", "0"));
    }

    @Test
    public void payWithTheAcReader() throws Exception {
        assertPaid(pay("0002", "0", "0"));
    }

    @Test
    public void payWithTheBbposReader() throws Exception {
        assertPaid(pay("0004", "0", "0"));
    }

    @Test
    public void payWithTheNewlandAudioSwiper() throws Exception {
        assertPaid(pay("0005", "0", "0"));
    }

    @Test
    public void payWithTheSupPayPsamHeadset() throws Exception {
        assertPaid(pay("1002", "0", "0"));
    }

    @Test
    public void payByIcCardOnTheElvotroTerminalAndPrintTheSlip() throws Exception {
        // The same card with chip data; vector 1 makes follow pick insert in the read-type
        // chooser.
        ReaderCard.set(PAN, "2512", "9F2608AABBCCDDEEFF0011", "123456");
        vector = 1;
        // printed is static, so it is cleared to hold only this job's slip.
        CommandController.printed.clear();
        Activity success = pay("1005", "0", "1");
        assertPaid(success);
        success.findViewById(ResourceUtil.getId("R.id.print_button")).performClick();
        Activity print = follow(success);
        assertEquals(PaySuccessActivity.class, print.getClass());
        // transMoney 2500 in the order shows on the slip as 25.00, as on the receipt.
        assertTrue(CommandController.printed.toString(), CommandController.printed.toString().contains("25.00"));
    }

    @Test
    public void realTimePayoutDebitsTheCardReadAndCreditsTheReceivingCard() throws Exception {
        // The replacements change channelType from 0001 to 0006 and fill mainAccount with the
        // receiving card, adding its account and certificate fields.
        page.payByOrderId(order("0002", "0", "0").replace("'0001',transMoney", "'0006',transMoney")
                .replace("mainAccount:''", "mainAccount:'6228480000000000017',adminAccount:'A1',certType:'01',certNo:'110101199001011234'"));
        assertPaid(follow(page));
        // The read card starts at 1000000 and the receiving card at 500 on the stub; the 2500
        // order moves from one to the other.
        assertEquals(1000000 - 2500, StubServer.balance(PAN));
        assertEquals(500 + 2500, StubServer.balance("6228480000000000017"));
    }

    @Test
    public void balanceWithTheAcReader() throws Exception {
        // Saves device type 0002 and reads the device info back before the balance query starts.
        DeviceUtils.saveDeviceInfo(page, "0002", "AC", "0", "", "", true);
        SystemUtil.getDeviceInfo(page);
        page.queryBalance("{channelType:'0001',merchantId:'898000000000001',deviceTypeList:[{deviceType:'0002'}]}");
        Activity end = follow(page);
        assertEquals(QueryBalanceSuccessActivity.class, end.getClass());
        // The balance shown equals the read card's starting balance, since nothing was spent.
        assertEquals("1000000", end.getIntent().getStringExtra("transMoney"));
    }

    @Test
    public void theUserPaysTheFeeAfterChoosingADebitCard() throws Exception {
        // Fee flag 1 sets both IS_USER_PAY_FEE and DEBIT_OR_CREDIT_CARD to 1, and the first screen
        // is then the card-kind choice.
        page.payByOrderId(order("0001", "1", "0"));
        run(500);
        // follow isn't used yet because the test taps debit itself; next() builds the started
        // chooser.
        Activity select = next(page);
        assertEquals(DebitOrCreditCardSelectActivity.class, select.getClass());
        select.findViewById(ResourceUtil.getId("R.id.debit_card_btn")).performClick();
        run(2000);
        Dialog fee = ShadowDialog.getLatestDialog();
        // The fee dialog must show the amount; confirming it lets the payment continue.
        assertTrue(texts(fee.getWindow().getDecorView()).contains("￥0.15元"));
        fee.findViewById(ResourceUtil.getId("R.id.dialog_button_confirm")).performClick();
        // follow starts from the chooser, which started the rest of the flow.
        Activity end = follow(select);
        assertPaid(end);
    }

    @Test
    public void quickPayBindsTheNewCardThenPaysWithTheBoundCard() throws Exception {
        // payType 1 is quick pay; the first order goes through the full flow with the card read,
        // binding it.
        String order = order("0004", "0", "0").replace("payType:'0'", "payType:'1'");
        page.payByOrderId(order);
        assertPaid(follow(page));
        // the page's second click within the bridge's 5 s guard: what the bridge then calls
        SystemUtil.payByOrderId(page, order.replace("thirdOrderNo:'T", "thirdOrderNo:'U"), false);
        // The second order differs only in its U-prefixed number; half a second lets it start its
        // first screen, which next() then builds.
        run(500);
        Activity select = next(page);
        // Following this screen must end on BankcardSelectActivity.
        assertEquals(BankcardSelectActivity.class, follow(select).getClass());
        // The tap is on the screen built by next(), and follow then runs the payment to its
        // receipt.
        select.findViewById(ResourceUtil.getId("R.id.bankpass_edit")).performClick();
        assertPaid(follow(select));
    }

    private void assertPaid(Activity end) {
        // Every paying flow must end on PaySuccessActivity, with additionData holding the masked
        // number and ending in 25.00; on failure the ticket is the message.
        assertEquals(PaySuccessActivity.class, end.getClass());
        String ticket = end.getIntent().getStringExtra("additionData");
        assertTrue(ticket, ticket.contains("622202******0123") && ticket.endsWith("25.00"));
    }

    private Activity pay(String device, String fee, String print) throws Exception {
        // Starts the job on the host page and follows it to where it rests.
        page.payByOrderId(order(device, fee, print));
        return follow(page);
    }

    private static String order(String device, String fee, String print) {
        // nanoTime keeps each thirdOrderNo distinct; fee feeds both fee fields and print sets
        // printType. Tests replace the fragments '0001',transMoney, mainAccount:'', payType:'0'
        // and thirdOrderNo:'T, so changing that text breaks those tests.
        return "{channelType:'0001',transMoney:'2500',merchantId:'898000000000001',thirdOrderNo:'T" + System.nanoTime()
                + "',mallId:'0001',appCode:'01',payType:'0',voucherType:'0',printType:'" + print + "',SERVICE_ID:'01',"
                + "SERVICE_NAME:'goods',merchantName:'Stand-in Merchant',userRealName:'Stand-in User',userId:'10001',"
                + "userPhone:'13800000001',IS_USER_PAY_FEE:'" + fee + "',DEBIT_OR_CREDIT_CARD:'" + fee + "',mainAccount:'',"
                + "deviceTypeList:[{deviceType:'" + device + "'}]}";
    }

    /**
     * Follows the screens the app starts from this one, as the user would: picks the read type when asked, types
     * the PIN on the keypad, hands each finished screen's result back; returns the screen where it rests.
     */
    private Activity follow(Activity first) throws Exception {
        ArrayDeque<Activity> stack = new ArrayDeque<>();
        Activity a = first;
        // Stops after six rounds in a row with no new screen and no return, 3 s of looper time;
        // any move resets the count.
        for (int idle = 0; idle < 6; ) {
            run(500);
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing and has a list counts as a chooser, so a dismissed
            // dialog is ignored.
            ListView choices = d == null || !d.isShowing() ? null : (ListView) d.findViewById(ResourceUtil.getId("R.id.listView"));
            if (choices != null) {
                // Picks row vector, 0 for swipe or 1 for insert, by its position.
                choices.performItemClick(null, vector, 0);
            }
            if (a instanceof SecretInputActivity) {
                // Types the PIN and confirms with '#'; if the keypad is still open in the next
                // round, it is typed again.
                type(a, "123456#");
            }
            // A started screen is entered, and the current one is kept on the stack to receive its
            // result.
            Activity next = next(a);
            if (next != null) {
                stack.push(a);
                a = next;
                idle = 0;
            } else if (a.isFinishing() && !stack.isEmpty()) {
                Activity parent = stack.pop();
                // receiveResult takes the intent that started the child, plus the child's result
                // code and data.
                shadowOf(parent).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                a = parent;
                idle = 0;
            } else {
                idle++;
            }
        }
        // Returns the last screen reached, which can be any activity; callers check its class.
        return a;
    }

    private static Activity next(Activity a) throws Exception {
        // The intent is consumed, so a second call returns the next one, or null.
        Intent next = shadowOf(a).getNextStartedActivity();
        // The class comes from the intent's component, and the intent is passed along for its
        // extras.
        return next == null ? null : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Presses the keypad's keys: digits by their label (the digits are shuffled), '<' delete, '#' confirm. */
    static void type(Activity keypad, String keys) {
        // Positions 10 and 11 are fixed for delete and confirm; a character with no match presses
        // nothing.
        GridView grid = keypad.findViewById(ResourceUtil.getId("R.id.inputkeys"));
        for (char c : keys.toCharArray()) {
            for (int p = 0; p < grid.getAdapter().getCount(); p++) {
                if (c == '<' ? p == 10 : c == '#' ? p == 11 : String.valueOf(c).equals(grid.getAdapter().getItem(p))) {
                    // Passes the child view at that position; the item click listener receives the
                    // position.
                    grid.performItemClick(grid.getChildAt(p), p, 0);
                    break;
                }
            }
        }
    }

    /**
     * Concatenates every TextView's text depth-first, hidden or not, each followed by '|'.
     */
    static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) {
            b.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }

    static void run(long millis) throws InterruptedException {
        // Same pacing as StartApp.run: 100 ms of looper time and 20 ms of real sleep per round.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
