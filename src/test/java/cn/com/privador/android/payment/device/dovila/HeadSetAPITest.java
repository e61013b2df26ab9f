package cn.com.privador.android.payment.device.dovila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.cylalix.dovila.sdk.DovilaApi;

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
public class HeadSetAPITest {

    @After
    public void clear() {
        ReaderCard.clear();
        ReaderCard.timeoutMs = 1500;
    }

    @Test
    public void initReadsTheSerialAndASwipeReturnsTheCardData() throws Exception {
        ReaderCard.set("6222021234567890123", "2512", null, null);
        DeviceUtils.hasDevice = true;
        ResourceUtil.init(RuntimeEnvironment.getApplication());
        HeadSetAPI api = new HeadSetAPI();
        api.init(RuntimeEnvironment.getApplication());
        final JSONObject[] sn = new JSONObject[1];
        api.getSn(new GetSnAndPnListener() {
            @Override
            public void onGetSnAndPnResult(JSONObject o) {
                sn[0] = o;
            }
        });
        assertEquals("9000", sn[0].getString("state"));
        assertEquals(DovilaApi.SERIAL, sn[0].getString("sn").toUpperCase());
        assertTrue(HeadSetAPI.SE2);

        String reply = api.sendApdu("F0D0000110" + "0102030405060708").toUpperCase();
        assertTrue(reply.endsWith("9000"));
        assertTrue(reply.contains(CardCrypto.hex(CardCrypto.encTrack2())));
        assertTrue(reply.contains("C2080102030405060708"));
    }
}
