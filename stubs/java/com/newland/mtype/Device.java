/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.quickpass.QPCardModule;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.tlv.TLVPackage;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

/** A connected reader and its modules. */
public class Device {

    private final DeviceInfo deviceInfo;
    private final Map<ModuleType, Module> modules = new EnumMap<ModuleType, Module>(ModuleType.class);
    private TLVPackage params = new TLVPackage();
    private DeviceConnParams bundle;

    public Device(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        modules.put(ModuleType.COMMON_CARDREADER, new CardReader());
        modules.put(ModuleType.COMMON_EMV, new EmvModule(this));
        modules.put(ModuleType.COMMON_ICCARD, new ICCardModule());
        modules.put(ModuleType.COMMON_KEYBOARD, new KeyBoard());
        modules.put(ModuleType.COMMON_LCD, new LCD());
        modules.put(ModuleType.COMMON_NCCARD, new QPCardModule());
        modules.put(ModuleType.COMMON_PININPUT, new PinInput());
        modules.put(ModuleType.COMMON_PRINTER, new Printer());
        modules.put(ModuleType.COMMON_QPBOC, new QPBOCModule());
        modules.put(ModuleType.COMMON_SWIPER, new Swiper(this));
    }

    public Module getStandardModule(ModuleType type) {
        return modules.get(type);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** The stored parameter of that tag (an empty package when none is stored). */
    public TLVPackage getDeviceParams(int tag) {
        TLVPackage p = new TLVPackage();
        byte[] v = params.getValue(tag);
        if (v != null) {
            p.append(tag, v);
        }
        return p;
    }

    /** Stores each parameter of the package, replacing one of the same tag. */
    public void setDeviceParams(TLVPackage p) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] a = params.pack();
        byte[] b = p.pack();
        all.write(a, 0, a.length);
        all.write(b, 0, b.length);
        params = TLVPackage.unpack(all.toByteArray());
    }

    /** Ends whatever the reader was doing: card reading stops, the screen clears. */
    public void reset() {
        ((CardReader) modules.get(ModuleType.COMMON_CARDREADER)).cancelCardRead();
        ((KeyBoard) modules.get(ModuleType.COMMON_KEYBOARD)).cancelLastReading();
        ((LCD) modules.get(ModuleType.COMMON_LCD)).clearScreen();
    }

    public void setBundle(DeviceConnParams bundle) {
        this.bundle = bundle;
    }

    public Object getBundle() {
        return bundle;
    }
}
