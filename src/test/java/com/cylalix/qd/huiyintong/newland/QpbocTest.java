/*
 * Runs Qpboc's contactless sale on the Newland reader through ConnUtils' device manager. Each test
 * connects it to a bonded Bluetooth MAC, and afterwards it is destroyed and the card cleared. The
 * tests check the result code with no card and with no connection. With an IC card, the sale is
 * stored with the waybill's user ID and name, read back through Crud.
 */
package com.cylalix.qd.huiyintong.newland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.cylalix.qd.huiyintong.db.Crud;
import com.cylalix.qd.huiyintong.db.RecordItem;
import com.cylalix.qd.huiyintong.db.WayBillInfo;
import com.newland.me.ConnUtils;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.ReaderCard;

/** Contactless electronic cash on the Newland reader: with no card the sale ends in error and nothing is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QpbocTest {

    private static final String MAC = "00:11:22:33:44:55";

    private Application app;

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(MAC)));
        // The driver class name selects the reader driver; the MAC must be bonded first for
        // connect to find the device.
        ConnUtils.getDeviceManager().init(app, "com.newland.me.ME3xDriver", new BlueToothV100ConnParams(MAC), null);
        ConnUtils.getDeviceManager().connect();
    }

    @After
    public void disconnect() {
        ConnUtils.getDeviceManager().destroy();
        ReaderCard.clear();
    }

    @Test
    public void noCardEndsWithTransactionError() {
        // No card is set, so the sale ends with result code 4, and Crud must hold no record
        // afterwards.
        EmvTransInfo rslt = new Qpboc(app, new WayBillInfo()).startQPBOC(new BigDecimal("1.00"));

        assertEquals(4, rslt.getExecuteRslt().intValue());
        assertEquals(0, new Crud(app).getRecordItems().size());
    }

    @Test
    public void aSaleIsKeptUnderTheUsersName() {
        ReaderCard.set("6222021234567890123", "2512", "9F2608A1B2C3D4E5F607189F360200155F340101", null);
        WayBillInfo waybill = new WayBillInfo("10001", "Stand-in User", "898000000000001", "", "13800000001", "T1");

        new Qpboc(app, waybill).startQPBOC(new BigDecimal("1.00"));

        // The first record is the sale just made; it is read into record and removed before the
        // checks, which then run on that copy.
        RecordItem record = new Crud(app).getRecordItems().get(0);
        new Crud(app).deleteOptions(record); // the records outlive the test
        assertEquals("10001", record.USER_ID);
        assertEquals("Stand-in User", record.USER_NAME);
    }

    @Test
    public void noConnectedReaderEndsWithTransactionError() {
        // Destroying before the sale leaves no connected reader; the @After method destroys it
        // once more.
        ConnUtils.getDeviceManager().destroy();

        EmvTransInfo rslt = new Qpboc(app, new WayBillInfo()).startQPBOC(new BigDecimal("1.00"));

        assertEquals(4, rslt.getExecuteRslt().intValue());
    }
}
