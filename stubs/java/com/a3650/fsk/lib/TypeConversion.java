package com.a3650.fsk.lib;

import java.io.UnsupportedEncodingException;

/** Stand-in for the FSK modem SDK's byte helpers. */
public class TypeConversion {

    public static String byte2hex(byte[] b) {
        return b == null ? "" : byte2hex(b, 0, b.length);
    }

    public static String byte2hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String asciiToString(byte[] b, int off, int len) throws UnsupportedEncodingException {
        return new String(b, off, len, "US-ASCII");
    }

    /** Two bytes, high byte first, as an unsigned value. */
    public static int bytesToShortEx(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /**
     * Copies len bytes of src from srcOff into dst at dstOff; when dst is too short it is first grown to hold them
     * plus grow bytes. Returns the buffer that holds the data.
     */
    public static byte[] insertEnoughLengthBuffer(byte[] dst, int dstOff, byte[] src, int srcOff, int len, int grow) {
        if (dst.length < dstOff + len) {
            byte[] bigger = new byte[dstOff + len + grow];
            System.arraycopy(dst, 0, bigger, 0, dstOff);
            dst = bigger;
        }
        System.arraycopy(src, srcOff, dst, dstOff, len);
        return dst;
    }
}
