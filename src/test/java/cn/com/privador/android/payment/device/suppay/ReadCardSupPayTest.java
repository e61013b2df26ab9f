/*
 * Checks that a SupPay headset read with no card present ends as a JSON answer instead of an
 * exception: state 8004 and no mData.
 */
package cn.com.privador.android.payment.device.suppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ReaderCard;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReadCardSupPayTest {

    @After
    public void clear() {
        ReaderCard.clear();
        // timeoutMs is static and shared across test classes, so it goes back to 1500 after each
        // test.
        ReaderCard.timeoutMs = 1500;
    }

    @Test
    public void noCardIsReportedAsTheHeadsetsTimeout() throws Exception {
        // No card is set, so the read waits the full timeout; 100 ms keeps the test short.
        ReaderCard.timeoutMs = 100;
        ReadCardSupPay supPay = new ReadCardSupPay(RuntimeEnvironment.getApplication());
        supPay.init();
        JSONObject o = supPay.ReadCardCipher("0102030405060708", "100", "20151215120000");
        assertEquals("8004", o.getString("state"));
        assertTrue(!o.has("mData"));
    }
}
