package com.elvotro.android.ftf;

/** Stand-in for the Elvotro SDK's byte helpers; hex work is done by the present elvotro.ftfcoder.Util. */
public class Util {

    public static String BinToHex(byte[] b, int off, int len) {
        return elvotro.ftfcoder.Util.BinToHex(b, off, len);
    }

    /** Packed BCD as its digits: each byte gives two. */
    public static String BcdToString(byte[] b) {
        return elvotro.ftfcoder.Util.BinToHex(b, 0, b.length);
    }
}
