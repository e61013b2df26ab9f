/*
 * Thin wrappers over an encoding library and ICCard, plus two byte-level routines of their own.
 * Values cross the API as hex text: desecb decodes the key and data, runs one Cipher pass and
 * encodes the result, so callers never handle byte arrays.
 */
package cn.com.privador.android.payment.device.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.cylalix.qd.encode.EncodeUtils;

import cn.com.privador.android.payment.device.elvotro.ICCard;

/**
 * The readers' crypto helpers: hex text, DES/3DES in ECB mode for the working keys, PIN blocks and track data,
 * and XOR of hex strings.
 */
public class SecurityUtil {

    public static String hexEncode(byte[] input) {
        return EncodeUtils.hexEncode(input);
    }

    public static byte[] hexDecode(String data) {
        return EncodeUtils.hexDecode(data);
    }

    public static String Int2HexStr(int val, int len) {
        return ICCard.Int2HexStr(val, len);
    }

    /**
     * DES (8-byte key) or 3DES (16- or 24-byte key) in ECB mode, no padding, over hex text.
     *
     * @param mode 1 decrypts, any other value encrypts
     * @return the result as uppercase hex, or null when the key or data is not valid
     */
    public static String desecb(String hexKey, String hexData, int mode) {
        try {
            byte[] key = hexDecode(hexKey);
            Cipher cipher;
            // The key length alone picks the algorithm: 8 bytes means single DES, and any other
            // length is treated as 3DES.
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            } else {
                byte[] key24 = new byte[24];
                System.arraycopy(key, 0, key24, 0, 16);
                // The third DES key is bytes 16 to 23 of a 24-byte key, otherwise the first 8
                // bytes again, which turns a 16-byte K1K2 key into K1K2K1. A key shorter than 16
                // bytes makes the copy throw, and the catch turns that into null.
                System.arraycopy(key, key.length == 24 ? 16 : 0, key24, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(key24, "DESede"));
            }
            // With NoPadding, the data must be whole 8-byte blocks, 16 hex digits each; any other
            // length fails and returns null.
            return hexEncode(cipher.doFinal(hexDecode(hexData)));
        } catch (Exception e) {
            return null;
        }
    }

    /** XOR of two hex strings of the same length, as uppercase hex. */
    public static String doXOR(String hex1, String hex2) {
        byte[] a = hexDecode(hex1);
        byte[] b = hexDecode(hex2);
        // The output takes the first string's length, so the second must be at least as long or
        // the indexing throws.
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return hexEncode(out);
    }
}
