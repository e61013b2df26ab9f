/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.swiper;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.newland.mtype.util.ISOUtils;

/** What a swipe gave: the (encrypted) tracks and the account. */
public class SwipResult {

    private final SwipResultType rsltType;
    private final byte[] secondTrackData;
    private final byte[] thirdTrackData;
    private final Account account;

    public SwipResult(SwipResultType rsltType, byte[] secondTrackData, byte[] thirdTrackData, Account account) {
        this.rsltType = rsltType;
        this.secondTrackData = secondTrackData;
        this.thirdTrackData = thirdTrackData;
        this.account = account;
    }

    public SwipResultType getRsltType() {
        return rsltType;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public byte[] getThirdTrackData() {
        return thirdTrackData;
    }

    public Account getAccount() {
        return account;
    }

    /** The swiped account: its number and the hash by which the PIN pad finds it again. */
    public static class Account {

        private static final Map<String, String> SWIPED = new ConcurrentHashMap<String, String>();

        private final String acctNo;
        private final String acctHashId;

        public Account(String acctNo) {
            this.acctNo = acctNo;
            String h;
            try {
                h = ISOUtils.hexString(MessageDigest.getInstance("SHA-1").digest(acctNo.getBytes("UTF-8")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            acctHashId = h.substring(0, 16);
            SWIPED.put(acctHashId, acctNo);
        }

        public String getAcctNo() {
            return acctNo;
        }

        public String getAcctHashId() {
            return acctHashId;
        }

        /** The account number of a hash that a swipe gave, null for any other. */
        public static String panOf(String acctHashId) {
            return acctHashId == null ? null : SWIPED.get(acctHashId);
        }
    }
}
