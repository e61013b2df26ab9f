/*
 * Drives the electronic cash read screen from start to finish under Robolectric, with the main
 * looper paused. setUp starts the stub server, pairs one simulated Bluetooth device and writes an
 * order into PayCommonInfo. The test then puts a card in ReaderCard and saves one earlier record
 * in the local database before it opens the screen. NFCActivityTest.run pumps the looper until the
 * screen finishes or starts another; the test then checks the success screen, the amount in its
 * extras and that no record is left. tearDown resets all the static state, so each test starts
 * from scratch.
 */
package cn.com.privador.android.payment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.ElectronicCashUtil;

import com.cylalix.qd.huiyintong.db.Crud;
import com.cylalix.qd.huiyintong.db.RecordItem;
import com.newland.me.ConnUtils;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderCard;
import stubserver.StubServer;

/**
 * Electronic cash (channel 0008) on the Newland reader: check-in, an earlier offline sale's record uploaded (0042),
 * the order's offline sale, its record uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ElectronicCashReadCardActivityTest {

    /**
     * The same address goes to the bonded device and to PayCommonInfo.bluetoothMac, so the two
     * always agree.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void setUp() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled first; its bonded set is then the single device with the MAC
        // above.
        adapter.enable();
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(MAC)));
        // Device type 1004, channel 0008, amount 1234 (cents); order also draws a new thirdOrderNo
        // on every call.
        NFCActivityTest.order("1004", "0008", "1234");
        PayCommonInfo.bluetoothMac = MAC;
    }

    @After
    public void tearDown() {
        StubServer.stop();
        // ReaderCard, the ElectronicCashUtil singleton and the ConnUtils device manager are static
        // and outlive the activity, so each one is reset here.
        ReaderCard.clear();
        ElectronicCashUtil.getInstance().clearDeviceConnectInfo();
        ConnUtils.getDeviceManager().destroy();
    }

    @Test
    public void offlineSaleIsStoredUploadedAndRemoved() throws Exception {
        ReaderCard.set(NFCActivityTest.PAN, "2512", "9F2608A1B2C3D4E5F607189F360200155F340101", null);
        // The record is saved before the screen opens. The final count of zero holds only if both
        // this record and the order's own sale are uploaded and then deleted.
        RecordItem earlier = new RecordItem();
        earlier.ORDER_ID = "T0";
        earlier.SN = "ME31001122334455";
        earlier.PN = "CSN001122334455";
        earlier.ACCOUNTNO = NFCActivityTest.PAN;
        earlier.TRANSMONEY = "315";
        earlier.CARDVALIDDATE = "251231";
        earlier.CARDSEQUENCENUMBER = "01";
        earlier.DOMAIN55 = "9F360200145F340101";
        new Crud(RuntimeEnvironment.getApplication()).saveAndUpdate(earlier);

        Activity a = Robolectric.buildActivity(ElectronicCashReadCardActivity.class).setup().get();
        NFCActivityTest.run(a);

        // The latest toast is the assertion message, so a failed check shows what the screen
        // reported.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShadowToast.getTextOfLatestToast(), PaySuccessActivity.class.getName(),
                next == null ? null : next.getComponent().getClassName());
        // The order's 1234 appears as 12.34 in additionData.
        assertTrue(next.getStringExtra("additionData"), next.getStringExtra("additionData").contains("12.34"));
        assertEquals(0, new Crud(a).getRecordItems().size());
    }
}
