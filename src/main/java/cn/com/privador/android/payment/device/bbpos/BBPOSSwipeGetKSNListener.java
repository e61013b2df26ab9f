/*
 * Callback that delivers the result of a KSN lookup as a string.
 */
package cn.com.privador.android.payment.device.bbpos;

/**
 * 获取KSN的结果监听器。
 */
public interface BBPOSSwipeGetKSNListener {
	public void onGetKSNResult(String result);
}
