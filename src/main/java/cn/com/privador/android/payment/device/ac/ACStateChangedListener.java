/*
 * Base handler for CSwiperController state events that writes one log line per event and leaves
 * onDecodeCompleted empty. ACHeadSetAPI passes it straight to the controllers used for SN reads,
 * where events need no response. CSwiperListener extends it, overriding the decode error, timeout,
 * unplug, error and decode-completed callbacks while inheriting the logging for the rest.
 */
package cn.com.privador.android.payment.device.ac;

import cn.com.privador.android.payment.common.util.LogUtil;

import com.fenvetix.cswiper4.CSwiperController;

public class ACStateChangedListener implements CSwiperController.CSwiperStateChangedListener {
    /**
     * The tag is not the class name, so these log lines appear under SwiperStateChangedListener.
     */
    private static final String TAG = "SwiperStateChangedListener";

    @Override
    public void onCardSwipeDetected() {
        LogUtil.e(TAG, "读取到卡信息");
    }

    @Override
    public void onDecodingStart() {
        LogUtil.e(TAG, "开始解码");
    }

    @Override
    public void onDevicePlugged() {
        LogUtil.e(TAG, "刷卡器插入手机");
    }

    @Override
    public void onDecodeError(CSwiperController.DecodeResult paramDecodeResult) {
        LogUtil.e(TAG, "解码失败");
    }

    @Override
    public void onDeviceUnplugged() {
        LogUtil.e(TAG, "未检测到刷卡设备");
    }

    @Override
    public void onError(int errcode, String paramString) {
        LogUtil.e(TAG, "onError" + errcode + "_" + paramString);
    }

    @Override
    public void onInterrupted() {
        LogUtil.e(TAG, "用户中断操作");
    }

    @Override
    public void onNoDeviceDetected() {
        LogUtil.e(TAG, "未检测到刷卡设备");
    }

    @Override
    public void onTimeout() {
        LogUtil.e(TAG, "操作超时");
    }

    @Override
    public void onWaitingForCardSwipe() {
        LogUtil.e(TAG, "请刷卡...");
    }

    @Override
    public void onWaitingForDevice() {
        LogUtil.e(TAG, "查找设备中...");
    }

    /**
     * Does nothing, so decoded card data reaching a plain instance is dropped; a subclass must
     * override this to receive it.
     */
    @Override
    public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length, int track3Length, String randomNumber,
                                  String maskedPAN, String expiryDate, String cardHolderName) {
    }
}
