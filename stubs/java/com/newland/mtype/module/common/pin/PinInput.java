/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.ISOUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.ReaderCard;

/**
 * The reader's key store and PIN pad (MK/SK). Main key 1 is ReaderCard.MASTER_KEY. Working keys arrive
 * encrypted under a main key (3DES-ECB); the check value is the first 4 bytes of 8 zero bytes encrypted
 * under the clear key. The PIN block is ISO 9564 format 0 (PAN: the 12 digits before the check digit),
 * 3DES-ECB under the working key; with no PIN typed it is 8 zero bytes.
 */
public class PinInput implements Module {

    /** Key memory survives reconnecting, as a reader's does. */
    private static final Map<Integer, byte[]> MAIN_KEYS = new HashMap<Integer, byte[]>();
    private static final Map<Integer, byte[]> WORKING_KEYS = new HashMap<Integer, byte[]>();

    static {
        MAIN_KEYS.put(1, ISOUtils.hex2byte(ReaderCard.MASTER_KEY));
    }

    /** ENCRYPT_TMK: the new main key comes encrypted under the main key it replaces. */
    public byte[] loadMainKey(KekUsingType kekUsingType, int mkIndex, byte[] keyCipher, int kekIndex) {
        byte[] clear = des(Cipher.DECRYPT_MODE, key(MAIN_KEYS, mkIndex), keyCipher);
        MAIN_KEYS.put(mkIndex, clear);
        return kcv(clear);
    }

    /** Returns the check value of the clear working key. */
    public byte[] loadWorkingKey(WorkingKeyType type, int mkIndex, int wkIndex, byte[] keyCipher) {
        byte[] clear = des(Cipher.DECRYPT_MODE, key(MAIN_KEYS, mkIndex), keyCipher);
        WORKING_KEYS.put(wkIndex, clear);
        return kcv(clear);
    }

    public boolean hasKey(WorkingKey wk) {
        return WORKING_KEYS.containsKey(wk.getIndex());
    }

    public byte[] encrypt(WorkingKey wk, EncryptType type, byte[] data, byte[] iv) {
        return des(Cipher.ENCRYPT_MODE, key(WORKING_KEYS, wk.getIndex()), data);
    }

    /** The UnionPay ECB MAC: XOR of the zero-padded blocks, then two encryptions over its hex text. */
    public byte[] calcMac(MacAlgorithm algorithm, WorkingKey wk, byte[] data) {
        byte[] x = new byte[8];
        for (int i = 0; i < data.length; i++) {
            x[i % 8] ^= data[i];
        }
        byte[] h = ISOUtils.hexString(x).getBytes();
        byte[] k = key(WORKING_KEYS, wk.getIndex());
        byte[] e = des(Cipher.ENCRYPT_MODE, k, java.util.Arrays.copyOfRange(h, 0, 8));
        for (int i = 0; i < 8; i++) {
            e[i] ^= h[8 + i];
        }
        e = des(Cipher.ENCRYPT_MODE, k, e);
        return java.util.Arrays.copyOfRange(ISOUtils.hexString(e).getBytes(), 0, 8);
    }

    /** The holder types ReaderCard.pin; acct is the PAN, or the hash of the account just swiped. */
    public PinInputEvent startStandardPinInput(WorkingKey wk, PinManageType manageType, AccountInputType inputType,
            String acct, int maxLen, byte[] padding, boolean enterEnabled, String msg, int timeout, TimeUnit unit) {
        String pan = inputType == AccountInputType.USE_ACCT_HASH ? SwipResult.Account.panOf(acct) : acct;
        if (pan == null) {
            throw new DeviceRTException(-101, "no account for the PIN");
        }
        String pin = ReaderCard.pin;
        if (pin == null || pin.length() == 0) {
            return new PinInputEvent(new byte[8], null);
        }
        char pad = padding != null && padding.length > 0 ? (char) padding[0] : 'F';
        StringBuilder block = new StringBuilder(String.format("%02d", pin.length())).append(pin);
        while (block.length() < 16) {
            block.append(pad);
        }
        pan = pan.replace("F", "");
        byte[] b = ISOUtils.hex2byte(block.toString());
        byte[] p = ISOUtils.hex2byte("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            b[i] ^= p[i];
        }
        return new PinInputEvent(encrypt(wk, EncryptType.ECB, b, null), null);
    }

    public void startStandardPinInput(final WorkingKey wk, final PinManageType manageType,
            final AccountInputType inputType, final String acct, final int maxLen, final byte[] padding,
            final boolean enterEnabled, final String msg, final int timeout, final TimeUnit unit,
            final DeviceEventListener<PinInputEvent> listener) {
        new Thread(new Runnable() {
            public void run() {
                listener.onEvent(startStandardPinInput(wk, manageType, inputType, acct, maxLen, padding,
                        enterEnabled, msg, timeout, unit), listener.getUIHandler());
            }
        }, "newland-pin").start();
    }

    private static byte[] key(Map<Integer, byte[]> keys, int index) {
        byte[] k = keys.get(index);
        if (k == null) {
            throw new DeviceRTException(1009, "no key loaded at index " + index);
        }
        return k;
    }

    private static byte[] kcv(byte[] key) {
        return java.util.Arrays.copyOf(des(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
    }

    /** DES for an 8-byte key, two- or three-key 3DES for 16 or 24 bytes; ECB, no padding. */
    private static byte[] des(int mode, byte[] key, byte[] data) {
        try {
            byte[] k = key;
            if (key.length == 16) {
                k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, 0, k, 16, 8);
            }
            String alg = k.length == 8 ? "DES" : "DESede";
            Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(k, alg));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new DeviceRTException(1009, "key operation failed", e);
        }
    }
}
