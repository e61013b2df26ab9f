/*
 * Round-trips BER-TLV data through TlvUtils.makeTlvHex and parseTLV, covering a two-byte tag, a
 * long-form length and an empty value. It also checks that parsing bad input keeps the whole
 * elements before the first broken one and returns an empty table for null or cut input.
 */
package com.landicorp.mpos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class TlvUtilsTest {

	@Test
	public void roundTripKeepsTagsLengthsAndValues() throws Exception {
		// 300 bytes needs two length bytes: 82 01 2C, since 0x012C is 300.
		byte[] longValue = new byte[300];
		for (int i = 0; i < longValue.length; i++) {
			// The byte cast wraps at 256, so the values repeat.
			longValue[i] = (byte) i;
		}
		List<BERTLV> list = new ArrayList<BERTLV>();
		list.add(new BERTLV("9F06", ByteUtils.hex2byte("A000000333010101")));
		list.add(new BERTLV("FF4C", longValue));
		// An empty value still encodes, as 5A 00, and parses back with length 0.
		list.add(new BERTLV("5A", new byte[0]));
		byte[] encoded = TlvUtils.makeTlvHex(list);

		// 9F06 08 ...; FF4C 82 01 2C ... (300 needs the long form); 5A 00
		assertEquals("9F0608A000000333010101FF4C82012C", ByteUtils.byte2hex(encoded).substring(0, 32));
		Hashtable<String, BERTLV> parsed = TlvUtils.parseTLV(encoded);
		assertEquals(3, parsed.size());
		assertArrayEquals(ByteUtils.hex2byte("A000000333010101"), parsed.get("9F06").getValueBytes());
		assertEquals(300, parsed.get("FF4C").getLength());
		assertArrayEquals(longValue, parsed.get("FF4C").getValueBytes());
		// The re-encoded element must match its original byte for byte, long-form length included.
		assertArrayEquals(list.get(1).toBERTLVByteArray(), parsed.get("FF4C").toBERTLVByteArray());
		assertEquals(0, parsed.get("5A").getLength());
	}

	@Test
	public void malformedInputStopsAtTheFirstBrokenElement() {
		// a whole 9F02, then 5F24 claiming 5 bytes with only 2 left
		Hashtable<String, BERTLV> parsed = TlvUtils.parseTLV(ByteUtils.hex2byte("9F0206000000001000" + "5F24052512"));
		assertEquals(1, parsed.size());
		assertTrue(parsed.containsKey("9F02"));

		// a two-byte tag cut after its first byte, and a long-form length cut short
		assertTrue(TlvUtils.parseTLV(ByteUtils.hex2byte("9F")).isEmpty());
		// DF01 01 AA is whole, but FF4C 82 announces two length bytes and only 01 follows.
		assertFalse(TlvUtils.parseTLV(ByteUtils.hex2byte("DF0101AA" + "FF4C8201")).containsKey("FF4C"));
		assertTrue(TlvUtils.parseTLV(null).isEmpty());
	}
}
