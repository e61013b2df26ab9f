/*
 * Splits a hex string of back-to-back BER-TLV items into a LinkedHashMap keyed by tag, kept in the
 * order the tags appear. With hasValue false it reads only tags and lengths, as in a list of
 * tag-length pairs that has no values.
 */
package cn.com.privador.android.payment.pboc;

import android.util.Log;

import java.util.LinkedHashMap;

public class PBOCParser {

    /**
     * 通过方法传过来的数据参数值判断得到TLV
     * @param hex
     * @param hasValue hex是否有值
     * @return
     */
    public static LinkedHashMap<String, TLV> parserTLV(String hex, boolean hasValue) {
        LinkedHashMap<String, TLV> tlvs = new LinkedHashMap<String, TLV>();
        // Upper-casing keeps tag keys consistent whatever case the input uses; input must be
        // non-empty, or substring fails.
        String s = hex.toUpperCase();
        do {
            // Parse Tag
            String firstTag = s.substring(0, 2);
            int tagh = Integer.parseInt(firstTag, 16);
            // For example, a first byte of 9F has all five low bits set (0x9F & 0x1F = 0x1F), so
            // the tag spans two bytes, such as "9F02".
            int chkv = 0x1F & tagh;
            boolean isDouble = false;
            if (chkv == 0x1F) {
                isDouble = true;
            }
            int taglen = isDouble ? 4 : 2;
            String t = s.substring(0, taglen);
            Log.e("tag:", t + "" );
            // 解析长度
            int lenlen = 2;
            String l = s.substring(taglen, taglen + lenlen);
            int lhex = Integer.parseInt(l, 16);
            // long format
            chkv = (lhex >> 7);
            // Long form: for "8190", lhex is 0x81 and one length byte follows, so l becomes "90"
            // and lenlen becomes 4.
            if (chkv == 1) {
                // 高字节首位是1时，低7位表示长度字段的字节数
                int lenReallen = 2 * (0x7F & lhex);
                l = s.substring(taglen + lenlen, taglen + lenlen + lenReallen);
                lenlen += lenReallen;
            }
            // 长度: 长度*2
            int len = Integer.parseInt(l, 16) * 2;
            // 值
            String v = null;
            if (hasValue) {
                v = s.substring(taglen + lenlen, taglen + lenlen + len);
                s = s.substring(taglen + lenlen + len);
            } else {
                s = s.substring(taglen + lenlen);
            }
            TLV tlv = new TLV(t, l, v);
            // A repeated tag replaces the earlier TLV but keeps its original position in the map.
            tlvs.put(t, tlv);
        } while (!s.equals(""));
        return tlvs;
    }
}
