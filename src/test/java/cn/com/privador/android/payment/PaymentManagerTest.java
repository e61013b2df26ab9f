/*
 * Drives PaymentManager against the local stub server. setEnv picks the pay URL, setParams fills
 * the header that getPayMessageBuilder's messages start with, and sendRequest posts a message
 * whose reply reaches the listener through the main looper. In paused looper mode that callback
 * runs only while the test idles the looper, so the test polls.
 */
package cn.com.privador.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.http.RequestManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import stubserver.StubServer;

/** The library calls of PaymentManager: the pay URL from res/raw/config, the header parameters, a message sent and its reply. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PaymentManagerTest {

    @After
    public void stop() {
        // Runs after each test, even a failing one, so the server started in the test doesn't
        // outlive it.
        StubServer.stop();
    }

    @Test
    public void setParamsFillsTheHeaderAndSendRequestPostsToThePayUrl() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        PaymentManager manager = PaymentManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setEnv(1);
        // Env 1 and env 0 give different paths on the same host and port; env 0 is restored before
        // sending, so the request goes to /payment.
        assertEquals("http://127.0.0.1:18080/payment1", manager.getPayUrl());
        manager.setEnv(0);
        assertEquals("http://127.0.0.1:18080/payment", manager.getPayUrl());
        manager.setParams("00", "0005", "0012");
        String message = manager.getPayMessageBuilder().buildSearchCardlistMessage("SN1");
        // setParams' three values open the 16-character header, 00, 0005 and 0012 followed by six
        // zeros, and 0016 follows as the card-list message type.
        assertTrue(message, message.startsWith("0000050012000000" + "0016"));

        // The array lets the anonymous listener hand values back; slot 0 stays null until a
        // callback runs, and that ends the wait loop.
        final String[] reply = new String[2];
        manager.sendRequest(message, new RequestManager.RequestListener() {
            public void onRequest() {
            }

            public void onSuccess(String response, String url, int actionId) {
                reply[0] = response;
                reply[1] = url + " " + actionId;
            }

            public void onError(String errorMsg, String url, int actionId) {
                reply[0] = "error " + errorMsg;
            }
        }, 7);
        // Polls at most 100 times. Each round advances the looper 50 ms and sleeps 20 ms of real
        // time so the network thread can deliver, for about 2 s of real time in all.
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The reply keeps the request's header and carries type 0017.
        assertEquals("0000050012000000" + "0017", reply[0].substring(0, 20));
        // onSuccess hands back the URL and the action id 7 that was passed to sendRequest.
        assertEquals("http://127.0.0.1:18080/payment 7", reply[1]);
    }
}
