/*
 * Every command except Return_PSAMNo goes through send, which frames a short APDU of CLA, INS, P1,
 * a zero P2 and Lc followed by the data, and passes it to PsamHeadset.transmit, which returns the
 * raw reply.
 */
package com.cylalix.pSamCardLib;

import standin.PsamHeadset;

/**
 * Commands of the PSAM headset: each builds its APDU and returns the headset's reply with its status word, or
 * null when the headset does not answer.
 */
public class PSamCardApi {

	/** The headset's serial number, or null. */
	public static String GET_DEVICE_SN() {
		byte[] r = send(0x80, 0xF2, 0x00, null);
		// Only a reply that ends in the 90 00 status word counts. The bytes before it become the
		// serial text in the platform's default charset.
		if (r == null || r.length < 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0x00) {
			return null;
		}
		return new String(r, 0, r.length - 2);
	}

	/** Reads the PSAM's terminal number (binary file 0x16, 6 bytes). */
	public static byte[] Return_PSAMNo() {
		// Built by hand rather than through send, because its fifth byte is the number of bytes to
		// read, not a data length.
		return PsamHeadset.transmit(new byte[] { 0x00, (byte) 0xB0, (byte) 0x96, 0x00, 0x06 });
	}

	/** The card number, enciphered with the random. */
	public static byte[] Return_PAN(byte[] random) {
		return send(0x80, 0xF4, 0x00, random);
	}

	/** Reads the card and the PIN for a trade described by mdData. */
	public static byte[] COMBIN_TRADE_REQ(byte[] mdData) {
		return send(0x80, 0xF6, 0x00, mdData);
	}

	/** Hands the bank's response to the card. */
	public static byte[] BANK_RESPONSE(byte[] dcData) {
		return send(0x80, 0xF8, 0x00, dcData);
	}

	public static void stop() {
		send(0x80, 0xFA, 0x00, null);
	}

	private static byte[] send(int cla, int ins, int p1, byte[] data) {
		// No data gives a bare 5-byte header with Lc 0.
		int lc = data == null ? 0 : data.length;
		byte[] apdu = new byte[5 + lc];
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[4] = (byte) lc;
		if (lc > 0) {
			System.arraycopy(data, 0, apdu, 5, lc);
		}
		return PsamHeadset.transmit(apdu);
	}
}
