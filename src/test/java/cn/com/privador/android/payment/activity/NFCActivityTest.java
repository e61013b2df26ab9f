/*
 * Tests the phone's NFC payment screens against the stub server. The NFC feature is enabled, a
 * device ID is set, and the card's IsoDep link comes from ShadowNfcCardIsoDep. order writes one
 * order into PayCommonInfo and is shared with the electronic cash test. tap opens a screen,
 * answers the PIN pad with the given PIN, dispatches the card, and runs the looper until the
 * screen ends or moves on. Each test first sets the card in ReaderCard and sets operaType to
 * choose payment or balance, then checks the started activity or the result left on the finished
 * screen.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.os.Looper;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderCard;
import standin.ShadowNfcCardIsoDep;
import stubserver.StubServer;

/** Phone NFC (device 0006): PIN, then a contactless card tapped on the phone, then the payment server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcCardIsoDep.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NFCActivityTest {

    /**
     * A 19-digit card number, also used by the electronic cash test and inside the expected track
     * 2 below.
     */
    static final String PAN = "6222021234567890123";

    @Before
    public void setUp() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        order("0006", "0001", "1234");
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("861234567890123");
        // The device ID and the NFC feature are set before any screen is built in the tests.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() {
        StubServer.stop();
        ReaderCard.clear();
    }

    /** The order as the page's payByOrderId sets it. */
    static void order(String deviceType, String channelType, String money) {
        // Every field is static, so each call replaces the whole previous order.
        PayCommonInfo.deviceType = deviceType;
        PayCommonInfo.channelType = channelType;
        PayCommonInfo.merchantId = "898000000000001";
        PayCommonInfo.mallId = "M1";
        PayCommonInfo.appCode = "107";
        PayCommonInfo.serviceId = "S1";
        PayCommonInfo.serviceName = "Stand-in Service";
        PayCommonInfo.userId = "10001";
        PayCommonInfo.userPhone = "13800000001";
        PayCommonInfo.userRealName = "Zhang San";
        PayCommonInfo.cardType = "00";
        PayCommonInfo.otherMoney = "0";
        // System.nanoTime gives each call its own third-party order number, so repeated orders in
        // one run never share one.
        PayCommonInfo.thirdOrderNo = "T" + System.nanoTime();
        PayCommonInfo.transMoney = money;
        AppConfig.mTransMoney = money;
    }

    /** Opens the screen, types the PIN on the PIN pad, taps the card; the screen it ends in, or null. */
    static ActivityController<? extends Activity> tap(Class<? extends Activity> screen, Intent start, String pin)
            throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, start).setup();
        // A null PIN skips the pad, for screens that read the card without one, such as
        // NFCGetCardNoActivity.
        if (pin != null) {
            // The screen asks for the PIN first by starting SecretInputActivity; this checks that
            // request.
            Intent pad = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(SecretInputActivity.class.getName(), pad.getComponent().getClassName());
            // The pad's answer comes back as result code 1 with the PIN in the psw extra, as if
            // the user had typed it.
            shadowOf(c.get()).receiveResult(pad, 1, new Intent().putExtra("psw", pin));
        }
        // The card is dispatched only after the PIN result, so the screen already has the PIN when
        // it reads the card.
        ShadowNfcCardIsoDep.dispatch(c);
        run(c.get());
        return c;
    }

    /** Runs the main looper until the screen ends or starts another (or 8 s pass). */
    static void run(Activity a) throws InterruptedException {
        // At most 80 rounds of 100 ms looper time plus 100 ms sleep give the 8 s limit. peek
        // leaves the started intent in the queue for the caller to take.
        for (int t = 0; t < 80 && !a.isFinishing() && shadowOf(a).peekNextStartedActivity() == null; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void payDebitsTheCardAndShowsTheTicket() throws Exception {
        ReaderCard.set(PAN, "2512", "9F36020015", "123456");
        // operaType 1 is a payment; balanceOfTheTappedCard uses 0 for a balance query.
        PayCommonInfo.operaType = 1;

        Activity a = tap(NFCActivity.class, null, "123456").get();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShadowToast.getTextOfLatestToast(), PaySuccessActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
        // The 1234 set in setUp appears as 12.34 on the ticket.
        assertTrue(next.getStringExtra("additionData"), next.getStringExtra("additionData").contains("12.34"));
    }

    @Test
    public void aCardDetectedAgainDuringThePaymentIsPaidOnce() throws Exception {
        ReaderCard.set(PAN, "2512", "9F36020015", "123456");
        PayCommonInfo.operaType = 1;

        ActivityController<? extends Activity> c = Robolectric.buildActivity(NFCActivity.class).setup();
        Intent pad = shadowOf(c.get()).getNextStartedActivity();
        shadowOf(c.get()).receiveResult(pad, 1, new Intent().putExtra("psw", "123456"));
        ShadowNfcCardIsoDep.dispatch(c);
        // The card is dispatched twice before the looper runs; the success screen must still start
        // exactly once.
        ShadowNfcCardIsoDep.dispatch(c);
        // A fixed 3 s instead of run, because run stops at the first started activity and a second
        // one could come after it.
        for (int t = 0; t < 30; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        assertEquals(PaySuccessActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // No second started intent means the repeated detection did not lead to a second payment.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void balanceOfTheTappedCard() throws Exception {
        ReaderCard.set(PAN, "2512", "9F36020015", "123456");
        PayCommonInfo.operaType = 0;

        Activity a = tap(NFCActivity.class, null, "123456").get();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(QueryBalanceSuccessActivity.class.getName(), next.getComponent().getClassName());
        // The balance in transMoney is the stub server's value for this card.
        assertEquals("1000000", next.getStringExtra("transMoney"));
    }

    @Test
    public void cardWithoutThePbocApplicationFailsTheRead() throws Exception {
        // A null in the third place gives a card without the data the PBOC read looks for.
        ReaderCard.set(PAN, "2512", null, "123456");
        PayCommonInfo.operaType = 1;

        Activity a = tap(NFCActivity.class, null, "123456").get();

        assertTrue(a.isFinishing());
        assertEquals(10001, shadowOf(a).getResultCode());
        assertEquals("读卡失败，请重试!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardNumberAndTrack2GoBackToThePage() throws Exception {
        ReaderCard.set(PAN, "2512", "9F36020015", null);

        Activity a = tap(NFCGetCardNoActivity.class, null, null).get();

        assertEquals(100, shadowOf(a).getResultCode());
        // The result is the PAN, '|', then track 2: the PAN, the separator D, expiry 2512, then
        // the remaining digits exactly as written here.
        assertEquals(PAN + "|" + PAN + "D25122010000000000F", shadowOf(a).getResultIntent().getStringExtra("cardno"));
    }
}
