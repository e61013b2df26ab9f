/*
 * Wraps the TraceLog library to record app events as trace entries. Each entry has a numeric type
 * code and either a string or a map of named fields. Events cover network requests, responses and
 * errors, button clicks, exceptions and logins. initLog should run first: it sets the shared
 * isTraceLog switch, initializes TraceLog and sets the upload endpoint. Every other method does
 * nothing while isTraceLog is false.
 */
package cn.com.privador.android.payment.common.util;

import android.content.Context;

import cn.com.privador.android.payment.Configs;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.RequestUrls;

import com.utils.TraceLog;

import java.util.HashMap;
import java.util.Map;

public class TraceLogUtil {

	/**
	 * 日志上传开关
	 */
	public static boolean isTraceLog = true;

	/**
	 * 初始化日志，请尽早初始化
	 * 
	 * @param con
	 *            Context
	 * @param flag
	 *            日志上传开关
	 */
	public static void initLog(Context con, boolean flag) {
		TraceLogUtil.isTraceLog = flag;
		TraceLog.init(con);
		// Printing to the console follows Configs.loggable, independent of the isTraceLog upload
		// switch.
		TraceLog.setPrintLog(Configs.loggable);
		// The upload URL is RequestUrls.LOG_UPLOAD with AppConfig.APP_SP appended.
		TraceLog.setServiceUrl(RequestUrls.LOG_UPLOAD + AppConfig.APP_SP);
	}

	/**
	 * 上传历史日志文件
	 * 
	 * @param con
	 *            Context
	 */
	public static void logUploadHistoryFile(Context con) {
		if (isTraceLog) {
			// The application context is passed on rather than the caller's context.
			TraceLog.uploadHistory(con.getApplicationContext());
		}
	}

	/**
	 * 记录网络请求
	 * 
	 * @param json
	 *            请求的参数
	 * @param url
	 *            请求的url
	 */
	public static void logNetSend(String json, String url) {
		if (isTraceLog) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", url);
			map.put("json", json);
			TraceLog.trace(3, map);
		}
	}

	/**
	 * 记录网络返回值
	 * 
	 * @param responseBody
	 *            返回值
	 */
	public static void logNetResult(byte[] responseBody) {
		if (isTraceLog) {
			Map<String, String> map = new HashMap<String, String>();
			// The response bytes are decoded with the platform default charset.
			map.put("result", new String(responseBody));
			TraceLog.trace(4, map);
		}
	}

	/**
	 * 记录网络错误日志
	 * 
	 * @param error
	 *            错误信息
	 * @param url
	 *            错误请求的url
	 */
	public static void logNetError(String error, String url) {
		if (isTraceLog) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("error", error);
			map.put("url", url);
			TraceLog.trace(5, map);
		}
	}

	/**
	 * 记录点击按钮按下的日志
	 * 
	 * @param btn
	 *            按钮名称
	 */
	public static void logClickBtn(String btn) {
		if (isTraceLog) {
			// Plain-string entries like this one carry no field names, unlike the map-based
			// entries.
			TraceLog.trace(2, btn);
		}
	}

	/**
	 * 记录异常日志
	 * 
	 * @param info
	 *            异常信息
	 */
	public static void logException(String info) {
		if (isTraceLog) {
			TraceLog.trace(6, info);
		}
	}

	/**
	 * 登录记录日志
	 * 
	 * @param userno
	 *            用户名
	 * @param phone_no
	 *            手机号
	 */
	public static void logLogin(String userno, String phone_no) {
		if (isTraceLog) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userid", userno);
			map.put("phone_no", phone_no);

			// The user number is stored under the key "userid", not under its parameter name.
			TraceLog.trace(7, map);
		}
	}

}
