/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import standin.ReaderCard;

/** Contactless (qPBOC) electronic cash: an IC card in the field is approved offline (result 0). */
public class QPBOCModule implements Module {

    public EmvTransInfo startQPBOC(BigDecimal amount, int timeout, TimeUnit unit) {
        if (!ReaderCard.waitForCard() || !ReaderCard.isIc()) {
            throw new DeviceRTException(1003, "no contactless card");
        }
        EmvTransInfo info = EmvTransController.readCard(amount);
        info.setExecuteRslt(0);
        return info;
    }
}
