/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.iccard;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.ReaderCard;

/**
 * The chip slot with the IC card of ReaderCard, answering the PBOC commands from its data: SELECT (FCI
 * with a PDOL), GET PROCESSING OPTIONS (one record in SFI 1), READ RECORD (track 2 equivalent, PAN
 * sequence number, expiry), GENERATE AC (9F27, 9F36, 9F26, 9F10 of ReaderCard.icData) and EXTERNAL
 * AUTHENTICATE; any other command is not supported (6D00).
 */
public class ICCardModule implements Module {

    public byte[] powerOn(ICCardSlot slot, ICCardType type) {
        card();
        return ISOUtils.hex2byte("3B6800000073C84013009000");
    }

    public void powerOff(ICCardSlot slot, ICCardType type) {
    }

    public Map<ICCardSlot, ICCardSlotState> checkSlotsState() {
        Map<ICCardSlot, ICCardSlotState> m = new EnumMap<ICCardSlot, ICCardSlotState>(ICCardSlot.class);
        m.put(ICCardSlot.IC1, ReaderCard.isIc() ? ICCardSlotState.CARD_INSERTED : ICCardSlotState.NO_CARD);
        return m;
    }

    public byte[] call(ICCardSlot slot, ICCardType type, byte[] apdu, long timeout, TimeUnit unit) {
        TLVPackage card = card();
        String c = ISOUtils.hexString(apdu);
        String r;
        if (c.startsWith("00A404")) {
            String aid = c.substring(10, 10 + 2 * Integer.parseInt(c.substring(8, 10), 16));
            r = tlv(0x6F, tlv(0x84, aid) + tlv(0xA5, tlv(0x9F38, "9F7A019F02065F2A02")));
        } else if (c.startsWith("80A8")) {
            r = tlv(0x80, "7C00" + "08010100");
        } else if (c.startsWith("00B2010C")) {
            String t2 = ReaderCard.track2.replace('=', 'D');
            r = tlv(0x70, tlv(0x57, t2.length() % 2 == 0 ? t2 : t2 + "F") + tlv(0x5F34, value(card, 0x5F34, "01"))
                    + tlv(0x5F24, value(card, 0x5F24, ReaderCard.expiry + "31")));
        } else if (c.startsWith("80AE")) {
            r = tlv(0x80, value(card, 0x9F27, "80") + value(card, 0x9F36, "0001")
                    + value(card, 0x9F26, "0000000000000000")
                    + value(card, 0x9F10, "07010103A00000010A01000000000000000000"));
        } else if (c.startsWith("0082")) {
            r = "";
        } else {
            return ISOUtils.hex2byte("6D00");
        }
        return ISOUtils.hex2byte(r + "9000");
    }

    private static TLVPackage card() {
        if (!ReaderCard.isIc()) {
            throw new DeviceRTException(1003, "no IC card in the slot");
        }
        return TLVPackage.unpack(ISOUtils.hex2byte(ReaderCard.icData));
    }

    private static String value(TLVPackage card, int tag, String absent) {
        byte[] v = card.getValue(tag);
        return v == null ? absent : ISOUtils.hexString(v);
    }

    private static String tlv(int tag, String hexValue) {
        TLVPackage p = new TLVPackage();
        p.append(tag, ISOUtils.hex2byte(hexValue));
        return ISOUtils.hexString(p.pack());
    }
}
