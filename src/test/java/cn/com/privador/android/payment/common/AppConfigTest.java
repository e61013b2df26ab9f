package cn.com.privador.android.payment.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.com.privador.android.payment.common.domain.PayCommonInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppConfigTest {

    @Test
    public void payCommonInfoComesBackAfterTheProcessIsRecreated() {
        PayCommonInfo.setMerchantId("M001");
        PayCommonInfo.setCertType("01");
        PayCommonInfo.setIsUserPayFee("1");
        PayCommonInfo.setOperaType(1);
        PayCommonInfo.setIsSoftKeyboard(true);
        PayCommonInfo.setDeviceTypeList(new ArrayList<String>(Arrays.asList("1004", "1007")));
        Bundle state = new Bundle();
        AppConfig.saveInstanceState(state);

        PayCommonInfo.setMerchantId("");
        PayCommonInfo.setCertType("");
        PayCommonInfo.setIsUserPayFee("0");
        PayCommonInfo.setOperaType(0);
        PayCommonInfo.setIsSoftKeyboard(false);
        PayCommonInfo.setDeviceTypeList(new ArrayList<String>());
        AppConfig.restoreInstanceState(state);

        assertEquals("M001", PayCommonInfo.merchantId);
        assertEquals("01", PayCommonInfo.certType);
        assertTrue(PayCommonInfo.isUserPayFee());
        assertEquals(1, PayCommonInfo.operaType);
        assertTrue(PayCommonInfo.isSoftKeyboard);
        assertEquals(Arrays.asList("1004", "1007"), PayCommonInfo.deviceTypeList);
    }
}
