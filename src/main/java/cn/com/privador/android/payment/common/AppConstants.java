package cn.com.privador.android.payment.common;

/**
 * 界面之间传递的支付参数
 */
public class AppConstants {
	/** 支付类型，"2"为城联卡 */
	public static String PAY_TYPE = "";
	/** 金额键盘返回的金额信息(JSON) */
	public static String AMOUNT_INFO = "";
	/** 调起金额键盘时的参数信息(JSON) */
	public static String PARAMS_INFO = "";
}
