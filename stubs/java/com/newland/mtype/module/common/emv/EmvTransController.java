/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.ReaderCard;

/**
 * One EMV transaction with the IC card of ReaderCard: the card's data (ReaderCard.icData, plus its PAN,
 * track 2 equivalent and expiry) with the terminal's tags, the online PIN on the keypad, then the request
 * to go online. A card without a chip gives a fallback.
 */
public class EmvTransController {

    private final Device device;
    private final EmvControllerListener listener;
    private final OnlinePinConfig pinConfig;
    private volatile boolean canceled;

    EmvTransController(Device device, EmvControllerListener listener, OnlinePinConfig pinConfig) {
        this.device = device;
        this.listener = listener;
        this.pinConfig = pinConfig;
    }

    public void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean forceOnline) {
        try {
            if (!ReaderCard.isIc()) {
                EmvTransInfo info = new EmvTransInfo();
                info.setExecuteRslt(2);
                listener.onFallback(info);
                return;
            }
            EmvTransInfo info = readCard(amount);
            if (pinConfig != null) {
                PinInput pin = (PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT);
                info.setOnLinePin(pin.startStandardPinInput(pinConfig.getWorkingKey(), pinConfig.getPinManageType(),
                        AccountInputType.USE_ACCOUNT, info.getCardNo(), pinConfig.getInputMaxLen(),
                        pinConfig.getPinPadding(), pinConfig.isEnterEnabled(), pinConfig.getDisplayContent(),
                        pinConfig.getTimeout(), TimeUnit.SECONDS).getEncrypPin());
            }
            if (canceled) {
                info.setExecuteRslt(255);
                listener.onEmvFinished(false, info);
                return;
            }
            info.setExecuteRslt(3);
            listener.onRequestOnline(this, info);
        } catch (Exception e) {
            listener.onError(this, e);
        }
    }

    public void cancelEmv() {
        canceled = true;
    }

    /** The terminal's tags for this amount, overlaid by the card's own data. */
    static EmvTransInfo readCard(BigDecimal amount) {
        TLVPackage t = new TLVPackage();
        t.append(0x9F02, ISOUtils.hex2byte(String.format("%012d", amount.movePointRight(2).longValue())));
        t.append(0x9F03, new byte[6]);
        t.append(0x9A, ISOUtils.hex2byte(new SimpleDateFormat("yyMMdd").format(new Date())));
        t.append(0x9C, new byte[1]);
        t.append(0x5F2A, new byte[] { 0x01, 0x56 });
        t.append(0x9F1A, new byte[] { 0x01, 0x56 });
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        t.append(0x9F37, unpredictable);
        t.append(0x95, new byte[5]);
        t.append(0x9F33, new byte[] { (byte) 0xE0, (byte) 0xE1, (byte) 0xC8 });
        String pan = ReaderCard.pan;
        t.append(0x5A, ISOUtils.hex2byte(pan.length() % 2 == 0 ? pan : pan + "F"));
        String t2 = ReaderCard.track2.replace('=', 'D');
        t.append(0x57, ISOUtils.hex2byte(t2.length() % 2 == 0 ? t2 : t2 + "F"));
        if (ReaderCard.expiry != null) {
            t.append(0x5F24, ISOUtils.hex2byte(ReaderCard.expiry + "31"));
        }
        byte[] all = t.pack();
        byte[] card = ISOUtils.hex2byte(ReaderCard.icData);
        byte[] both = new byte[all.length + card.length];
        System.arraycopy(all, 0, both, 0, all.length);
        System.arraycopy(card, 0, both, all.length, card.length);
        EmvTransInfo info = new EmvTransInfo();
        info.setData(TLVPackage.unpack(both));
        info.setCardNo(pan);
        return info;
    }
}
