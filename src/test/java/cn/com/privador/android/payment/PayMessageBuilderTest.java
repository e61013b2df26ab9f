/*
 * Checks two things. PayMessageBuilder must pack a balance query into a header, a message type, a
 * bitmap and length-prefixed fields, and parse that string back into a map. Parsing a check-in
 * reply must store the working keys in MessagePackeManager's static fields. Both tests share the
 * builder from getInstance and global static state.
 */
package cn.com.privador.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.message.MessagePackeManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PayMessageBuilderTest {

	@Test
	public void balanceQueryIsPackedAndParsedBackFieldByField() {
		// A static field, so the value set here stays set for later tests in the same process; it
		// is set before building.
		PayCommonInfo.deviceType = "1006";
		PayMessageBuilder builder = PayMessageBuilder.getInstance(RuntimeEnvironment.getApplication());
		String message = builder.buildQueryMessage("0001", "000123", "1006", "00", "SN01", "PN01", "商户1",
				";6222021234567890=2512?", "0123456789ABCDEF", null, null);

		// header, msgType, bitmap of fields 3 9 22 23 28 29 42 48, then LLLL + value in field order
		assertEquals("0004", message.substring(16, 20));
		// Bitmap traced byte by byte: 20 sets bit 3, 80 bit 9, 06 bits 22 and 23, 18 bits 28 and
		// 29, and 41 bits 42 and 48.
		assertEquals("2080061800410000", message.substring(20, 36));
		// Field 3 comes first, as the four-digit length 0004 followed by the value 0001.
		assertEquals("00040001", message.substring(36, 44));
		Map<String, Object> fields = builder.parseResponse(message);
		// Nine entries: the message type plus one per bitmap field. Field 48 holds the ninth
		// argument followed by the track string.
		assertEquals(9, fields.size());
		assertEquals("0004", fields.get("msgType"));
		assertEquals("0001", fields.get("channelType"));
		assertEquals("000123", fields.get("batchNo"));
		assertEquals("1006", fields.get("deviceType"));
		assertEquals("00", fields.get("vectorType"));
		assertEquals("SN01", fields.get("sn"));
		assertEquals("PN01", fields.get("pn"));
		assertEquals("商户1", fields.get("merchantId"));
		assertEquals("0123456789ABCDEF;6222021234567890=2512?", fields.get("additionData"));
	}

	@Test
	public void checkInReplyKeepsTheWorkingKeys() {
		// Each key is preceded by a two-digit decimal length, 32, 08, 32, 08, 16, 08, for 116
		// characters in all, so the field length below becomes 0116.
		String keys = "32" + repeat("A", 32) + "08" + repeat("1", 8) + "32" + repeat("B", 32) + "08" + repeat("2", 8)
				+ "16" + repeat("C", 16) + "08" + repeat("3", 8);
		// Reply layout: a 16-zero header, type 0001, a bitmap with bits 9, 39 and 48 set, field 9
		// as 0006 000042, field 39 as 0004 0000, then field 48. Cut at 50 characters, the reply
		// ends right after field 39's length 0004, before its value.
		String reply = "0000000000000000" + "0001" + "0080000002010000" + "0006000042" + "00040000" + String.format("%04d", keys.length()) + keys;
		Map<String, Object> fields = PayMessageBuilder.getInstance(RuntimeEnvironment.getApplication()).parseResponse(reply);
		// respCode and batchNo come from fields 39 and 9; the key strings are checked on the
		// statics, not in the map.
		assertEquals("0000", fields.get("respCode"));
		assertEquals("000042", fields.get("batchNo"));
		assertEquals(repeat("A", 32), MessagePackeManager.CheckInPIK);
		assertEquals(repeat("1", 8), MessagePackeManager.CheckInPIKKCV);
		assertEquals(repeat("B", 32), MessagePackeManager.CheckInSK);
		assertEquals(repeat("2", 8), MessagePackeManager.CheckInSKKCV);
		assertEquals(repeat("C", 16), MessagePackeManager.CheckInMAK);
		assertEquals(repeat("3", 8), MessagePackeManager.CheckInMAKKCV);
		// a reply cut short is no message
		assertNull(PayMessageBuilder.getInstance(RuntimeEnvironment.getApplication()).parseResponse(reply.substring(0, 50)));
	}

	/**
	 * Returns s repeated n times; n of 0 gives an empty string.
	 */
	private static String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}
}
