/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/** What was typed on the keypad, or why nothing was. */
public class KeyBoardReadingEvent<T> extends AbstractProcessDeviceEvent {

    private final T rslt;

    public KeyBoardReadingEvent(T rslt, boolean userCanceled, Throwable exception) {
        super(rslt != null, userCanceled, exception);
        this.rslt = rslt;
    }

    public T getRslt() {
        return rslt;
    }
}
