/*
 * Turns a stack frame into a readable location string and hands it, with the user phone and id
 * held in PayCommonInfo, to the ErrorReporter singleton for upload.
 */
package cn.com.privador.android.payment.common.error;

import android.content.Context;

import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.TraceLogUtil;

/**
 * @ClassName: ErrorReportUtils
 * @Description:  错误信息上报工具类
 */
public class ErrorReportUtils {

	/**
	 * 应用内部错误
	 */
	public static final String ET_APP = "APP_ERROR";
	/**
	 * 设备错误
	 */
	public static final String ET_DEVICE = "DEVICE_ERROR";
	/**
	 * 数据错误
	 */
	public static final String ET_DATA = "DATA_ERROR";
	/**
	 * 网络错误
	 */
	public static final String ET_NET = "NET_ERROR";
	/**
	 * 内容错误代码
	 */
	public static final String COTENT_ERROR_BT_INIT = "BT_INIT_ERROR:";
	public static final String COTENT_ERROR_BT_TRANS = "TRANS_ERROR:";

	public static void reportError(Context context, String ErrorType, String Action,
			String APP_ID, StackTraceElement element,String content) {
		String Class_Name = "GAIN ERROR LOCATION FAILED!";
		try {
			if (element != null) {
				Class_Name = "CLASSNAME:" + element.getClassName() + "\nMETHODNAME:"
						+ element.getMethodName() + "\nLINE:" + element.getLineNumber();
			}
		} catch (Exception e) {
			TraceLogUtil.logException(e.toString());
			e.printStackTrace();
		}
		// The upload happens even when the location could not be read.
		ErrorReporter.getInstance(context).report(ErrorType, Action, APP_ID, Class_Name,
				PayCommonInfo.userPhone, PayCommonInfo.userId, content);
	}
}
