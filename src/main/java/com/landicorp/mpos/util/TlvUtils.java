package com.landicorp.mpos.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class TlvUtils {

	private static final String DEBUG_TAG = "TLVUtils";

	public static class TLVParseException extends Exception {
		private static final long serialVersionUID = -5338216933203693041L;

		public TLVParseException(String msg) {
			super(msg);
		}

		public TLVParseException(String msg, Throwable e) {
			super(msg, e);
		}

		public TLVParseException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Calculate the given length of bytes, return a byte array which represent
	 * the length
	 * 
	 * @param Value
	 *            - the given length value
	 * @return byte array - the BER-TLV length bytes
	 */

	public static byte[] makeLength(int Value) {
		byte[] length = null;

		// Values below 0x80 use the one-byte short form; larger values use 0x80 plus a byte count,
		// followed by big-endian bytes.
		if (Value < 0x80) {
			length = new byte[1];
			length[0] = (byte) (Value);
		} else {
			// For example, 300 becomes "12c", is padded to "012c", and is encoded as 82 01 2C.
			String ValueStr = Integer.toHexString(Value);
			String Lstr = ValueStr;

			// The hex string must have an even number of digits so that it parses into whole
			// bytes.
			if ((Lstr.length() % 2) != 0) {
				Lstr = "0" + Lstr;
			}
			byte[] tmpLength = ByteUtils.hexString2ByteArray(Lstr);

			length = new byte[1 + tmpLength.length];

			// The high bit marks the long form, and the low bits give how many length bytes
			// follow.
			length[0] = (byte) (0x80 | (byte) tmpLength.length);

			for (int i = 0; i < tmpLength.length; i++) {
				length[i + 1] = tmpLength[i];
			}
		}
		return length;
	}

	/**
	 * Parse BER-TLV Length, return its value. The <code>stream</code> should
	 * point to the head of Length.
	 * 
	 * @param stream
	 * @return the LENGTH value
	 * @throws TLVParseException
	 *             if the stream ends before the LENGTH is complete
	 */
	public static int readLength(ByteArrayInputStream stream)
			throws TLVParseException {
		int i = stream.read();

		if (-1 == i) {
			throw new TLVParseException(
					"Error parsing LENGTH. Available bytes < 1 . Length="
							+ stream.available());
		}
		// A first byte of 0x80 is not treated as long form, so it comes back as the value 128.
		if (i > 0x7F && i != 0x80) { // bit#8 == 1
			int k = (i & 0x7F); // 取得有效位数；
			int l = 0;
			i = 0;
			while (l < k) {
				int j = stream.read();
				if (-1 == j) {
					throw new TLVParseException(
							"Error parsing LENGTH. LENGTH is incomplete.");
				}
				// The length bytes are read big-endian, so 82 01 2C yields 300.
				i = (i << 8) | j;
				l++;
			}
		}
		return i;
	}

	/**
	 * Parse BER-TLV TAG; return TAG's value. The <code>is</code> stream should
	 * point to the head of TAG.
	 * 
	 * @param is
	 * @return the TAG bytes
	 * @throws TLVParseException
	 *             if the stream ends before the TAG is complete
	 */
	public static byte[] readTag(ByteArrayInputStream is)
			throws TLVParseException {
		ByteArrayOutputStream tagbytes = new ByteArrayOutputStream();
		byte b1;
		byte b2;

		if (is.available() <= 0) {
			throw new TLVParseException(
					"Error parsing TAG. Available bytes < 1 . Length="
							+ is.available());
		}
		b1 = (byte) is.read();
		tagbytes.write(b1);

		// if bit 1-5 is set, read next byte, else return b1 only
		if (((b1) & 0x1F) != 0x1F)
			return tagbytes.toByteArray();

		// read 2nd byte.
		int i = is.read();
		b2 = (byte) i;
		if (-1 == i)
			throw new TLVParseException("Error parsing TAG. TAG is incomplete.");
		tagbytes.write(b2);
		// Each following tag byte is kept while bit 8 of the last byte read is set.
		while (ByteUtils.isBitSet(b2, 8)) {
			// read another
			i = is.read();
			b2 = (byte) i;
			if (-1 == i)
				throw new TLVParseException(
						"Error parsing TAG. TAG is incomplete.");
			tagbytes.write(b2);
		}
		return tagbytes.toByteArray();
	}

	/**
	 * Return a TLV element from <code>stream</code>, returns it as a
	 * BERTLV object, the <code>stream</code> should point to the head of
	 * TAG.
	 * 
	 * @param stream
	 * @return the next TLV element
	 * @throws TLVParseException
	 *             if fewer than two bytes remain or the TAG or LENGTH is
	 *             incomplete
	 */
	public static BERTLV getNextTLV(ByteArrayInputStream stream)
			throws TLVParseException {
		// A tag byte and a length byte are the minimum, so an empty or one-byte remainder ends
		// parseTLV's loop.
		if (stream.available() < 2) {
			throw new TLVParseException(
					"Error parsing TLV. Available bytes < 2 . Length="
							+ stream.available());
		}
		byte[] tagvalue = readTag(stream);
		// The length is read twice, once to decode it and once to keep its raw bytes for the
		// BERTLV.
		stream.mark(0);
		int oldavail = stream.available();
		int length = readLength(stream);
		int newavail = stream.available();
		stream.reset();
		byte[] length_bytes = new byte[oldavail - newavail];
		stream.read(length_bytes, 0, length_bytes.length);

		// A long-form length that overflows int can come out negative, and it is rejected like a
		// length running past the data.
		if (length < 0 || length > stream.available()) {
			throw new TLVParseException(
					"Error parsing TLV. LENGTH out of range. Length=" + length
							+ ", available=" + stream.available());
		}

		byte[] value = new byte[length];

		stream.read(value, 0, length);

		return new BERTLV(tagvalue, length, length_bytes, value);
	}

	/**
	 * Parse BER-TLV value to Hashtable, with TAG as it's key and the BERTLV
	 * as it's value.
	 * 
	 * @param buffer
	 *            the BER-TLV encoded bytes, may be null
	 * @return Hashtable store BERTLV elements
	 */

	public static Hashtable<String, BERTLV> parseTLV(byte[] buffer) {

		Hashtable<String, BERTLV> tlvhashtable = new Hashtable<String, BERTLV>();
		if (buffer != null) {
			ByteArrayInputStream stream = new ByteArrayInputStream(buffer);

			// Parsing stops at the first error or at the end of data. Elements read before that
			// point are kept.
			while (true) {

				try {
					BERTLV tlvElement = getNextTLV(stream);

					String key=ByteUtils.byteArray2HexString(tlvElement.getTagBytes()).toUpperCase();
					// A repeated tag replaces the earlier element under the same upper-case hex
					// key.
					tlvhashtable.put(key, tlvElement);
				} catch (TLVParseException e) {
					break;
				}
			}
		}
		return tlvhashtable;
	}

	/**
	 * Elements are concatenated in list order, and one that throws IOException is left out.
	 */
	public static byte[] makeTlvHex(List<BERTLV> listTlv) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (BERTLV tlv : listTlv) {

			try {
				os.write(tlv.toBERTLVByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return os.toByteArray();
	}

	public static byte[] makeTlvHex(Hashtable<String, BERTLV> table) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// Hashtable enumeration order is not insertion order, so the output element order is not
		// fixed.
		Enumeration<BERTLV> elements = table.elements();
		while (elements.hasMoreElements()) {
			BERTLV tlv = elements.nextElement();

			try {
				os.write(tlv.toBERTLVByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return os.toByteArray();
	}
}
