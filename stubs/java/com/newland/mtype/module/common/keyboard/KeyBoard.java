/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.lcd.DispType;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import standin.ReaderCard;

/**
 * The reader's keypad: a password prompt gets ReaderCard.pin, a number or amount prompt gets
 * ReaderCard.keypad. With nothing to type the prompt times out.
 */
public class KeyBoard implements Module {

    private volatile boolean canceled;

    public void readPwd(DispType type, String title, String msg, int min, int max, int timeout, TimeUnit unit,
            DeviceEventListener<KeyBoardReadingEvent<String>> listener) {
        read(ReaderCard.pin, unit.toMillis(timeout), listener);
    }

    public void readNumber(DispType type, String title, String msg, int min, int max, int timeout, TimeUnit unit,
            DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener) {
        read(ReaderCard.keypad == null ? null : new BigDecimal(ReaderCard.keypad), unit.toMillis(timeout), listener);
    }

    public void readAmt(DispType type, String title, String msg, int min, int max, int timeout, TimeUnit unit,
            DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener) {
        read(ReaderCard.keypad == null ? null : new BigDecimal(ReaderCard.keypad), unit.toMillis(timeout), listener);
    }

    public void cancelLastReading() {
        canceled = true;
    }

    private <T> void read(final T typed, final long ms, final DeviceEventListener<KeyBoardReadingEvent<T>> l) {
        canceled = false;
        new Thread(new Runnable() {
            public void run() {
                KeyBoardReadingEvent<T> event;
                if (typed != null) {
                    event = new KeyBoardReadingEvent<T>(typed, false, null);
                } else {
                    long end = System.currentTimeMillis() + Math.min(ms, ReaderCard.timeoutMs);
                    while (!canceled && System.currentTimeMillis() < end) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    event = new KeyBoardReadingEvent<T>(null, canceled,
                            canceled ? null : new DeviceRTException(1003, "keypad input timed out"));
                }
                l.onEvent(event, l.getUIHandler());
            }
        }, "newland-keyboard").start();
    }
}
