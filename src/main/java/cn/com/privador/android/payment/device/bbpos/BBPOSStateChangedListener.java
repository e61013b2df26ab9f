/*
 * Writes a debug log line for each card reader controller state callback and leaves the decode
 * result, PIN and EPB callbacks empty. Subclasses extend it, call super to keep these log lines,
 * and add their own handling of results and failures.
 */
package cn.com.privador.android.payment.device.bbpos;

import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.LogUtil;

import com.bbpos.cswiper.CSwiperController;

import java.util.HashMap;

public class BBPOSStateChangedListener implements CSwiperController.CSwiperStateChangedListener {
	private static final String TAG = "BBPOSStateChangedListener";

	@Override
	public void onWaitingForCardSwipe() {
		LogUtil.d(TAG, "等待刷卡中");
	}

	@Override
	public void onWaitingForDevice() {
		LogUtil.d(TAG, "等待装置回应中");
	}

	@Override
	public void onCardSwipeDetected() {
		LogUtil.d(TAG, "读取卡资料中");
	}

	/**
	 * This does nothing here, so a decoded swipe is dropped unless a subclass overrides it.
	 */
	@Override
	public void onDecodeCompleted(HashMap<String, String> decodeData) {
	}

	@Override
	public void onDecodeError(CSwiperController.DecodeResult decodeError) {
		// The three known decode failures each get their own log text; any other value, including
		// null, falls to the unknown-error message.
		if (decodeError == CSwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
			LogUtil.d(TAG, "刷卡不良好");
		} else if (decodeError == CSwiperController.DecodeResult.DECODE_CRC_ERROR) {
			LogUtil.d(TAG, "CRC错误");
		} else if (decodeError == CSwiperController.DecodeResult.DECODE_COMM_ERROR) {
			LogUtil.d(TAG, "沟通不良");
		} else {
			LogUtil.d(TAG, "不明的错误");
		}
	}

	@Override
	public void onInterrupted() {
		LogUtil.d(TAG, "已中断");

	}

	@Override
	public void onNoDeviceDetected() {
		LogUtil.d(TAG, "未侦测到读卡器");
	}

	@Override
	public void onTimeout() {
		LogUtil.d(TAG, "等待刷卡超时");
	}

	@Override
	public void onDevicePlugged() {
		LogUtil.d(TAG, "读卡器已插上");
	}

	@Override
	public void onDeviceUnplugged() {
		LogUtil.d(TAG, "未插上读卡器");
	}

	@Override
	public void onError(int errorState, String message) {
		// The label starts empty, so a code outside -1 to -5 still logs the message after a blank
		// label. For example, errorState -3 with message "x" logs "ERROR_FAIL_TO_GET_KSN x".
		String state = "";
		if (errorState == -1) {
			state = "ERROR";
		} else if (errorState == -2) {
			state = "ERROR_FAIL_TO_START";
		} else if (errorState == -3) {
			state = "ERROR_FAIL_TO_GET_KSN";
		} else if (errorState == -4) {
			state = "ERROR_FAIL_TO_GET_FIRMWARE_VERSION";
		} else if (errorState == -5) {
			state = "ERROR_FAIL_TO_GET_BATTERY_VOLTAGE";
		}
		LogUtil.d(TAG, state + " " + message);

	}

	@Override
	public void onEPBDetected() {
	}

	@Override
	public void onPinEntryDetected(CSwiperController.PINKey pinKey) {
	}

	@Override
	public void onWaitingForPinEntry() {
	}

	@Override
	public void onGetKsnCompleted(String ksn) {
		// Only a non-empty KSN is logged; null or empty input logs nothing.
		if (!TextUtils.isEmpty(ksn)) {
			LogUtil.d(TAG, "ksn: " + ksn);
		}
	}

}
