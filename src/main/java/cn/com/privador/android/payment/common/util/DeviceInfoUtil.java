/*
 * Joins manufacturer, model and release with "|", with no space after "Android", e.g. a last part
 * of "Android11".
 */
package cn.com.privador.android.payment.common.util;

import android.os.Build;

/**
 * 报文中的终端信息：手机厂商|型号|系统版本
 */
public class DeviceInfoUtil {

	public static String getDeviceInfoField() {
		return Build.MANUFACTURER + "|" + Build.MODEL + "|Android" + Build.VERSION.RELEASE;
	}
}
