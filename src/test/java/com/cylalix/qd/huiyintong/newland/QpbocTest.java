/*
 * Runs a contactless electronic-cash sale through Qpboc with no card present on the Newland
 * reader. The test checks that the sale ends with the error result and that no record is stored.
 * The connection comes from the ConnUtils device manager, which the test builds up and destroys
 * around each test.
 */
package com.cylalix.qd.huiyintong.newland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.cylalix.qd.huiyintong.db.Crud;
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
        // The same driver class and MAC setup the Newland controller test uses. The MAC must be in
        // the bonded set made just above.
        ConnUtils.getDeviceManager().init(app, "com.newland.me.ME3xDriver", new BlueToothV100ConnParams(MAC), null);
        ConnUtils.getDeviceManager().connect();
    }

    @After
    public void disconnect() {
        // Destroying the shared device manager lets the next test run init and connect again from
        // scratch.
        ConnUtils.getDeviceManager().destroy();
        ReaderCard.clear();
    }

    @Test
    public void noCardEndsWithTransactionError() {
        // ReaderCard holds no card here, and the WayBillInfo is empty.
        EmvTransInfo rslt = new Qpboc(app, new WayBillInfo()).startQPBOC(new BigDecimal("1.00"));

        // The test pins 4 as the execute result for this no-card outcome.
        assertEquals(4, rslt.getExecuteRslt().intValue());
        // No record item may be written for a sale that failed.
        assertEquals(0, new Crud(app).getRecordItems().size());
    }
}
