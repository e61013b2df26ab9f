/*
 * Checks that FenvetixManager.swipe reports a null result when no card is presented before
 * ReaderCard's timeout. The callback can come from another thread, so swipe waits on a latch and
 * fails if it is not counted down within five seconds. The timeout is cut to 200 ms for the test
 * and put back to 1500 ms in finally even if the swipe fails. ReaderCard is cleared after each
 * test.
 */
package cn.com.privador.android.payment.device.fenvetix;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.privador.android.payment.device.SwipeResultInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ReaderCard;

/** The Newland audio swiper (device 0005): no card gives null. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FenvetixManagerTest {

    private final String[] result = new String[1];
    /**
     * Counted down by the callback; a second callback would have no further effect.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    private void swipe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new FenvetixManager(app).swipe(new SwipeResultInterface() {
            @Override
            public void onSwiperResult(String json) {
                result[0] = json;
                done.countDown();
            }
        });
        // The 5-second bound sits well above the 200 ms reader timeout the test sets.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @After
    public void clear() {
        ReaderCard.clear();
    }

    @Test
    public void noCardTimesOut() throws Exception {
        ReaderCard.timeoutMs = 200;
        try {
            swipe();
        } finally {
            ReaderCard.timeoutMs = 1500;
        }
        assertNull(result[0]);
    }
}
