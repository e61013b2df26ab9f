/*
 * Checks what ElvotroControllerImpl returns for a swiped card, a chip card read and issuer data
 * passed back to the chip. The card is set through ReaderCard, with a plain Application as
 * context. Swipe and chip results are JSON objects whose mData is compared to hex built by
 * CardCrypto. The issuer-data test turns on Configs.loggable and reads back what was logged under
 * the CardUtils tag.
 */
package cn.com.privador.android.payment.device.elvotro;

import static org.junit.Assert.assertEquals;

import com.elvotro.protol.android.CommandController;

import cn.com.privador.android.payment.Configs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.CardCrypto;
import standin.ReaderCard;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElvotroControllerImplTest {

    /**
     * ReaderCard's card and timeoutMs are static, so both are reset after each test.
     */
    @After
    public void clear() {
        ReaderCard.clear();
        ReaderCard.timeoutMs = 1500;
    }

    @Test
    public void swipeGivesTrackAndPinBlockFromTheTerminal() throws Exception {
        ReaderCard.set("6222021234567890123", "2512", null, "123456");
        ElvotroControllerImpl elvotro = new ElvotroControllerImpl(RuntimeEnvironment.getApplication());
        JSONObject o = elvotro.swipCard(new byte[] {1, 2, 3}, "100".getBytes());
        assertEquals("9000", o.getString("state"));
        assertEquals("00", o.getString("type"));
        assertEquals(CardCrypto.hex(CommandController.PSAM_NO), o.getString("sn"));
        // mData is the hex of the encrypted track 2 followed directly by the hex of the PIN block.
        assertEquals(CardCrypto.hex(CardCrypto.encTrack2()) + CardCrypto.hex(CardCrypto.encPin()), o.getString("mData"));
    }

    @Test
    public void icCardReadBuildsField55FromTheChipAndAddsThePinBlock() throws Exception {
        ReaderCard.set("6222021234567890123", "2512", "9F3602002A", "123456");
        ElvotroControllerImpl elvotro = new ElvotroControllerImpl(RuntimeEnvironment.getApplication());
        JSONObject o = elvotro.readICCard("151215120000", new byte[] {1, 2, 3}, "100", "00");
        assertEquals("9000", o.getString("state"));
        assertEquals("01", o.getString("type"));
        String mData = o.getString("mData");
        // The 19-digit card number needs 10 bytes (the 0A length), so it is padded with one F.
        assertEquals(true, mData.startsWith("5A0A6222021234567890123F"));
        assertEquals(true, mData.contains("9F3602002A"));
        assertEquals(true, mData.endsWith(CardCrypto.hex(CardCrypto.encPin())));
    }

    @Test
    public void theIssuersTag91GoesToTheCardWhereverItStandsInTheReply() throws Exception {
        ReaderCard.set("6222021234567890123", "2512", "9F3602002A", "123456");
        ElvotroControllerImpl elvotro = new ElvotroControllerImpl(RuntimeEnvironment.getApplication());
        // Length 0A is 10 bytes: the 8 bytes of 1122334455667788 plus the 2 bytes of 3030.
        String tag91 = "910A" + "1122334455667788" + "3030";
        Configs.loggable = true;
        try {
            // The same tag 91 comes after an 8A element in the first reply and after a 6-byte 72
            // template in the second.
            elvotro.inputDCData("8A023030" + tag91, "00");
            elvotro.inputDCData("7206" + "860491000000" + tag91, "00");
        } finally {
            Configs.loggable = false;
        }
        List<String> given = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CardUtils")) {
            // Only messages with this prefix are kept; each of the two calls must have logged
            // exactly tag 91.
            if (item.msg.startsWith("inputDcData: ")) {
                given.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("inputDcData: " + tag91, "inputDcData: " + tag91), given);
    }
}
