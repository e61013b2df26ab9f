/*
 * Drives a PSAM card reader through the static PSamCardApi and turns the headset interface on and
 * off through DovilaSDKInterface. Results come back as JSONObjects whose "state" field carries a
 * four-character code. Device identity comes from the PSAM number and device SN in getPSAMNo,
 * getSupPaySnAndPn and checkEquipment. ReadCardSupPay reads encrypted card data with
 * ReadCardCipher, and inputDCData sends a reply built from a response code and an outDcData string
 * through BANK_RESPONSE.
 */
package cn.com.privador.android.payment.device.suppay;

import android.content.Context;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.suppay.controller.SuppayController;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import cn.com.privador.android.payment.device.utils.SecurityUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;
import cn.com.whty.DovilaSDKLib.DovilaSDKInterface;

import com.cylalix.pSamCardLib.PSamCardApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadCardSupPay implements SuppayController {

	public static final String CONSUMPTION = "00";

	public static final String BALANCE = "31";
	private static ReadCardSupPay readCardSupPay;
	private static Context mContext;
	/**
	 * Appended as the final field of the command built in ReadCardCipher.
	 */
	private static final String TIME_OUT = "3C";

	/**
	 * Overwrites the static mContext, so creating any new instance also changes the Context used
	 * by the shared one.
	 */
	public ReadCardSupPay(Context context) {
		mContext = context;
	}

	/**
	 * The first call's Context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static ReadCardSupPay getInstance(Context context) {
		if (readCardSupPay == null) {
			readCardSupPay = new ReadCardSupPay(context);
		}
		return readCardSupPay;
	}

	@Override
	public void init() {
		try {
			DovilaSDKInterface.handleHeadSet(mContext, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		try {
			DovilaSDKInterface.handleHeadSet(mContext, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject getPSAMNo() throws JSONException {
	JSONObject obj = new JSONObject();
		byte[] tempstr_result = PSamCardApi.Return_PSAMNo();
		String SN = PSamCardApi.GET_DEVICE_SN();
		// Gives 9001 if either the PSAM number or the SN is missing; otherwise pn is the
		// upper-cased hex of the PSAM bytes.
		if (tempstr_result == null|| TextUtils.isEmpty(SN)) {
			obj.put("state", "9001");
			return obj;
		}
		String result = SecurityUtil.hexEncode(tempstr_result).toUpperCase();
		obj.put("state", "9000");
		obj.put("pn", result.toUpperCase());
		obj.put("sn", SN);
		return obj;
	}
	
	public void getSupPaySnAndPn(GetSnAndPnListener getSnListener) throws Exception {
		JSONObject obj = new JSONObject();
		String pn = SecurityUtil.hexEncode(PSamCardApi.Return_PSAMNo()).toUpperCase();
		String sn = PSamCardApi.GET_DEVICE_SN();

		// Emptiness is tested on the encoded string, and the JSON goes to the listener instead of
		// being returned.
		if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(pn)) {
			obj.put("state", "9001");
		} else {
			obj.put("state", "9000");
			obj.put("sn", sn);
			obj.put("pn", pn);
		}
		getSnListener.onGetSnAndPnResult(obj);
	}
	
	@Override
	public JSONObject getCardNo(byte[] random) throws JSONException {
		JSONObject obj = new JSONObject();
		// Only the last four hex characters of the reply are kept, stored as state; for example, a
		// reply ending in bytes 0x90 0x00 gives state "9000". A null reply makes the method return
		// null rather than a JSON with an error state.
		byte[] returnvalue = PSamCardApi.Return_PAN(random);
		String returnCode = null;
		if (returnvalue != null) {
			returnCode = SecurityUtil.hexEncode(returnvalue);
			returnCode = returnCode.substring(returnCode.length() - 4,
					returnCode.length());
			LogUtil.e("supperUtils", returnCode);
			obj.put("state", returnCode);
		} else {
			LogUtil.e("supperUtils", "returnCode: null");
			obj = null;
		}
		return obj;
	}

	@Override
	public JSONObject ReadCardCipher(String mdKey, String cash,
			String submitTime) throws JSONException {
		JSONObject obj;
		try {
			String payType = DeviceUtils.getTransType(cash);
			String amount = ToolUtils.amountFormat(cash);
			// Hex command: formatted amount, then submitTime without its first two characters (a
			// 14-character value adds its last 12), then the type derived from cash, then mdKey,
			// then TIME_OUT.
			String mdaData = amount + submitTime.substring(2) + payType+ mdKey + TIME_OUT;
			String tempstr_result = null;
			String returnCode = null;
			obj = new JSONObject();
			byte[] temp_str = PSamCardApi.Return_PSAMNo();
			String SN = PSamCardApi.GET_DEVICE_SN();
			// The trade request is sent before the PSAM and SN results are checked, so it runs
			// even when those come back empty.
			byte[] rspcode = PSamCardApi.COMBIN_TRADE_REQ(SecurityUtil.hexDecode(mdaData));
			if (temp_str != null && rspcode != null && SN != null) {

				String PN = SecurityUtil.hexEncode(temp_str).toUpperCase();
				tempstr_result = SecurityUtil.hexEncode(rspcode).toUpperCase();
				LogUtil.d("supperUtils", "返回的卡片密文数据: " + tempstr_result);

				// The last four hex characters are the status. On 9000, a reply "01ABCD9000" gives
				// type "01" and mData "ABCD", and pn drops its last four characters.
				returnCode = tempstr_result.substring(
						tempstr_result.length() - 4, tempstr_result.length());
				LogUtil.e("supperUtils", "returnCode: " + returnCode);
				/**
				 * 读卡成功, 返回密文
				 */
				if ("9000".equals(returnCode)) {
					String readType = tempstr_result.substring(0, 2);
					String mData = tempstr_result.substring(2,
							tempstr_result.length() - 4);
					obj.put("state", "9000");
					obj.put("type", readType);
					obj.put("sn", SN);
					obj.put("pn", PN.substring(0, PN.length() - 4));
					obj.put("mData", mData);

				} else if ("9F27".equals(returnCode)) {
					obj.put("state", "8027");
				} else {
					obj.put("state", returnCode);
				}
			} else {
				// Any null among the PSAM number, the SN or the trade reply gives 8006.
				LogUtil.e("supperUtils", "取消操作");
				obj.put("state", "8006");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			TraceLogUtil.logException(ex.toString());
			obj = null;
		}
		return obj;

	}

	@Override
	public void exit() {
		try {

			PSamCardApi.stop();
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	@Override
	public JSONObject checkEquipment() throws JSONException {
		JSONObject obj = new JSONObject();
		byte[] tempstr_result = PSamCardApi.Return_PSAMNo();
		String s = PSamCardApi.GET_DEVICE_SN();
		// Same check as getPSAMNo, but the PSAM number is stored as encoded, without upper-casing,
		// under PSAM_NO, and the SN under SN.
		if (tempstr_result == null || TextUtils.isEmpty(s)) {
			obj.put("state", "9001");
			return obj;
		}
		String result = SecurityUtil.hexEncode(tempstr_result);
		obj.put("state", "9000");
		obj.put("PSAM_NO", result);
		obj.put("SN", s);
		return obj;
	}

	@Override
	public void inputDCData(String outDcData, String responseCode)
			throws JSONException {
		LogUtil.d("supperUtils", "组装回包指令..");
		String inputDcData = "";
		LogUtil.e("supperUtils", "responseCode: " + responseCode);
		LogUtil.e("supperUtils", "outDcData: " + outDcData);
		// When the code is 00 and outDcData holds tag 91, the reply is the code's ASCII form, then
		// 910A, then the first 20 hex characters (10 bytes) of that value. A 00 code without tag
		// 91, or any other non-empty code, gets zeros in that place.
		if (!TextUtils.isEmpty(responseCode) && "00".equals(responseCode)) {
			if (!TextUtils.isEmpty(outDcData)
					&& ToolUtils.getTLV(outDcData, "91") != null) {
				inputDcData = ToolUtils.StringToAsciiString(responseCode)
						+ "910A"
						+ ToolUtils.getTLV(outDcData, "91").substring(0, 20);

			} else {
				LogUtil.d("supperUtils", "银联返回DCData为空或未找到TAG 91");
				inputDcData = ToolUtils.StringToAsciiString(responseCode)
						+ "910A00000000000000000000";
			}
		} else if (!TextUtils.isEmpty(responseCode)
				&& !"00".equals(responseCode)) {
			LogUtil.d("supperUtils", "银联有响应,且返回非00");
			inputDcData = ToolUtils.StringToAsciiString(responseCode)
					+ "910A00000000000000000000";
		} else if (TextUtils.isEmpty(responseCode)) {
			LogUtil.d("supperUtils", "银联无响应,无返回");
			inputDcData = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		}

		LogUtil.e("supperUtils", "回包指令: " + inputDcData);

		// The BANK_RESPONSE reply is only logged; the method reports no status to its caller.
		byte[] tempres = PSamCardApi.BANK_RESPONSE(SecurityUtil
				.hexDecode(inputDcData));
		String response = SecurityUtil.hexEncode(tempres).toUpperCase();
		LogUtil.e("supperUtils", "回包返回:" + response);
	}

}
