/*
 * Converts between a map keyed by MessageField names and the flat text message: field numbers come
 * from reflection over MessageField, buildMessage writes header, type, bitmap and length-prefixed
 * values, and parseMessage walks the same layout back. The header parts are static, so one init
 * call changes the output of every instance. parseMessage also stores the check-in keys in static
 * fields as a side effect.
 */
package cn.com.privador.android.payment.common.message;

import android.content.Context;

import cn.com.privador.android.payment.common.Tool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs a map of MessageField names into the payment message and back. The message is text:
 * header(16) = sysChannel(2) siteId(4) appVersionCode(4) reserved(6) from init, msgType(4), the
 * 64-bit bitmap as 16 hex characters (MessageDomainBitMapMaker), then each present field in
 * ascending number as a 4-digit decimal length in characters followed by the value. A check-in
 * reply (0001) carries the working keys in additionData as six LL sub-fields, PIK, PIK KCV, SK,
 * SK KCV, MAK, MAK KCV, which are kept in the CheckIn fields for the reader's sign-in.
 */
public class MessagePackeManager {

	/**
	 * Written only by keepWorkingKeys on a parsed check-in reply; null until one arrives, and
	 * replaced by each later one.
	 */
	public static String CheckInPIK;
	public static String CheckInPIKKCV;
	public static String CheckInSK;
	public static String CheckInSKKCV;
	public static String CheckInMAK;
	public static String CheckInMAKKCV;

	/** Shared by every instance: PaymentManager and PayMessageBuilder each make their own. */
	private static String sysChannel = "00";
	private static String siteId = "0000";
	private static String appVersionCode = "0000";
	private static String reserved = "000000";

	/**
	 * 2+4+4+6 characters of sysChannel, siteId, appVersionCode and reserved; parseMessage skips
	 * them without reading or checking them.
	 */
	private static final int HEADER_LENGTH = 16;
	private static final Map<String, Integer> FIELD_NUMBERS = new HashMap<String, Integer>();
	private static final Map<Integer, String> FIELD_NAMES = new HashMap<Integer, String>();

	static {
		// Only public constants named FN followed by digits count, so FN0 maps to 0 (the type
		// slot) and FN48 to 48; if two constants hold the same name string, the later one seen
		// replaces the earlier entry.
		for (Field field : MessageField.class.getFields()) {
			if (field.getName().matches("FN\\d+")) {
				try {
					int number = Integer.parseInt(field.getName().substring(2));
					FIELD_NUMBERS.put((String) field.get(null), number);
					FIELD_NAMES.put(number, (String) field.get(null));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * The context is not kept; all state lives in static fields.
	 */
	public MessagePackeManager(Context context) {
	}

	public void init(String sysChannel, String siteId, String appVersionCode, String reserved) {
		MessagePackeManager.sysChannel = fit(sysChannel, 2);
		MessagePackeManager.siteId = fit(siteId, 4);
		MessagePackeManager.appVersionCode = fit(appVersionCode, 4);
		MessagePackeManager.reserved = fit(reserved, 6);
	}

	public String buildMessage(Map<String, Object> message) {
		// The type must be exactly four characters, e.g. "0001", or nothing is built.
		String msgType = String.valueOf(message.get(MessageField.FN0));
		if (msgType.length() != 4) {
			throw new IllegalArgumentException("msgType: " + msgType);
		}
		// The TreeMap sorts by field number, so values are written in ascending order to match the
		// bitmap, whatever order the caller's map iterates in.
		TreeMap<Integer, String> fields = new TreeMap<Integer, String>();
		MessageDomainBitMapMaker bitMap = new MessageDomainBitMapMaker();
		for (Map.Entry<String, Object> entry : message.entrySet()) {
			Integer number = FIELD_NUMBERS.get(entry.getKey());
			// Every key must be a known field name, even when its value is null; an unknown key
			// throws before any text is produced.
			if (number == null) {
				throw new IllegalArgumentException("unknown field " + entry.getKey());
			}
			// Number 0 is left out because it is written as the type; a null value sets no bit and
			// writes nothing, while "" is kept and written as length 0000.
			if (number > 0 && entry.getValue() != null) {
				fields.put(number, String.valueOf(entry.getValue()));
				bitMap.add(number);
			}
		}
		StringBuilder text = new StringBuilder();
		text.append(sysChannel).append(siteId).append(appVersionCode).append(reserved);
		text.append(msgType).append(bitMap.maker());
		for (String value : fields.values()) {
			if (value.length() > 9999) {
				throw new IllegalArgumentException("field longer than 9999");
			}
			// Example: value "ABC" becomes "0003ABC"; the length counts Java chars, not bytes.
			text.append(String.format("%04d", value.length())).append(value);
		}
		return text.toString();
	}

	public Map<String, Object> parseMessage(String message) {
		int pos = HEADER_LENGTH + 4;
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(MessageField.FN0, message.substring(HEADER_LENGTH, pos));
		// The 16 hex characters become 8 bitmap bytes; the returned numbers are sorted so values
		// are read in the same ascending order buildMessage wrote them.
		ArrayList<Integer> numbers = new MessageDomainBitMapMaker().unMakerDomains(
				Tool.hexToBytes(message.substring(pos, pos + 16)), 0);
		pos += 16;
		Collections.sort(numbers);
		for (Integer number : numbers) {
			// Text that is too short throws StringIndexOutOfBoundsException, and a non-numeric
			// length throws NumberFormatException.
			int length = Integer.parseInt(message.substring(pos, pos + 4));
			pos += 4;
			String name = FIELD_NAMES.get(number);
			if (name == null) {
				throw new IllegalArgumentException("unknown field " + number);
			}
			result.put(name, message.substring(pos, pos + length));
			pos += length;
		}
		// The whole text must be consumed; extra characters after the last field make the parse
		// fail.
		if (pos != message.length()) {
			throw new IllegalArgumentException("trailing text after the last field");
		}
		if (MessageField.CHECKIN_SC.equals(result.get(MessageField.FN0)) && result.get(MessageField.FN48) != null) {
			keepWorkingKeys((String) result.get(MessageField.FN48));
		}
		return result;
	}

	private static void keepWorkingKeys(String additionData) {
		String[] keys = new String[6];
		int pos = 0;
		for (int i = 0; i < keys.length; i++) {
			// Example: "04ABCD02EF..." gives "ABCD" with pos moving to 6, then "EF" with pos 10.
			// Two-digit lengths cap each key at 99 characters, and if fewer than six sub-fields
			// fit, the exception leaves the earlier keys untouched because assignment happens
			// after the loop.
			int length = Integer.parseInt(additionData.substring(pos, pos + 2));
			keys[i] = additionData.substring(pos + 2, pos + 2 + length);
			pos += 2 + length;
		}
		CheckInPIK = keys[0];
		CheckInPIKKCV = keys[1];
		CheckInSK = keys[2];
		CheckInSKKCV = keys[3];
		CheckInMAK = keys[4];
		CheckInMAKKCV = keys[5];
	}

	/** value left-padded with '0', or cut to its last width characters. */
	private static String fit(String value, int width) {
		String text = value == null ? "" : value;
		while (text.length() < width) {
			text = "0" + text;
		}
		// Examples: ("12", 4) gives "0012", ("123456", 4) gives "3456", and null with width 4
		// gives "0000".
		return text.substring(text.length() - width);
	}
}
