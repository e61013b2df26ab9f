/*
 * Tests two page calls on WebViewHostActivity, using the stub server and a printer stub listening
 * on a local socket. start builds the host and runs the looper for 500 ms through
 * BankCardListActivityTest.run so its startup requests settle. openAppPage must refuse with sp 5;
 * with sp 95 it must open the life-service catalogue, whose grid, server icon and item click are
 * then followed. wifiPrint is checked three ways: the exact text the printer stub receives, a
 * stopped printer, and input that is not JSON.
 */
package cn.com.privador.android.payment.activity;

import static cn.com.privador.android.payment.activity.BankCardListActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.AccountUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.PrinterStub;
import stubserver.StubServer;

/** The page's openAppPage (life services from the server's catalogue) and wifiPrint (the receipt to the printer the settings name). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OpenAppPageAndWifiPrintTest {
    /**
     * One host per test, shared by the test method and the setup that built it.
     */
    private WebViewHostActivity host;

    @Before
    public void start() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        host = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
        run(500);
    }

    @After
    public void stop() {
        // Both stubs are stopped after every test, the printer stub even in the test that never
        // starts it.
        PrinterStub.stop();
        StubServer.stop();
    }

    @Test
    public void lifeServicesOpenForSp95AndAnEntryStartsItsApp() throws Exception {
        PayCommonInfo.setSp("5");
        host.openAppPage();
        assertEquals("暂无此功能", ShadowToast.getTextOfLatestToast());

        PayCommonInfo.setSp("95");
        host.openAppPage();
        // The intent that openAppPage queued is built by hand, because Robolectric does not launch
        // it.
        Intent page = shadowOf(host).getNextStartedActivity();
        LifeServiceActivity life = Robolectric.buildActivity(LifeServiceActivity.class, page).setup().get();
        GridView grid = (GridView) life.findViewById(R.id.gridview);
        // Up to 60 runs of 100 ms while the catalogue request is answered.
        for (int i = 0; i < 60 && grid.getAdapter() == null; i++) {
            run(100);
        }
        assertEquals(4, grid.getAdapter().getCount());
        View water = grid.getChildAt(1);
        ImageView icon = (ImageView) water.findViewById(R.id.icon);
        // The icon is fetched after the grid fills, so its bitmap width is polled for up to 40
        // runs of 50 ms.
        for (int i = 0; i < 40 && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() != 1; i++) {
            run(50);
        }
        assertEquals(1, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()); // the server's 1x1 icon, not the default

        // Clicking entry 1 starts LifeServiceActivity again, with that entry's app id, 112, in
        // APP_ID.
        grid.performItemClick(water, 1, 1);
        Intent entry = shadowOf(life).getNextStartedActivity();
        assertEquals(LifeServiceActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("112", entry.getStringExtra("APP_ID"));
    }

    @Test
    public void wifiPrintSendsTheReceiptToThePrinterOfTheSettings() throws Exception {
        PrinterStub.start(PrinterStub.DEFAULT_PORT);
        // The printer's address and port are read from AccountUtil settings, so both are set
        // before the print call.
        AccountUtil.getInstance().setWifiPrinterIp(host, "127.0.0.1");
        AccountUtil.getInstance().setWifiPrinterPort(host, PrinterStub.DEFAULT_PORT);
        host.wifiPrint(new JSONObject().put("printData", "订单 T1\r\n金额 12.00\r\n").toString());
        // Polls until the trailing control sequence has arrived, so the whole text is there before
        // it is compared.
        for (int i = 0; i < 40 && !PrinterStub.receivedText().contains("\u001DVBZ"); i++) {
            run(50);
        }
        // The printer gets printData unchanged, then three newlines, then the trailing sequence.
        assertEquals("订单 T1\r\n金额 12.00\r\n\n\n\n\u001DVBZ", PrinterStub.receivedText());

        PrinterStub.stop();
        // With the stub stopped the connection fails; the loop waits for the toast that reports
        // it.
        host.wifiPrint(new JSONObject().put("printData", "x").toString());
        for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast() == null; i++) {
            run(50);
        }
        assertEquals("打印机连接失败", ShadowToast.getTextOfLatestToast());
        // Text that is not JSON is refused at once: its toast is checked without running the
        // looper.
        host.wifiPrint("no json");
        assertEquals("打印数据格式错误", ShadowToast.getTextOfLatestToast());
    }
}
