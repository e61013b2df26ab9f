/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype;

/** A reader error; code tells which (1003: card reading, -101: PIN, -1: connection). */
public class DeviceRTException extends RuntimeException {

    public int code;

    public DeviceRTException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public DeviceRTException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }
}
