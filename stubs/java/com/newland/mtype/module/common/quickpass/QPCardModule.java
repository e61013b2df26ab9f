/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.quickpass;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.util.ISOUtils;

import java.util.concurrent.TimeUnit;

import standin.CityCard;
import standin.ReaderCard;

/** The contactless field: the APDUs go to the city-card purse of the card of ReaderCard (standin.CityCard). */
public class QPCardModule implements Module {

    private CityCard card = new CityCard();

    public void powerOn(QPCardType type, int timeoutSec) {
        if (!ReaderCard.waitForCard()) {
            throw new DeviceRTException(1003, "no card in the field");
        }
        card = new CityCard();
    }

    public byte[] call(byte[] apdu, int timeout, TimeUnit unit) {
        return ISOUtils.hex2byte(card.transmit(ISOUtils.hexString(apdu)));
    }
}
