package cn.com.privador.android.payment.device.fenvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.privador.android.payment.device.SwipeResultInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ReaderCard;

/** The Newland audio swiper (device 0005): a swipe gives the encrypted tracks, no card gives null. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FenvetixManagerTest {

    private final String[] result = new String[1];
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
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @After
    public void clear() {
        ReaderCard.clear();
    }

    @Test
    public void swipeGivesTrackDataEncryptedUnderTheReaderKey() throws Exception {
        ReaderCard.set("6222021234567890123", "2512", null, null);

        swipe();

        JSONObject json = new JSONObject(result[0]);
        assertEquals("9000", json.getString("state"));
        assertEquals("00", json.getString("type"));
        assertEquals("FFFF0005000000E00001", json.getString("sn"));
        byte[] k = hex(ReaderCard.MASTER_KEY + ReaderCard.MASTER_KEY.substring(0, 16));
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        String tracks = toHex(c.doFinal(hex(json.getString("mData"))));
        assertTrue(tracks, tracks.startsWith("6222021234567890123D25122010000000000F"));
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

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
