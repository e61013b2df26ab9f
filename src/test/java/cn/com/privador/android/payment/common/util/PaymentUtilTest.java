/*
 * Runs card payments end to end under Robolectric with a paused main looper. Each test starts
 * StubServer, builds a BaseActivity, sets the card through ReaderCard, and fills PayCommonInfo
 * from an encrypted track-2 swipe plus the merchant and user fields the messages carry. send posts
 * through a PaymentUtil call with a listener that only records the raw reply, pumps the main
 * looper until the reply arrives, and parses it with MessageRequestUtil. Balances are compared
 * before and after a pay and a void.
 */
package cn.com.privador.android.payment.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.http.LoadControler;
import com.android.http.RequestManager;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.com.privador.android.payment.activity.BaseActivity;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import standin.CardCrypto;
import standin.ReaderCard;
import stubserver.StubServer;

/** Pay, balance and void through PaymentUtil and the payment messages, over HTTP to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PaymentUtilTest {

    /**
     * Used as the context for every PaymentUtil and SystemUtil call in the test.
     */
    private BaseActivity activity;

    @Before
    public void swipeACard() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The last argument is the PIN the balance calls pass back. A different PIN such as 654321
        // is refused.
        ReaderCard.set("6222021234567890123", "2512", null, "123456");
        JSONObject swiped = new JSONObject().put("sn", "A0000001").put("type", "00")
                .put("mData", CardCrypto.hex(CardCrypto.encTrack2()));
        DeviceUtils.buildPayCommonInfoFromDevice(activity, "0001", "0123456789ABCDEF", swiped);
        PayCommonInfo.setChannelType("0001");
        PayCommonInfo.setMerchantId("898000000000001");
        PayCommonInfo.setUserId("10001");
        PayCommonInfo.setUserPhone("13800000001");
        PayCommonInfo.setUserRealName("Stand-in User");
        PayCommonInfo.setMallId("0001");
        PayCommonInfo.setAppCode("01");
        PayCommonInfo.cardType = "00";
        PayCommonInfo.setOtherMoney("0");
        PayCommonInfo.setServiceId("01");
        PayCommonInfo.setServiceName("goods");
    }

    @After
    public void stop() {
        ReaderCard.clear();
        StubServer.stop();
    }

    @Test
    public void payLowersTheBalanceAndVoidRestoresIt() throws Exception {
        // The opening balance is 1000000; paying 2500 leaves 1000000 - 2500 = 997500, and the void
        // brings it back to 1000000.
        assertEquals("1000000", balance("123456").get("transMoney"));

        PayCommonInfo.setTransMoney("2500");
        // nanoTime makes the order number differ on each run against the server.
        PayCommonInfo.setThirdOrderNo("T" + System.nanoTime());
        Map<String, Object> paid = send(l -> PaymentUtil.getInstance().swipePay(activity, "123456", l));
        assertEquals("0000", paid.get("respCode"));
        assertNotNull(paid.get("orderNo"));
        assertEquals("997500", balance("123456").get("transMoney"));

        Map<String, Object> voided = send(l -> PaymentUtil.getInstance().recordDiscard(activity, l));
        assertEquals("0000", voided.get("respCode"));
        // recordDiscard gets no order number, yet it voids the same order, so it works from the
        // state the pay left behind.
        assertEquals(paid.get("orderNo"), voided.get("orderNo"));
        assertEquals("1000000", balance("123456").get("transMoney"));
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        assertEquals("0055", balance("654321").get("respCode"));
    }

    @Test
    public void aReceiptThatCannotBeFoundIsAskedForAgainWithoutHoldingTheScreen() throws Exception {
        // An order number the server cannot find, so the record lookup fails while the payment is
        // still reported as successful.
        SystemUtil.paySuccess(activity, "20000101999999", 1, true);
        long longest = 0;
        // Up to 400 steps of 50 ms (20 s of looper time). The wall time of each step is measured,
        // so a step that blocks the main thread shows up in longest.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            longest = Math.max(longest, System.currentTimeMillis() - start);
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("交易成功，查询交易记录失败"));
        assertTrue("the screen was held " + longest + " ms", longest < 1000);
    }

    private Map<String, Object> balance(String pin) throws Exception {
        return send(l -> PaymentUtil.getInstance().swipeQueryBalance(activity, pin, l));
    }

    private interface Call {
        LoadControler post(RequestManager.RequestListener listener);
    }

    /** Posts through the app's call and runs the main looper until the reply comes, parsed by the app. */
    private Map<String, Object> send(Call call) throws Exception {
        // A one-element array lets the anonymous listener hand the reply back to this method.
        final String[] reply = new String[1];
        assertNotNull(call.post(new RequestManager.RequestListener() {
            public void onRequest() {
            }

            public void onSuccess(String response, String url, int actionId) {
                reply[0] = response;
            }

            public void onError(String errorMsg, String url, int actionId) {
                // Stores the error text as the reply so the loop stops and the assertion below
                // shows what went wrong.
                reply[0] = "error: " + errorMsg;
            }
        }));
        // Up to 200 steps of 50 ms, about 10 s of looper time, until either callback has stored a
        // reply.
        for (int i = 0; i < 200 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(reply[0]);
        assertNotNull(reply[0], message);
        return message;
    }
}
