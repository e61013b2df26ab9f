/*
 * Drives the bank card screens in Robolectric with a paused main looper, against StubServer and
 * the card held by ReaderCard. Setup starts the server, saves a device entry and sets the merchant
 * and channel in PayCommonInfo; teardown clears the card and stops the server. run() moves virtual
 * time forward while giving worker threads real time. open(), back() and pin() stand in for the
 * for-result hops between screens. bind() binds one card through the list screen, and the tests
 * build on that to query a balance, unbind, pay, and fail on a wrong PIN.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderCard;
import stubserver.StubServer;

/**
 * PAUSED mode runs main-looper tasks only when run() idles the looper, so each screen's posted
 * work happens at points the test chooses.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BankCardListActivityTest {

    @Before
    public void plugIn() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        DeviceUtils.hasDevice = true;
        DeviceUtils.saveDeviceInfo(RuntimeEnvironment.getApplication(), "0005", "audio", "0", "", "", true);
        // Called after saveDeviceInfo, so it reads the entry just saved.
        SystemUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
        PayCommonInfo.setMerchantId("898000000000001");
        PayCommonInfo.setChannelType("0001");
    }

    @After
    public void stop() {
        // The card is cleared and the server stopped, so the next test's @Before can start the
        // server on the same fixed port with no card left over.
        ReaderCard.clear();
        StubServer.stop();
    }

    /**
     * Each step idles the main looper for 50 ms of virtual time and then sleeps 10 ms of real
     * time, so threads talking to StubServer can finish and post back. For example, run(1500)
     * takes 30 steps: 1500 ms virtual and about 300 ms real.
     */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Looks the field up only on the object's exact runtime class, not its superclasses;
     * getDeclaredField throws NoSuchFieldException when it is absent.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Plays the screen the caller started for a result: returns it built. */
    static <T extends Activity> T open(Activity caller, Class<T> screen) throws InterruptedException {
        // Peeks without removing, so the intent stays queued and back() or pin() can later take it
        // and match the result to the request.
        Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the child's result back to the caller. */
    static void back(Activity caller, Activity child) {
        // Removes the oldest pending for-result intent of the caller, which must be the one the
        // child was opened with, and delivers the child's result code and intent against it.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Skips the real SecretInputActivity: it asserts that it was the screen requested, then
     * returns result code 1 with the PIN under "psw", as the caller reads it.
     */
    static void pin(Activity caller, String pin) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(SecretInputActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(caller).receiveResult(request, 1, new Intent().putExtra("psw", pin));
    }

    /** Binds the reader's card through the list screen's "+" (ReadCardActivity, PIN, 0012, 0016). */
    private BankCardListActivity bind() throws Exception {
        BankCardListActivity list = Robolectric.buildActivity(BankCardListActivity.class).setup().get();
        run(1500);
        // Before any card is bound, the list shows probe_layout; the unbind test checks that it
        // comes back.
        assertEquals(View.VISIBLE, list.findViewById(R.id.probe_layout).getVisibility());
        // No IC data is given, and the PIN matches the one pin() enters below.
        ReaderCard.set("6222021234567890123", "2512", null, "123456");
        ((View) field(list, "bindView")).performClick();
        ReadCardActivity read = open(list, ReadCardActivity.class);
        run(1500);
        pin(read, "123456");
        run(2000);
        // The read screen finishes by itself once the PIN and the server calls are done; back()
        // then gives its result to the list so the list refreshes.
        assertTrue(read.isFinishing());
        back(list, read);
        return list;
    }

    @Test
    public void bindShowBalanceAndUnbind() throws Exception {
        BankCardListActivity list = bind();
        ListView cards = (ListView) list.findViewById(R.id.listView);
        assertEquals(1, cards.getAdapter().getCount());
        View row = cards.getAdapter().getView(0, null, cards);
        assertEquals("Debit", ((TextView) row.findViewById(R.id.bankname_text)).getText().toString());

        // First pass: open the card's update screen and query its balance.
        cards.performItemClick(row, 0, 0);
        BankcardUpdateActivity update = open(list, BankcardUpdateActivity.class);
        update.findViewById(R.id.query_layout).performClick();
        update.findViewById(R.id.bankpass_edit).performClick();
        pin(update, "123456");
        update.findViewById(R.id.submit_button).performClick();
        run(1500);
        Intent balance = shadowOf(update).getNextStartedActivity();
        assertEquals(QueryBalanceSuccessActivity.class.getName(), balance.getComponent().getClassName());
        assertEquals("1000000", balance.getStringExtra("transMoney"));
        // The update screen is never handed back, so its for-result intent is dropped here.
        // Otherwise the next open(list, ...) would peek this stale intent, because peeking returns
        // the oldest one.
        shadowOf(list).getNextStartedActivityForResult();

        // Second pass on the same row: delete the card and confirm it in the dialog.
        cards.performItemClick(row, 0, 0);
        update = open(list, BankcardUpdateActivity.class);
        update.findViewById(R.id.delete_layout).performClick();
        update.findViewById(R.id.submit_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        run(1500);
        assertTrue(update.isFinishing());
        back(list, update);
        assertEquals(View.VISIBLE, list.findViewById(R.id.probe_layout).getVisibility());
    }

    @Test
    public void quickPayWithABoundCard() throws Exception {
        bind();
        // BankcardSelectActivity is built with no intent, so the whole order it pays has to be set
        // in PayCommonInfo first.
        PayCommonInfo.setOperaType(1);
        PayCommonInfo.setTransMoney("2500");
        // nanoTime gives each run a new order number.
        PayCommonInfo.setThirdOrderNo("T" + System.nanoTime());
        PayCommonInfo.setUserId("10001");
        PayCommonInfo.setUserPhone("13800000001");
        PayCommonInfo.setUserRealName("Stand-in User");
        PayCommonInfo.setMallId("0001");
        PayCommonInfo.setAppCode("01");
        PayCommonInfo.setOtherMoney("0");
        PayCommonInfo.setServiceId("01");
        PayCommonInfo.setServiceName("goods");
        PayCommonInfo.cardType = "00";
        BankcardSelectActivity select = Robolectric.buildActivity(BankcardSelectActivity.class).setup().get();
        run(1500);
        assertEquals(View.VISIBLE, select.findViewById(R.id.bankcard_gallery).getVisibility());
        select.findViewById(R.id.bankpass_edit).performClick();
        pin(select, "123456");
        run(2000);
        Intent done = shadowOf(select).getNextStartedActivity();
        assertEquals(PaySuccessActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(done.getStringExtra("additionData").endsWith("0525.00"));
    }

    @Test
    public void withNoBoundCardTheSelectScreenReadsANewOneAndAWrongPinFails() throws Exception {
        // Before bind() runs, no card is bound, so the select screen goes straight to
        // ReadCardActivity with bindBankcardPay set.
        BankcardSelectActivity select = Robolectric.buildActivity(BankcardSelectActivity.class).setup().get();
        run(1500);
        Intent read = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(ReadCardActivity.class.getName(), read.getComponent().getClassName());
        assertTrue(read.getBooleanExtra("bindBankcardPay", false));

        // The select screen's pending intent sits in its own queue, not the list's, so it does not
        // disturb open(list, ...).
        BankCardListActivity list = bind();
        ListView cards = (ListView) list.findViewById(R.id.listView);
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        BankcardUpdateActivity update = open(list, BankcardUpdateActivity.class);
        update.findViewById(R.id.query_layout).performClick();
        update.findViewById(R.id.bankpass_edit).performClick();
        // The PIN differs from the 123456 the card holds, so the query ends on PayFailActivity
        // with the failure reason shown.
        pin(update, "654321");
        update.findViewById(R.id.submit_button).performClick();
        run(1500);
        Intent fail = shadowOf(update).getNextStartedActivity();
        assertEquals(PayFailActivity.class.getName(), fail.getComponent().getClassName());
        assertEquals("0055：密码错误", fail.getStringExtra("failreason"));
    }
}
