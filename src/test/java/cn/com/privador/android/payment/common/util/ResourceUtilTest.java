package cn.com.privador.android.payment.common.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.com.privador.android.payment.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceUtilTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ResourceUtil.init(context);
    }

    @Test
    public void prefixedAndBareNamesFindTheSameResource() {
        assertEquals(R.layout.account_login, ResourceUtil.getLayoutId("R.layout.account_login"));
        assertEquals(R.layout.account_login, ResourceUtil.getLayoutId("account_login"));
        assertEquals(R.string.network_error, ResourceUtil.getStringId("network_error"));
        assertEquals(context.getString(R.string.network_error),
                ResourceUtil.getStringById(context, "R.string.network_error"));
    }

    @Test
    public void unknownNameGivesZeroAndEmptyText() {
        assertEquals(0, ResourceUtil.getId("R.id.no_such_view"));
        assertEquals(0, ResourceUtil.getDrawableId("no_such_icon"));
        assertEquals("", ResourceUtil.getStringById(context, "R.string.no_such_text"));
    }
}
