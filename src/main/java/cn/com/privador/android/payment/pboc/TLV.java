/*
 * Immutable holder for one parsed element; tag, length and value are all kept as hex text, and
 * only the value can be read back.
 */
package cn.com.privador.android.payment.pboc;

/**
 * One tag, length and value, as PBOCParser cuts them from hex text. The value is null for a DOL entry.
 */
public class TLV {

    private String tag;
    private String length;
    private String value;

    public TLV(String tag, String length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
