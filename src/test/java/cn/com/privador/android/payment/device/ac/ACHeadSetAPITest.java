/*
 * Exercises ACHeadSetAPI with ReaderCard controlling what the reader sees. A swipe with no card
 * must still call back once, with null, and a plugged headset lets getACSN read the serial number.
 * Both tests set DeviceUtils.hasDevice first. clear empties ReaderCard and restores its 1500 ms
 * timeout so later tests are unaffected.
 */
package cn.com.privador.android.payment.device.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.com.privador.android.payment.device.SwipeResultInterface;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CardCrypto;
import standin.ReaderCard;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ACHeadSetAPITest {

    /**
     * The callback writes its result here, and called separates a callback with null from no
     * callback at all.
     */
    private final String[] result = new String[1];
    private boolean called;

    @After
    public void clear() {
        ReaderCard.clear();
        ReaderCard.timeoutMs = 1500;
    }

    private void swipe() {
        DeviceUtils.hasDevice = true;
        new ACHeadSetAPI(RuntimeEnvironment.getApplication()).swipeAC(new SwipeResultInterface() {
            @Override
            public void onSwiperResult(String r) {
                called = true;
                result[0] = r;
            }
        });
        // Runs the work posted to the main looper so the swipe result is delivered before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noCardEndsWithANullResult() {
        // A 100 ms timeout makes the no-card swipe give up quickly.
        ReaderCard.timeoutMs = 100;
        swipe();
        assertTrue(called);
        assertEquals(null, result[0]);
    }

    @Test
    public void serialNumberIsReadFromAPluggedSwiper() throws Exception {
        Intent plugged = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1);
        // A sticky broadcast stays available after sending, so code that queries the headset state
        // later sees it plugged with a microphone.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(plugged);
        DeviceUtils.hasDevice = true;
        // The serial number comes back as the hex of its ASCII bytes.
        assertEquals(CardCrypto.hex("AC15000002".getBytes()), new ACHeadSetAPI(RuntimeEnvironment.getApplication()).getACSN());
    }
}
