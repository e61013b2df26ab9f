/*
 * Builds and reads the JSON envelopes of the business server and offers small app helpers.
 * Requests go out as buildRequest text. Replies are checked with isDataError and, when that is
 * true, explained through getCommonError. The remaining helpers are independent and share no
 * state: hashing, password strength, resource and folder look-ups, and ending the process.
 */
package cn.com.privador.android.payment.common;

import android.app.Activity;
import android.content.Context;

import cn.com.privador.android.payment.activity.BaseActivity;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the business-server requests (the JSON envelope, its return code and error text, MD5 of
 * passwords) and of the app (name, sign-image folder, raw text, exit).
 */
public class AppUtils {

	/** ACTION_RETURN_CODE of a successful business-server reply. */
	public static final String SUCCESS_CODE = "000000";

	public static String buildRequest(Map<String, Object> info, String actionName, boolean encrypt) {
		// Builds the same envelope without a TOKEN field.
		return buildRequest(info, actionName, null, encrypt);
	}

	/**
	 * {"ACTION_NAME": actionName, "ACTION_INFO": info} with info as a JSON object, or, when encrypt is
	 * set, as SecurityUtil.encode of its JSON text. A token, when given, goes along as "TOKEN".
	 */
	public static String buildRequest(Map<String, Object> info, String actionName, String token, boolean encrypt) {
		JSONObject infoJson = new JSONObject(info);
		JSONObject request = new JSONObject();
		try {
			request.put("ACTION_NAME", actionName);
			// With encrypt set, ACTION_INFO is a string rather than a nested object. For example,
			// info {"A":1} with action "login", no token and no encryption gives
			// {"ACTION_NAME":"login","ACTION_INFO":{"A":1}}, though key order may differ.
			request.put("ACTION_INFO", encrypt ? SecurityUtil.encode(infoJson.toString()) : infoJson);
			if (token != null) {
				request.put("TOKEN", token);
			}
		} catch (JSONException e) {
			// A failure here is only printed. The text of whatever fields were already put is
			// still returned.
			e.printStackTrace();
		}
		return request.toString();
	}

	/** True unless the reply carries the success code. */
	public static boolean isDataError(JSONObject result) {
		return result == null || !SUCCESS_CODE.equals(result.optString("ACTION_RETURN_CODE"));
	}

	/** The server's error text, or a text naming the return code when it sends none. */
	public static String getCommonError(JSONObject result) {
		if (result == null) {
			return "服务器返回数据错误";
		}
		String msg = result.optString("ACTION_RETURN_MSG");
		if (msg.length() > 0) {
			return msg;
		}
		// A reply with no message and no code reads as code 999999. With code "100001" and an
		// empty message, the text ends in "(100001)".
		return "请求失败(" + result.optString("ACTION_RETURN_CODE", "999999") + ")";
	}

	/** MD5 of the UTF-8 bytes, as 32 lowercase hex characters. */
	public static String encryptMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask keeps negative bytes to two digits; for example, byte -1 becomes "ff"
				// rather than a sign-extended value.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so neither catch is expected to
			// run. A null text instead throws from getBytes.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 1 weak, 2 middle, 3 strong: how many of digits, letters and other characters the password mixes. */
	public static int getPswLevel(String password) {
		boolean digit = false, letter = false, other = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (Character.isDigit(c)) {
				digit = true;
			} else if (Character.isLetter(c)) {
				letter = true;
			} else {
				other = true;
			}
		}
		// For example, "abc123" gives 2 and "a1!" gives 3. Letters include non-Latin ones such as
		// Chinese characters.
		int kinds = (digit ? 1 : 0) + (letter ? 1 : 0) + (other ? 1 : 0);
		// An empty password counts no kinds and still gets level 1.
		return Math.max(kinds, 1);
	}

	public static String getApplicationName(Activity activity) {
		return activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
	}

	/** A string resource by its "R.string.x" name (ResourceUtil does the look-up). */
	public static String getAppStringById(Context context, String name) {
		return ResourceUtil.getAppStringById(context, name);
	}

	/** True when a card reader is connected; otherwise says so. */
	public static boolean isDeviceReady(BaseActivity activity) {
		if (!DeviceUtils.hasDevice) {
			activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unconnected"));
		}
		return DeviceUtils.hasDevice;
	}

	/** The folder of the signature images, in the app's files. */
	public static String getSignDir(Context context) {
		// Only builds the path; the folder is not created here.
		return new File(context.getFilesDir(), "sign").getAbsolutePath();
	}

	/** A raw resource as UTF-8 text. */
	public static String loadTextFromResource(Context context, int rawId) throws IOException {
		InputStream in = context.getResources().openRawResource(rawId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns -1, and the stream is closed even when reading fails.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/** Ends the app's process, and with it every activity. */
	public static void appExit() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
