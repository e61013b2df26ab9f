package cn.com.whty.DovilaSDKLib;

import android.content.Context;

import standin.PsamHeadset;

/**
 * Stand-in for the headset SDK call that powers the audio-jack reader on or off: it switches the power of the
 * headset stand-in ({@link standin.PsamHeadset}) and answers true, as a plugged-in reader does.
 */
public class DovilaSDKInterface {

    public static boolean handleHeadSet(Context context, boolean open) {
        PsamHeadset.powered = open;
        return true;
    }
}
