package cn.com.privador.android.payment.common.domain;

/**
 * 渠道类型
 * 
 */
public class ChannelTypeConstants {

	/**
	 * 移动支付
	 */
	public static final String MOBILE_PAY = "0000";

	/**
	 * 手机闪付支付
	 */
	public static final String UPOP = "0001";

	/**
	 * 代扣支付
	 */
	public static final String WITHHOLDING = "0002";

	
}
