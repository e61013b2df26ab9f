/*
 * Callback that receives a single swipe result string, where null means failure.
 */
package cn.com.privador.android.payment.device;

public interface SwipeResultInterface {

	/**
	 * 刷卡交易返回的数据，如果为NULL，则是失败
	 */
	void onSwiperResult(String result);
}
