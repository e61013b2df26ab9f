/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/** The encrypted PIN block that the keypad produced (and a KSN, none under MK/SK). */
public class PinInputEvent extends AbstractProcessDeviceEvent {

    private final byte[] encrypPin;
    private final byte[] ksn;

    public PinInputEvent(byte[] encrypPin, byte[] ksn) {
        super(true, false, null);
        this.encrypPin = encrypPin;
        this.ksn = ksn;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public byte[] getKsn() {
        return ksn;
    }
}
