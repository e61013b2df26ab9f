/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.ReaderCard;

/**
 * Waits for the card of standin.ReaderCard: an IC card goes into the chip reader when that is open, any
 * card is swiped when the swiper is open. With no fitting card, the wait ends in a DeviceRTException
 * (code 1003) after the shorter of the caller's timeout and ReaderCard.timeoutMs.
 */
public class CardReader implements Module {

    private volatile boolean canceled;

    public void openCardReader(String msg, ModuleType[] types, long timeout, TimeUnit unit,
            DeviceEventListener<OpenCardReaderEvent> listener) {
        start(types, unit.toMillis(timeout), listener);
    }

    /** The reader the card went into; null when the read was cancelled. */
    public ModuleType[] openCardReader(String msg, ModuleType[] types, int timeout, TimeUnit unit) {
        canceled = false;
        ModuleType t = waitCard(types, unit.toMillis(timeout));
        return t == null ? null : new ModuleType[] { t };
    }

    public void openCardReader(OpenCardType[] types, long timeout, TimeUnit unit, String msg, CardRule rule,
            DeviceEventListener<OpenCardReaderEvent> listener) {
        ModuleType[] modules = new ModuleType[types.length];
        for (int i = 0; i < types.length; i++) {
            modules[i] = types[i] == OpenCardType.ICCARD ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_SWIPER;
        }
        start(modules, unit.toMillis(timeout), listener);
    }

    public void cancelCardRead() {
        canceled = true;
    }

    public void closeCardReader() {
        canceled = true;
    }

    private void start(final ModuleType[] types, final long ms, final DeviceEventListener<OpenCardReaderEvent> l) {
        canceled = false;
        new Thread(new Runnable() {
            public void run() {
                OpenCardReaderEvent event;
                try {
                    ModuleType t = waitCard(types, ms);
                    event = new OpenCardReaderEvent(t == null ? null : new ModuleType[] { t }, t == null, null);
                } catch (DeviceRTException e) {
                    event = new OpenCardReaderEvent(null, false, e);
                }
                l.onEvent(event, l.getUIHandler());
            }
        }, "newland-cardreader").start();
    }

    private ModuleType waitCard(ModuleType[] types, long ms) {
        List<ModuleType> open = Arrays.asList(types);
        long end = System.currentTimeMillis() + Math.min(ms, ReaderCard.timeoutMs);
        while (!canceled) {
            if (ReaderCard.present()) {
                if (ReaderCard.isIc() && open.contains(ModuleType.COMMON_ICCARD)) {
                    return ModuleType.COMMON_ICCARD;
                }
                if (open.contains(ModuleType.COMMON_SWIPER)) {
                    return ModuleType.COMMON_SWIPER;
                }
            }
            if (System.currentTimeMillis() >= end) {
                throw new DeviceRTException(1003, "card reading timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }
}
