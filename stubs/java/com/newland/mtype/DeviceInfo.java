/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype;

/** The reader's serial number (SN) and customer serial number (CSN, the app's PN). */
public class DeviceInfo {

    private final String sn;
    private final String csn;

    public DeviceInfo(String sn, String csn) {
        this.sn = sn;
        this.csn = csn;
    }

    public String getSN() {
        return sn;
    }

    public String getCSN() {
        return csn;
    }

    public boolean isSupportQuickPass() {
        return true;
    }
}
