package com.elvotro.aishua.android.lib;

/** Stand-in for the Elvotro audio SDK's byte helper: 16-bit PCM samples. */
public class TypeConversion {

    /** A little-endian 16-bit sample at off. */
    public static short bytesToShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }
}
