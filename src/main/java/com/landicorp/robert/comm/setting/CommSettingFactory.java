/*
 * Builds a CommSetting from a given AudioCommParam or, when none is supplied, from one loaded
 * through NamedCache under the "audio" key from a bundled parameter resource path.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;

/**
 * 为CommSetting提供工厂创建方法
 * @see AudioCommParam
 * @see CommSetting
 */
public final class CommSettingFactory {
    private static final String paramsPath = "com/landicorp/robert/comm/setting/CommParams.xml";

    private static final String audioKey = "audio";
    private static final String deviceBrand = Build.BRAND;
    private static final String deviceModel = Build.MODEL;
    private static final String deviceManufacturer = Build.MANUFACTURER;

    private static CommSetting createDefault() {
        return new CommSetting();
    }

    public static CommSetting create(AudioCommParam audiocp) {
        if (audiocp == null) {
            NamedCache<AudioCommParam> cache = new NamedCache<AudioCommParam>(audioKey);
            // If this load yields null, CommSetting falls back to AudioCommParam's defaults
            // through applyParams.
            audiocp = (AudioCommParam) cache.load(paramsPath);
        }

        return new CommSetting(audiocp);
    }
}
