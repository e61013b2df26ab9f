/*
 * Wraps EncodeUtils. The four text methods differ only in the key type they pass, so data made by
 * encode must be read with decode, and data made by encodeDefault with decodeDefault. The hex,
 * time and random helpers hold no state besides the shared SecureRandom.
 */
package cn.com.privador.android.payment.common;

import android.content.Context;

import com.cylalix.qd.encode.EncodeUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The protocol's encoding of ACTION_INFO, the NFC PIN and the stored passwords, through
 * EncodeUtils: encode/decode use the BIND key, encodeDefault/decodeDefault the DEFAULT key. Plus hex
 * helpers for the card code.
 */
public class SecurityUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Loads the cipher (EncodeUtils loads the native acenc library) at start-up, so that a missing
	 * library shows at once rather than at the first payment. The stand-in cipher has one key set,
	 * so there is no version to choose.
	 */
	public static void setKeyVersion(Context context) {
		new EncodeUtils();
	}

	public static String encode(String data) {
		return EncodeUtils.encodeDataFromText(data, EncodeUtils.BIND_TYPE);
	}

	public static String decode(String data) {
		return EncodeUtils.decodeDataToText(data, EncodeUtils.BIND_TYPE);
	}

	public static String encodeDefault(String data) {
		return EncodeUtils.encodeDataFromText(data, EncodeUtils.DEFAULT_TYPE);
	}

	public static String decodeDefault(String data) {
		return EncodeUtils.decodeDataToText(data, EncodeUtils.DEFAULT_TYPE);
	}

	public static String hexEncode(byte[] input) {
		return EncodeUtils.hexEncode(input);
	}

	public static byte[] hexDecode(String data) {
		return EncodeUtils.hexDecode(data);
	}

	/** value as uppercase hex, left-padded with zeros to len characters. */
	public static String Int2HexStr(int value, int len) {
		// For example, (255, 4) gives "FF" padded to "00FF". A result longer than len is left as
		// it is, and a negative value yields the eight hex digits of its two's complement.
		StringBuilder hex = new StringBuilder(Integer.toHexString(value).toUpperCase(Locale.US));
		while (hex.length() < len) {
			hex.insert(0, '0');
		}
		return hex.toString();
	}

	/** Local time as yyyyMMddHHmmss. */
	public static String getSubmitTime() {
		// Uses the device's default time zone, so the same instant gives different strings on
		// devices in different zones.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/** 8 random bytes as 16 uppercase hex characters. */
	public static String yieldHexRand() {
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		return hexEncode(bytes);
	}
}
