/*
 * Tests the life-service catalogue screen against the stub server; before each test the sdp data
 * URL is pointed at the local port. open builds the screen and pumps the main looper until the
 * grid has an adapter or a toast appears, for at most 100 rounds of 50 ms. The first test reads
 * the four catalogue entries, then stops the server and expects the same four again. The second
 * test uses a city code with no services and expects no adapter and a no-data toast.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;

import com.cylalix.qd.upay.business.BusinessItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LifeServiceActivityTest {

	/**
	 * cityCode is static, so its value is kept here and restored after each test.
	 */
	private final String city = AppConfig.cityCode;

	@Before
	public void startServer() throws Exception {
		StubServer.start(StubServer.DEFAULT_PORT);
		AppConfig.sdpDataUrl = "http://127.0.0.1:18080/sdp/";
	}

	@After
	public void stopServer() {
		StubServer.stop();
		AppConfig.sdpDataUrl = "";
		AppConfig.cityCode = city;
	}

	@Test
	public void showsTheCityCatalogueAndItsCachedCopyWhenTheServerIsGone() throws Exception {
		GridView grid = open();
		assertEquals(4, grid.getAdapter().getCount());
		// getView with a null convertView inflates a new item, so the label is read through the
		// adapter and not from laid-out children.
		TextView name = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.text);
		assertEquals("手机充值", name.getText().toString());
		assertEquals("城市一卡通", ((BusinessItem) grid.getAdapter().getItem(3)).getName());

		// With the server down, the second open can only be filled from what the first open
		// stored.
		StubServer.stop();
		assertEquals(4, open().getAdapter().getCount());
	}

	@Test
	public void saysThereIsNoDataForACityWithoutServices() throws Exception {
		AppConfig.cityCode = "999999";
		assertNull(open().getAdapter());
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the screen and lets the catalogue's requests come back. */
	private static GridView open() throws InterruptedException {
		LifeServiceActivity activity = Robolectric.buildActivity(LifeServiceActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// The loop stops at an adapter or a toast, whichever comes first, so both the filled case
		// and the empty case return without waiting the full 5 s.
		for (int i = 0; i < 100 && grid.getAdapter() == null && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return grid;
	}
}
