/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;

/** Hex conversions and TLV packages. */
public class ISOUtils {

    public static byte[] hex2byte(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Upper-case hex without separators; "" for null. */
    public static String hexString(byte[] b) {
        return Dump.getHexDump(b).replace(" ", "");
    }

    /** Lines of 16 bytes: offset, hex and printable characters. */
    public static String hexdump(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < b.length; off += 16) {
            StringBuilder hex = new StringBuilder();
            StringBuilder asc = new StringBuilder();
            for (int i = off; i < Math.min(off + 16, b.length); i++) {
                hex.append(String.format("%02X ", b[i] & 0xFF));
                asc.append(b[i] >= 0x20 && b[i] < 0x7F ? (char) b[i] : '.');
            }
            sb.append(String.format("%04X  %-48s %s%n", off, hex, asc));
        }
        return sb.toString();
    }

    public static TLVPackage newTlvPackage() {
        return new TLVPackage();
    }
}
