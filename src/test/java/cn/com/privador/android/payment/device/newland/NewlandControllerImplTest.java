/*
 * Runs the Newland reader through NewlandDeviceManager and the singleton NewlandControllerImpl
 * against ReaderCard, over a Bluetooth connection that Robolectric's shadow adapter provides. Each
 * test starts connected and signed in, with working keys the test encrypts under
 * ReaderCard.MASTER_KEY. It ends by destroying the controller and clearing the card, because every
 * test shares the same controller instance. Card reads hand their result to listener callbacks
 * that store it in a field. The checks then decrypt tracks with SecurityUtil and PIN blocks with
 * the controller's own decipherPIN, reached by reflection.
 */
package cn.com.privador.android.payment.device.newland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import cn.com.privador.android.payment.Configs;
import cn.com.privador.android.payment.device.newland.controller.NewlandController;
import cn.com.privador.android.payment.device.utils.SecurityUtil;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import standin.ReaderCard;

/**
 * Card reading on the Newland Bluetooth reader (1004/1006) as ReadCardActivity drives it: sign-in loads the
 * working keys, then a swipe or an IC card gives the card data and the PIN block.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewlandControllerImplTest {

    private static final String MAC = "00:11:22:33:44:55";
    private static final String PAN = "6222021234567890123";
    /**
     * PIK and TDK are 32 hex digits, double-length keys; MAK is 16 hex digits, a single-length
     * key.
     */
    private static final String PIK = "1111222233334444AAAABBBBCCCCDDDD";
    private static final String TDK = "5555666677778888EEEEFFFF00001111";
    private static final String MAK = "0123012301230123";
    private static final String IC_DATA = "9F2608A1B2C3D4E5F6071882027C009F360200155F340101";

    /**
     * getInstance gives every test the same controller, so init in connectAndSignIn and destroy in
     * disconnect bracket each one.
     */
    private final NewlandController controller = NewlandControllerImpl.getInstance();
    private JSONObject result;

    @Before
    public void connectAndSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The reader's MAC must be among the bonded devices for the Bluetooth connection to find
        // it.
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(MAC)));
        controller.init(app, "com.newland.me.ME3xDriver", new BlueToothV100ConnParams(MAC), null);
        NewlandDeviceManager.connectDevice(controller, null);
        // Sign-in must succeed here, or every test fails before its own steps;
        // wrongCheckValueFailsSignIn signs in a second time on top of this.
        assertTrue(NewlandDeviceManager.signIn(controller, enc(PIK), enc(TDK), enc(MAK), kcv(PIK), kcv(TDK), kcv(MAK)));
    }

    @After
    public void disconnect() {
        controller.destroy();
        ReaderCard.clear();
    }

    /** As ReadCardActivity.newlandReadCard: both card paths end in a result JSON. */
    private void readCard() throws Exception {
        // The assertions read result as soon as readCard returns, so the matching callback is
        // expected to have run by then; amount 12.34, wait 60 seconds.
        NewlandDeviceManager.getCardCipher(controller, "12.34", 60 * 1000L, new SimpleTransferListener(controller) {
            @Override
            public void onRequestOnline(EmvTransController c, EmvTransInfo info) throws Exception {
                // IC path: the data gathered at the online request becomes the result.
                result = NewlandDeviceManager.getICDataInfo(controller, info);
            }

            @Override
            public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
                // Swipe path: the swiped track and amount become the result.
                result = NewlandDeviceManager.getSwipCardInfo(controller, swipRslt, amt);
            }
        });
    }

    @Test
    public void swipeGivesTrackUnderTheTrackKeyAndThePinBlock() throws Exception {
        ReaderCard.set(PAN, "2512", null, "123456");

        readCard();

        assertEquals("9000", result.getString("state"));
        assertEquals("00", result.getString("type"));
        assertEquals("ME31001122334455", result.getString("sn"));
        String mData = result.getString("mData");
        // 0x18 is 24 bytes, so indices 4 to 52 hold the encrypted track; mode 1 decrypts it under
        // TDK, and the last 16 hex digits are the PIN block.
        assertEquals("0218", mData.substring(0, 4));
        assertEquals("6222021234567890123D25122010000000000FFFFFFFFFFF",
                SecurityUtil.desecb(TDK, mData.substring(4, 52), 1));
        assertEquals("123456", decipherPin(mData.substring(mData.length() - 16)));
    }

    @Test
    public void icCardGivesField55AndThePinBlock() throws Exception {
        ReaderCard.set(PAN, "2512", IC_DATA, "123456");

        readCard();

        assertEquals("9000", result.getString("state"));
        assertEquals("01", result.getString("type"));
        String mData = result.getString("mData");
        // Tag 5A with length 0x0A, ten bytes: the 19 PAN digits padded with one F, followed
        // directly by the start of IC_DATA.
        assertTrue(mData, mData.startsWith("5A0A6222021234567890123F9F2608A1B2C3D4E5F60718"));
        // Tag 57 with length 0x13, 19 bytes: 38 digits made of the PAN, D, 2512 and the remaining
        // data padded with one F.
        assertTrue(mData, mData.contains("57136222021234567890123D25122010000000000F"));
        assertTrue(mData, mData.contains("5F340101"));
        assertEquals("123456", decipherPin(mData.substring(mData.length() - 16)));
    }

    @Test
    public void cardNumberOfAnIcCardIsReadFromItsRecords() throws Exception {
        ReaderCard.set(PAN, "2512", IC_DATA, null);

        // Card number only, with no PIN set on the card; the PAN must come back under result.
        JSONObject no = NewlandDeviceManager.getCardNo(controller, 60 * 1000L);

        assertEquals("9000", no.getString("state"));
        assertEquals(PAN, no.getString("result"));
    }

    @Test
    public void noCardTimesOut() throws Exception {
        // Shortens the wait so the no-card read times out quickly; finally restores 1500 for later
        // tests.
        ReaderCard.timeoutMs = 200;
        try {
            readCard();
            fail("a read with no card ends in a timeout");
        } catch (DeviceRTException e) {
            // With no card, the read throws rather than producing a result, and 1003 is the code
            // expected.
            assertEquals(1003, e.code);
        } finally {
            ReaderCard.timeoutMs = 1500;
        }
    }

    @Test
    public void theIssuersTag91GoesToTheCardWhereverItStandsInTheReply() throws Exception {
        String tag91 = "910A" + "1122334455667788" + "3030";
        Configs.loggable = true;
        try {
            // An 8A element of two bytes stands before tag 91; the log must show tag 91 with its
            // tag, length and value.
            NewlandDeviceManager.inputDCData(controller, "8A023030" + tag91, "00");
        } finally {
            Configs.loggable = false;
        }
        String given = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CardUtilsMe31")) {
            // Keeps the last matching log message, so a later send replaces an earlier one in the
            // check.
            given = item.msg.startsWith("inputDcData: ") ? item.msg : given;
        }
        assertEquals("inputDcData: " + tag91, given);
    }

    @Test
    public void wrongCheckValueFailsSignIn() {
        // kcv(MAK) stands where the track key's check value belongs, so that check fails and
        // signIn returns false.
        assertFalse(NewlandDeviceManager.signIn(controller, enc(PIK), enc(TDK), enc(MAK), kcv(PIK), kcv(MAK), kcv(MAK)));
    }

    /** The app's own decoder; it takes the PIN key under its test main key. */
    private String decipherPin(String pinBlock) throws Exception {
        // getDeclaredMethod with setAccessible reaches decipherPIN past access checks; it takes
        // the block, the encrypted PIK and the PAN, in that order.
        Method m = NewlandControllerImpl.class.getDeclaredMethod("decipherPIN", String.class, String.class, String.class);
        m.setAccessible(true);
        // PIK encrypted, in mode 0, under a key of 32 ones, the form decipherPIN takes.
        String pikUnderTestKey = SecurityUtil.desecb("11111111111111111111111111111111", PIK, 0);
        return (String) m.invoke(controller, pinBlock, pikUnderTestKey, PAN);
    }

    private static String enc(String key) {
        return SecurityUtil.desecb(ReaderCard.MASTER_KEY, key, 0);
    }

    private static String kcv(String key) {
        // Eight zero bytes, as 16 hex digits, encrypted under the key; the first 8 hex digits are
        // the check value.
        return SecurityUtil.desecb(key, "0000000000000000", 0).substring(0, 8);
    }
}
