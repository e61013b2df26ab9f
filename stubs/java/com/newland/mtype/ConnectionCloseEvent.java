/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/** The connection to the reader ended: success when the app closed it, failed when it broke. */
public class ConnectionCloseEvent extends AbstractProcessDeviceEvent {

    public ConnectionCloseEvent(boolean success, Exception exception) {
        super(success, false, exception);
    }

    @Override
    public Exception getException() {
        return (Exception) super.getException();
    }
}
