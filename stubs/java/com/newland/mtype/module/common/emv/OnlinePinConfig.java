/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;

/** How the EMV flow takes the online PIN on the reader's keypad. */
public class OnlinePinConfig {

    private WorkingKey workingKey;
    private PinManageType pinManageType;
    private byte[] pinPadding;
    private String displayContent;
    private int timeout;
    private int inputMaxLen;
    private boolean enterEnabled;

    public void setWorkingKey(WorkingKey workingKey) {
        this.workingKey = workingKey;
    }

    public void setPinManageType(PinManageType pinManageType) {
        this.pinManageType = pinManageType;
    }

    public void setPinPadding(byte[] pinPadding) {
        this.pinPadding = pinPadding;
    }

    public void setDisplayContent(String displayContent) {
        this.displayContent = displayContent;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setInputMaxLen(int inputMaxLen) {
        this.inputMaxLen = inputMaxLen;
    }

    public void setEnterEnabled(boolean enterEnabled) {
        this.enterEnabled = enterEnabled;
    }

    WorkingKey getWorkingKey() {
        return workingKey;
    }

    PinManageType getPinManageType() {
        return pinManageType;
    }

    byte[] getPinPadding() {
        return pinPadding;
    }

    String getDisplayContent() {
        return displayContent;
    }

    int getTimeout() {
        return timeout;
    }

    int getInputMaxLen() {
        return inputMaxLen;
    }

    boolean isEnterEnabled() {
        return enterEnabled;
    }
}
