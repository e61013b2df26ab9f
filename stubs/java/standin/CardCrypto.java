package standin;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the audio-jack reader stand-ins do with the card that {@link ReaderCard} holds: they send track 2 and the
 * PIN enciphered under {@link ReaderCard#MASTER_KEY} (3DES, ECB), as a reader with a loaded key does.
 * Track 2 is sent as packed BCD with '=' as D and F padding to whole 8-byte blocks; the PIN as an ISO 9564
 * format-0 block.
 */
public final class CardCrypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CardCrypto() {
    }

    public static byte[] encTrack2() {
        String t = ReaderCard.track2.replace('=', 'D');
        StringBuilder sb = new StringBuilder(t);
        while (sb.length() % 16 != 0) {
            sb.append('F');
        }
        return encrypt(hex(sb.toString()));
    }

    /** The PIN block under the master key, or null when no PIN is typed. */
    public static byte[] encPin() {
        String pin = ReaderCard.pin;
        if (pin == null) {
            return null;
        }
        StringBuilder p = new StringBuilder("0").append(pin.length()).append(pin);
        while (p.length() < 16) {
            p.append('F');
        }
        String pan = ReaderCard.pan;
        String digits = pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1);
        StringBuilder a = new StringBuilder("0000");
        for (int i = digits.length(); i < 12; i++) {
            a.append('0');
        }
        a.append(digits);
        byte[] block = hex(p.toString());
        byte[] acct = hex(a.toString());
        for (int i = 0; i < 8; i++) {
            block[i] ^= acct[i];
        }
        return encrypt(block);
    }

    /** First six and last four digits shown, the rest starred. */
    public static String maskedPan() {
        String pan = ReaderCard.pan;
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** 3DES CBC-MAC (zero IV, zero padding) under the master key: the last cipher block. */
    public static byte[] mac(byte[] data) {
        byte[] padded = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(new byte[8]));
            byte[] out = c.doFinal(padded);
            byte[] mac = new byte[8];
            System.arraycopy(out, out.length - 8, mac, 0, 8);
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encrypt(byte[] blocks) {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            return c.doFinal(blocks);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec key() {
        byte[] k = hex(ReaderCard.MASTER_KEY);
        byte[] k24 = new byte[24];
        System.arraycopy(k, 0, k24, 0, 16);
        System.arraycopy(k, 0, k24, 16, 8);
        return new SecretKeySpec(k24, "DESede");
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
