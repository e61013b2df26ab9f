package com.cylalix.qd.huiyintong.newland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.ReaderCard;

/** Contactless electronic cash on the Newland reader: an approved sale is kept as a record. */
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
        ConnUtils.getDeviceManager().init(app, "com.newland.me.ME3xDriver", new BlueToothV100ConnParams(MAC), null);
        ConnUtils.getDeviceManager().connect();
    }

    @After
    public void disconnect() {
        ConnUtils.getDeviceManager().destroy();
        ReaderCard.clear();
    }

    @Test
    public void approvedSaleIsStoredAndDeleted() {
        ReaderCard.set("6222021234567890123", "2512", "9F2608A1B2C3D4E5F607189F360200155F340101", null);
        WayBillInfo waybill = new WayBillInfo("u1", "holder", "m1", "op", "13800000000", "ord1");

        EmvTransInfo rslt = new Qpboc(app, waybill).startQPBOC(new BigDecimal("12.34"));

        assertEquals(0, rslt.getExecuteRslt().intValue());
        Crud crud = new Crud(app);
        List<RecordItem> items = crud.getRecordItems();
        assertEquals(1, items.size());
        RecordItem item = items.get(0);
        assertEquals("6222021234567890123", item.ACCOUNTNO);
        assertEquals("1234", item.TRANSMONEY);
        assertEquals("ord1", item.ORDER_ID);
        assertEquals("ME31001122334455", item.SN);
        assertTrue(item.DOMAIN55, item.DOMAIN55.startsWith("9F2608A1B2C3D4E5F60718"));
        assertTrue(crud.deleteOptions(item));
        assertEquals(0, crud.getRecordItems().size());
    }

    @Test
    public void noCardEndsWithTransactionError() {
        EmvTransInfo rslt = new Qpboc(app, new WayBillInfo()).startQPBOC(new BigDecimal("1.00"));

        assertEquals(4, rslt.getExecuteRslt().intValue());
        assertEquals(0, new Crud(app).getRecordItems().size());
    }
}
