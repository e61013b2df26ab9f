package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;

/**
 * Part of the stand-in servers: the server's side of the protocol cipher (the project's XTEA replacement
 * of the native "acenc" routines, framed as EncodeUtils frames it), the terminal keys (3DES under the
 * readers' master key, check values, ANSI X9.8 PIN blocks) and MD5.
 */
final class Crypto {

    /** algorithmSel 0 (DEFAULT) and 1 (BIND). */
    static final String KEY_DEFAULT = "000102030405060708090A0B0C0D0E0F";
    static final String KEY_BIND = "0F0E0D0C0B0A09080706050403020100";
    static final String[] KEYS = {KEY_BIND, KEY_DEFAULT};

    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    // ---- XTEA (32 rounds, 64-bit block, 128-bit key, big-endian words), ECB

    static byte[] xtea(byte[] data, String keyHex, boolean encrypt) {
        byte[] k = hex(keyHex);
        int[] key = new int[4];
        for (int n = 0; n < 4; n++) {
            key[n] = word(k, n * 4);
        }
        byte[] out = data.clone();
        for (int off = 0; off + 8 <= out.length; off += 8) {
            int v0 = word(out, off);
            int v1 = word(out, off + 4);
            final int delta = 0x9E3779B9;
            if (encrypt) {
                int sum = 0;
                for (int r = 0; r < 32; r++) {
                    v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                    sum += delta;
                    v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                }
            } else {
                int sum = delta * 32;
                for (int r = 0; r < 32; r++) {
                    v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                    sum -= delta;
                    v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                }
            }
            put(out, off, v0);
            put(out, off + 4, v1);
        }
        return out;
    }

    private static int word(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void put(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /** As the app encodes text: text → hex → "80 00.." to a multiple of 8 bytes → the hex text's bytes enciphered → uppercase hex. */
    static String encode(String text, String keyHex) {
        String h = hexOf(text.getBytes(StandardCharsets.UTF_8));
        int padlen = 8 - (h.length() / 2) % 8;
        StringBuilder p = new StringBuilder(h).append("80");
        for (int n = 0; n < padlen - 1; n++) {
            p.append("00");
        }
        return hexOf(xtea(p.toString().getBytes(StandardCharsets.US_ASCII), keyHex, true));
    }

    /** The reverse of {@link #encode}; null when the text is not hex of that framing under this key. */
    static String decode(String data, String keyHex) {
        try {
            if (data == null || data.isEmpty() || data.length() % 16 != 0) {
                return null;
            }
            String inner = new String(xtea(hex(data), keyHex, false), StandardCharsets.US_ASCII);
            byte[] b = hex(inner);
            int end = b.length - 1;
            while (end >= 0 && b[end] == 0) {
                end--;
            }
            if (end < 0 || (b[end] & 0xFF) != 0x80) {
                return null;
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(b, 0, end);
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- terminal keys

    static byte[] des3(byte[] key16, byte[] data, boolean encrypt) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key16, 0, k, 0, 16);
            System.arraycopy(key16, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DESede").generateSecret(new javax.crypto.spec.DESedeKeySpec(k)));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] randomKey() {
        byte[] k = new byte[16];
        RANDOM.nextBytes(k);
        return k;
    }

    /** Check value: the first 4 bytes of eight zero bytes enciphered under the key. */
    static String kcv(byte[] key16) {
        return hexOf(des3(key16, new byte[8], true)).substring(0, 8);
    }

    /** The PIN of an ANSI X9.8 (format 0) block enciphered under the PIN key, or null if it is not one. */
    static String pinFromBlock(String blockHex, byte[] pik, String pan) {
        byte[] b = des3(pik, hex(blockHex), false);
        String digits = pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] p = hex("0000" + digits);
        for (int n = 0; n < 8; n++) {
            b[n] ^= p[n];
        }
        String clear = hexOf(b);
        int len = Character.digit(clear.charAt(1), 16);
        if (clear.charAt(0) != '0' || len < 4 || len > 12 || !clear.substring(2, 2 + len).matches("\\d+")
                || !clear.substring(2 + len).matches("F*")) {
            return null;
        }
        return clear.substring(2, 2 + len);
    }

    static String md5(String text) {
        try {
            return hexOf(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return hexOf(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int n = 0; n < b.length; n++) {
            b[n] = (byte) Integer.parseInt(h.substring(2 * n, 2 * n + 2), 16);
        }
        return b;
    }

    static String hexOf(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }
}
