/*
 * Hex text and unsigned-byte helpers with no null or bounds handling, so callers must pass
 * non-null input and in-range offsets.
 */
package elvotro.ftfcoder;

/** Byte helpers of the FSK coder: hex text and unsigned bytes. */
public class Util {

	/** len bytes of b from off as upper-case hex. */
	public static String BinToHex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			// forDigit yields lower-case letters, hence the final toUpperCase.
			sb.append(Character.forDigit((b[i] >> 4) & 0x0F, 16)).append(Character.forDigit(b[i] & 0x0F, 16));
		}
		return sb.toString().toUpperCase();
	}

	public static byte[] HexToBin(String hex) {
		// The length is halved with truncation, so an odd final character is ignored; a non-hex
		// pair throws NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static int UnB(byte b) {
		// Returns 0 to 255; for example, (byte) 0xF0 gives 240.
		return b & 0xFF;
	}
}
