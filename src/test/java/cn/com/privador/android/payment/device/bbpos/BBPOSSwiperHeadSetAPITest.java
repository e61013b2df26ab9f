package cn.com.privador.android.payment.device.bbpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.privador.android.payment.device.SwipeResultInterface;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.bbpos.cswiper.CSwiperController;

import org.json.JSONObject;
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
public class BBPOSSwiperHeadSetAPITest {

    @After
    public void clear() {
        ReaderCard.clear();
        ReaderCard.timeoutMs = 1500;
    }

    @Test
    public void swipeGivesTheKsnAndEncipheredTrackToTheListener() throws Exception {
        ReaderCard.set("6222021234567890123", "2512", null, null);
        DeviceUtils.hasDevice = true;
        final String[] result = new String[1];
        BBPOSSwiperHeadSetAPI api = new BBPOSSwiperHeadSetAPI(RuntimeEnvironment.getApplication());
        api.initSwiper(new SwipeResultInterface() {
            @Override
            public void onSwiperResult(String r) {
                result[0] = r;
            }
        });
        api.swipe();
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject o = new JSONObject(result[0]);
        assertEquals("9000", o.getString("state"));
        assertEquals(CSwiperController.KSN, o.getString("sn"));
        assertEquals(CardCrypto.hex(CardCrypto.encTrack2()), o.getString("mData"));
    }
}
