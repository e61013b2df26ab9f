/*
 * Checks PBOCParser.parserTLV in two modes: true reads full tag-length-value data, and false reads
 * a DOL list of tags and lengths with no values. In both, keys keep input order.
 */
package cn.com.privador.android.payment.pboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PBOCParserTest {

    @Test
    public void parsesShortLongFormAndTwoByteTags() {
        StringBuilder longValue = new StringBuilder();
        // 0x81 bytes, 129, is over 127, so the length must take the long form 81 81: one length
        // byte follows, with value 129.
        for (int i = 0; i < 0x81; i++) {
            longValue.append("AB");
        }
        // 5A08 is 8 bytes, or 16 hex digits; 9F0206 is 6 bytes. 9F4B shows a two-byte tag with a
        // long-form length.
        LinkedHashMap<String, TLV> tlvs = PBOCParser.parserTLV("5A0862258800000000019F02060000000012349F4B8181"
                + longValue, true);
        assertEquals(Arrays.asList("5A", "9F02", "9F4B"), new ArrayList<String>(tlvs.keySet()));
        assertEquals("6225880000000001", tlvs.get("5A").getValue());
        assertEquals("000000001234", tlvs.get("9F02").getValue());
        assertEquals(longValue.toString(), tlvs.get("9F4B").getValue());
    }

    @Test
    public void dolListHasTagsWithoutValues() {
        // With false each entry is a tag and one length byte, so 9F6604 gives tag 9F66 and no
        // value is read.
        LinkedHashMap<String, TLV> dol = PBOCParser.parserTLV("9F66049F02069F37049A03", false);
        assertEquals(Arrays.asList("9F66", "9F02", "9F37", "9A"), new ArrayList<String>(dol.keySet()));
        assertNull(dol.get("9F02").getValue());
    }
}
