/*
 * Sends error reports to the server, one POST per call. The first getInstance call builds the
 * single reporter from the given context and reads the app version and device details into static
 * strings. report then merges those fields with the call's arguments into a map and passes it
 * through AppUtils.buildRequest. It posts the resulting JSON text to ERROR_INFO_UPLOAD_URL.
 * Replies and failures are only logged through requestListener; nothing is retried or stored
 * locally.
 */
package cn.com.privador.android.payment.common.error;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.util.LogUtil;

import com.android.http.LoadControler;
import com.android.http.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ErrorReporter {

	private static String VerCode = null;

	private static String VerName = null;

	private static String OSName = null;

	private static String OSVer = null;

	private static String OEM = null;

	private static String PhoneType = null;

	private LoadControler mLoadControler;

	private static ErrorReporter errorReporter = null;

	private Context mContext = null;

	private ErrorReporter(Context _context) {
		mContext = _context;
		initPhoneState();
	}

	/**
	 * Later calls ignore their context, because the reporter keeps the one it was first built
	 * with.
	 */
	public static ErrorReporter getInstance(Context _context) {

		if (errorReporter == null) {
			errorReporter = new ErrorReporter(_context);
		}
		return errorReporter;
	}

	private void initPhoneState() {
		String VerNam = null;
		int VerCod = 0;
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
			VerNam = pInfo.versionName;
			VerCod = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup fails, the version code becomes "0" and the version name stays
		// null.
		VerCode = VerCod + "";
		VerName = VerNam;
		// The OS name is fixed at "00" for every report.
		OSName = "00";
		OSVer = Build.VERSION.RELEASE;
		OEM = Build.BRAND;
		PhoneType = Build.MODEL;
	}

	/**
	 * 上传错误信息
	 * 
	 * @param ErrorType 错误类型
	 * @param Action 功能名称
	 * @param APP_ID  模块ID
	 * @param Class_Name  错误所在代码行
	 * @param phone  手机号
	 * @param userId  用户名
	 * @param Content  错误内容
	 */
	public void report(String ErrorType, String Action, String APP_ID, String Class_Name,
			String phone, String userId, String Content) {
		String buildJson = buildJSON(ErrorType, Action, APP_ID, Class_Name, phone, userId, Content)
				.toString();
		// Action id 0 is passed for every upload, so the listener cannot tell reports apart by it.
		RequestManager.getInstance().post(RequestUrls.ERROR_INFO_UPLOAD_URL, buildJson, requestListener, 0);
	}

	RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

		public void onSuccess(String ret, String url, int actionId) {
			// An empty reply is ignored; any other reply is parsed and logged only.
			if (!TextUtils.isEmpty(ret)) {
				JSONObject retData = StringUtils.stringToJSONObject(ret);
				LogUtil.e("ErrorReport", "========" + retData);
			}
		}

		public void onError(String msg, String url, int actionId) {
			LogUtil.e("sendError", msg);
		}

		public void onRequest() {

		}
	};

	private JSONObject buildJSON(String ErrorType, String Action, String APP_ID, String Class_Name,
			String phone, String userId, String Content) {
		Map<String, Object> data_map = new HashMap<String, Object>();
		data_map.put("VER_CODE", VerCode);
		data_map.put("VER_NAME", VerName);
		data_map.put("OS_NAME", OSName);
		data_map.put("OS_VER", OSVer);
		data_map.put("OEM", OEM);
		data_map.put("PHONE_TYPE", PhoneType);
		data_map.put("ERROR", ErrorType);

		data_map.put("ACTION", Action);
		data_map.put("APP_ID", APP_ID);
		data_map.put("CLASS_NAME", Class_Name);
		data_map.put("CONTENT", Content);
		data_map.put("PHONE", phone);
		data_map.put("SP", AppConfig.APP_SP);

		// Error code, order id and amount are always sent as empty strings.
		data_map.put("ERROR_CODE", "");
		data_map.put("USER_ID", userId);
		data_map.put("ORDER_ID", "");
		data_map.put("AMOUNT", "");
		// The map goes to AppUtils.buildRequest under the name CLIENT_ERROR_INFO with the flag
		// true, and the string it returns is parsed back into a JSONObject for report to
		// serialize.
		String buildRequest = AppUtils.buildRequest(data_map, "CLIENT_ERROR_INFO", true);
		LogUtil.e("errorReport", "加密后的报文:" + buildRequest);
		return StringUtils.stringToJSONObject(buildRequest);

	}
}
