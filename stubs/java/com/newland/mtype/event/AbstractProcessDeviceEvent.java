/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.event;

/** The end of a reader process: success, cancelled by the holder, or failed with an exception. */
public abstract class AbstractProcessDeviceEvent implements DeviceEvent {

    private final boolean success;
    private final boolean userCanceled;
    private final Throwable exception;

    protected AbstractProcessDeviceEvent(boolean success, boolean userCanceled, Throwable exception) {
        this.success = success;
        this.userCanceled = userCanceled;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isUserCanceled() {
        return userCanceled;
    }

    public boolean isFailed() {
        return !success && !userCanceled;
    }

    public Throwable getException() {
        return exception;
    }
}
