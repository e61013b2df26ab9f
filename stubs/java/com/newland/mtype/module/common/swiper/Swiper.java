/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.**), a vendor device SDK that no registry serves.
 * Only what the app calls; the reader "holds" the card and PIN set in standin.ReaderCard.
 */
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Device;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;

import java.util.Arrays;
import java.util.List;

import standin.ReaderCard;

/**
 * Reads the tracks of ReaderCard. Each track is its digits as BCD ('=' as D), F-padded to whole 8-byte
 * blocks, then 3DES-ECB under the given working key (the track key) once one is loaded, clear before.
 */
public class Swiper implements Module {

    private final Device device;

    public Swiper(Device device) {
        this.device = device;
    }

    public SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey key, String algorithm) {
        return readEncryptResult(models, key, algorithm, null, null);
    }

    public SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey key, String algorithm,
            byte[] random, byte[] extra) {
        if (!ReaderCard.present()) {
            return new SwipResult(SwipResultType.FAILED, null, null, null);
        }
        List<SwiperReadModel> m = Arrays.asList(models);
        String t2 = ReaderCard.track2;
        String t3 = ReaderCard.track3;
        boolean read2 = m.contains(SwiperReadModel.READ_SECOND_TRACK) || m.contains(SwiperReadModel.READ_IC_SECOND_TRACK);
        return new SwipResult(SwipResultType.SUCCESS, read2 && t2 != null ? encrypt(key, t2) : null,
                m.contains(SwiperReadModel.READ_THIRD_TRACK) && t3 != null ? encrypt(key, t3) : null,
                new SwipResult.Account(ReaderCard.pan));
    }

    private byte[] encrypt(WorkingKey key, String track) {
        StringBuilder s = new StringBuilder(track.replace('=', 'D'));
        while (s.length() % 16 != 0) {
            s.append('F');
        }
        byte[] clear = ISOUtils.hex2byte(s.toString());
        PinInput keys = (PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT);
        return keys.hasKey(key) ? keys.encrypt(key, EncryptType.ECB, clear, null) : clear;
    }
}
