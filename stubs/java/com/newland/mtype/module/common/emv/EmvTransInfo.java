/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.util.List;

/** The EMV data of one transaction: card and terminal tags, result, online PIN. */
public class EmvTransInfo {

    private TLVPackage data = new TLVPackage();
    private String cardNo;
    private Integer executeRslt;
    private byte[] onLinePin;
    private byte[] errorcode;

    void setData(TLVPackage data) {
        this.data = data;
    }

    void setOnLinePin(byte[] onLinePin) {
        this.onLinePin = onLinePin;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardSequenceNumber() {
        return hex(0x5F34);
    }

    public String getCardExpirationDate() {
        return hex(0x5F24);
    }

    /** The authorised amount in cents, without leading zeros. */
    public String getAmountAuthorisedNumeric() {
        String a = hex(0x9F02);
        return a == null ? null : String.valueOf(Long.parseLong(a));
    }

    public String getTransactionDate() {
        return hex(0x9A);
    }

    public String getTransactionCurrencyCode() {
        return hex(0x5F2A);
    }

    public Integer getExecuteRslt() {
        return executeRslt;
    }

    public void setExecuteRslt(int executeRslt) {
        this.executeRslt = executeRslt;
    }

    public byte[] getOnLinePin() {
        return onLinePin;
    }

    public byte[] getErrorcode() {
        return errorcode;
    }

    /** The external data (all tags) as lower-case hex TLVs. */
    public String externalToString() {
        return ISOUtils.hexString(data.pack()).toLowerCase();
    }

    /** The tags asked for that the transaction holds, in the order asked. */
    public TLVPackage setExternalInfoPackage(List<Integer> tags) {
        TLVPackage p = new TLVPackage();
        for (Integer tag : tags) {
            byte[] v = data.getValue(tag);
            if (v != null) {
                p.append(tag, v);
            }
        }
        return p;
    }

    private String hex(int tag) {
        byte[] v = data.getValue(tag);
        return v == null ? null : ISOUtils.hexString(v);
    }
}
