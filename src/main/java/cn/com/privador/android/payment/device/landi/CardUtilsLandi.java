/*
 * Static helpers that drive a card reader through LandiMPOSBlock and turn its string and map
 * replies into JSON whose "state" is "9000" on success. getCardCipher waits for a swipe or an
 * inserted chip card, then runs either a chip session or PIN entry with track reading, and packs
 * the fields into one length-prefixed "mData" string. getCardNo and getCardNoCipher read the plain
 * or ciphered PAN. signIn loads three keys in a fixed order, each started only from the previous
 * load's success callback, and reports to a Handler.
 */
package cn.com.privador.android.payment.device.landi;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.com.privador.android.payment.PaymentApp;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡封装
 */
public class CardUtilsLandi {

	private static final String SWIPE_OR_INSERT_TIP = "请刷卡或插IC卡";
	private static final String SWIPE_TIP = "请刷卡";
	private static final String TAG = "CardUtilsLandi";
	/**
	 * Passed as the timeout argument of every waitingCard call here; INPUTPIN_TIMEOUT goes to PIN
	 * entry.
	 */
	private static final int WAITCARD_TIMEOUT = 30;
	private static final int INPUTPIN_TIMEOUT = 60;

	/**
	 * Only static methods are offered, so no instance is ever made.
	 */
	private CardUtilsLandi() {

	}

	/**
	 * 关闭设备,如果已连接
	 * 
	 * @param landi
	 */
	public static void closeDevice(final LandiMPOSBlock landi) {
		// Closing runs on a new thread so the caller is not blocked; when not connected nothing
		// happens.
		if (landi.isConneected()) {
			new Thread(new Runnable() {
				public void run() {

					LogUtil.e(TAG, "close device runnable");
					landi.closeDevice(null);
				}
			}).start();
		}
	}

	public static String PBOCStop(LandiMPOSBlock landi) {
		return landi.PBOCStop();

	}

	/**
	 * 获取密文
	 * 
	 * @param landi
	 * @param amount
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject getCardCipher(LandiMPOSBlock landi, String amount) throws JSONException {

		JSONObject obj = new JSONObject();

		// Padded to twelve digits, e.g. "150" becomes "000000000150"; that same string goes to
		// waitingCard, the chip parameters and PIN entry.
		amount = amountFormat(amount);

		// "01" is handled as a chip card and "00" as a magnetic card; any other four-character
		// reply becomes the state, and other lengths leave only sn and pn.
		String type = landi.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, amount, SWIPE_OR_INSERT_TIP, WAITCARD_TIMEOUT);
		LogUtil.e(TAG, type);

		// Both serials are added whatever the card outcome, from device-info keys D_SN and C_SN.
		obj.put("sn", landi.getDeviceInfo().get("D_SN"));
		obj.put("pn", landi.getDeviceInfo().get("C_SN"));
		if (type.contentEquals("01")) {
			// IC卡
			obj.put("type", type);
			StartPBOCParam parameter = new StartPBOCParam();

			parameter.setTransactionType((byte) 0x30);
			parameter.setAuthorizedAmount(amount);
			parameter.setOtherAmount("000000000000");
			parameter.setDate(getDate());
			parameter.setTime(getTime());
			parameter.setForbidContactCard(false);
			parameter.setForceOnline(true);
			parameter.setForbidMagicCard(false);
			parameter.setForbidContactlessCard(false);

			HashMap<String, String> ICmap = landi.startPBOC(parameter);

			// The reader's State is copied as it stands; mData is added only when it equals
			// "9000".
			String code = ICmap.get("State");
			obj.put("state", code);

			if (code.contentEquals("9000")) {
				String mData = modifyICCardData(ICmap);
				obj.put("mData", mData);
			}

		} else if (type.contentEquals("00")) {
			// 磁卡
			obj.put("type", type);

			InputPinParameter inputPinParameter = new InputPinParameter();

			inputPinParameter.setTimeout(INPUTPIN_TIMEOUT);
			inputPinParameter.setAmount(amount);

			// One reader call takes the PIN and then returns Track2, Track3 and PinBlock, which
			// become mData on success.
			HashMap<String, String> magneticMap = landi.inputPinAndGegetTrack(inputPinParameter);

			String code = magneticMap.get("State");
			obj.put("state", code);

			if (code.contentEquals("9000")) {
				LogUtil.e("track", "state:" + magneticMap.get("State"));
				String mData = modifyMagneticCardData(magneticMap.get("Track2"), magneticMap.get("Track3"), magneticMap.get("PinBlock"));

				obj.put("mData", mData);

			}

		} else {
			if (type.length() == 4) {
				obj.put("state", type);
			}
		}

		return obj;

	}

	public static JSONObject getCardNo(LandiMPOSBlock landi) throws JSONException {

		JSONObject obj = new JSONObject();

		// A zero amount is shown, and both card kinds are accepted.
		String type = landi.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, "000000000000", SWIPE_OR_INSERT_TIP, WAITCARD_TIMEOUT);

		if (type.contentEquals("00") || type.contentEquals("01")) {
			String pan = landi.getPANPlain();
			// An empty PAN yields state "0000", a four-character PAN is taken as an error code,
			// and anything else is returned under "result".
			if (TextUtils.isEmpty(pan)) {
				obj.put("state", "0000");
			} else if (pan.length() == 4) {
				obj.put("state", pan);
			} else {
				obj.put("state", "9000");
				obj.put("result", pan);
			}

		} else {
			// Other four-character replies become the state with a failure message; any other
			// reply gives an empty object.
			if (type.length() == 4) {
				obj.put("state", type);
				obj.put("result", "获取卡号失败");
			}
		}

		return obj;

	}

	public static JSONObject getCardNoCipher(LandiMPOSBlock landi) throws JSONException {

		JSONObject obj = new JSONObject();

		// Only a swipe is accepted here, and a successful cipher is returned under "cardNo" rather
		// than "result".
		String type = landi.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_CARD, "000000000000", SWIPE_TIP, WAITCARD_TIMEOUT);

		if (type.contentEquals("00")) {
			String cipher = landi.getPANCipher();
			if (TextUtils.isEmpty(cipher)) {
				obj.put("state", "0000");
			} else if (cipher.length() == 4) {
				obj.put("state", cipher);
			} else {
				obj.put("state", "9000");
				obj.put("cardNo", cipher);
			}

		} else {
			if (type.length() == 4) {
				obj.put("state", type);

			}
		}

		return obj;

	}

	public static JSONObject getDataFromKeyboard(LandiMPOSBlock landi, String inStr, int timeOut) throws JSONException {


		JSONObject obj = new JSONObject();

		HashMap<String, String> keyBoardMap = landi.getDataFromKeyboard(inStr, timeOut);

		if (keyBoardMap != null) {

			// "success" maps to "9000" with outStr as the result; "error" uses outStr as the state
			// and msg as the result. A null map or any other state gives an empty object.
			String code = keyBoardMap.get("state");
			if (!TextUtils.isEmpty(code)) {
				if (code.contentEquals("success")) {
					obj.put("state", "9000");
					obj.put("result", keyBoardMap.get("outStr"));
				} else if (code.contentEquals("error")) {
					obj.put("state", keyBoardMap.get("outStr"));
					obj.put("result", keyBoardMap.get("msg"));
				}
			}
		}

		return obj;
	}

	public static String inputDCData(LandiMPOSBlock landi, String outDcData, String responseCode) throws JSONException {

		// Each branch builds a 24-character string whose first four characters are later dropped.
		// For example, tag91 "1122334455667788AABB" gives temp "910A1122334455667788AABB", and
		// only the tag value is sent.
		String temp = "";
		// An empty responseCode sends twenty F characters whatever outDcData holds; a missing tag
		// or empty outDcData sends twenty zeros.
		if (!TextUtils.isEmpty(responseCode)) {
			if (!TextUtils.isEmpty(outDcData)) {
				// tag 91 with its value, wherever it stands in outDcData
				String tag91 = ToolUtils.getTLV(outDcData, "91");
				if (tag91 != null) {
					temp = "910A" + tag91;

				} else {
					temp = "910A00000000000000000000";
				}

			} else {
				temp = "910A00000000000000000000";
			}
		} else {
			temp = "FFFFFFFFFFFFFFFFFFFFFFFF";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("008200000a").append(temp.substring(4));
		// The reader's reply is returned as it comes, without checking.
		String tempString = landi.sendApduString(sb.toString());
		LogUtil.e(TAG, "inputDcData:" + sb.toString());
		LogUtil.e(TAG, "银行卡认证返回码：" + tempString);
		return tempString;

	}

	/** 签到 */
	public static void signIn(final Context mContext, final Handler mHandler, String pinKey,

	String magneticKey, String macKey,

	String checkValuePin, String checkValueMagnetic, String checkValueMac) {

		final LandiMPOSBlock landi = LandiMPOSBlockImpl.getInstance(mContext);

		// Each listener starts the next key load only on success, so the order is PIN, track, then
		// MAC key, and any failure ends the chain with the same error message.
		LoadKeyListener liPin = new LoadKeyListener() {

			@Override
			public void onResult(boolean result) {

				if (result) {
					LoadKeyListener liTrack = new LoadKeyListener() {
						@Override
						public void onResult(boolean result) {

							if (result) {
								LoadKeyListener liMac = new LoadKeyListener() {
									@Override
									public void onResult(boolean result) {

										if (result) {
											// The flag is set only after all three loads succeed;
											// sendHandler then gets null text and code 6.
											PaymentApp.isKeyForSign = true;
											ToolUtils.sendHandler(mHandler, null, 6);
										} else {
											ToolUtils.sendHandler(mHandler, ResourceUtil.getStringById(mContext, "R.string.checking_error"), 1);
										}

									}

								};
								landi.loadMacKey(macKey, checkValueMac, liMac);

							} else {

								ToolUtils.sendHandler(mHandler, ResourceUtil.getStringById(mContext, "R.string.checking_error"), 1);
							}

						}

					};
					landi.loadTrackKey(magneticKey, checkValueMagnetic, liTrack);

				} else {
					ToolUtils.sendHandler(mHandler, ResourceUtil.getStringById(mContext, "R.string.checking_error"), 1);
				}

			}
		};
		landi.loadPinKey(pinKey, checkValuePin, liPin);
	}

	/**
	 * 组装数据: MData = IC卡磁道2数据+IC卡有效期+IC卡序列号+IC卡密码+IC卡数据域+
	 * IC卡磁道2数据=卡号+磁道等效分隔符+有效期(YYMM)+3位服务码+PVK+dCVV
	 * 
	 * @param cardInfo
	 *            读取IC卡返回的信息
	 */
	private static String modifyICCardData(HashMap<String, String> cardInfo) {

		LogUtil.e(TAG, "State:" + cardInfo.get("State"));
		LogUtil.e("PanSerial:", cardInfo.get("PanSerial"));

		// Each field is prefixed with its decimal character count, e.g. a 37-character Track2
		// becomes "37" plus the track; missing or empty fields add nothing.
		StringBuffer result = new StringBuffer();
		result.append(modifyDec00(cardInfo.get("Track2"))).append(modifyDec00(cardInfo.get("ExpireData"))).append(modifyDec00(cardInfo.get("PanSerial"))).append(modifyDec00(cardInfo.get("PwdData"))).append(modifyDec00(cardInfo.get("ICCardData")));

		return result.toString();

	}

	/**
	 * 磁卡数据: MData=T2+T3+Pin T2==磁道2数据 T3=磁道3数据 Pin=Pin值值域
	 * 
	 * @param t2
	 * @param t3
	 * @param pinBlock
	 */
	private static String modifyMagneticCardData(String t2, String t3, String pinBlock) {

		// Each track is tagged "02" or "03" and then given a hex byte-count prefix; the PIN block
		// is appended with no prefix.
		StringBuffer sb = new StringBuffer();
		if (!TextUtils.isEmpty(t2)) {
			sb.append("02");
			sb.append(modifyHex00(t2));
		}
		if (!TextUtils.isEmpty(t3)) {
			sb.append("03");
			sb.append(modifyHex00(t3));
		}
		if (!TextUtils.isEmpty(pinBlock)) {
			// pin码域
			sb.append(pinBlock);

		}
		return sb.toString();
	}

	/** 长度不足两个字符用0补齐 <十六进制> */
	private static String modifyHex00(String src) {
		StringBuffer dest = new StringBuffer();

		if (!TextUtils.isEmpty(src)) {
			int len = src.length();
			// The byte count is half the character count, in hex: 40 characters gives "14" and 10
			// gives "5", padded to "05". An odd length is rounded down.
			String lenStr = Integer.toHexString(len / 2);

			if (lenStr.length() % 2 == 0) {
				dest = dest.append(lenStr).append(src);
			} else {
				dest = dest.append("0").append(lenStr).append(src);
			}
		}

		return dest.toString();
	}

	/** 长度不足两个字符用0补齐 <十进制> */
	private static String modifyDec00(String src) {
		StringBuffer dest = new StringBuffer();
		if (!TextUtils.isEmpty(src)) {

			int len = src.length();
			// A count with an odd number of digits gets a leading zero: 9 becomes "09", and 100
			// becomes "0100".
			String lenStr = len + "";
			if (lenStr.length() % 2 == 0) {
				dest = dest.append(len).append(src);
			} else {
				dest = dest.append("0").append(len).append(src);
			}

		}

		return dest.toString();

	}

	/**
	 * 12位数+补全0
	 * 
	 * @param amount
	 * @return
	 */
	public static String amountFormat(String amount) {

		// Empty input becomes twelve zeros; a non-numeric amount makes Long.valueOf throw
		// NumberFormatException. Values longer than twelve digits are not cut.
		if (TextUtils.isEmpty(amount)) {
			amount = "0";
		}
		return String.format(Locale.CHINA, "%012d", Long.valueOf(amount));

	}

	private static String getDate() {
		Date d = new Date();
		// Six digits from the device clock, two each for year, month and day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.CHINA);
		return sdf.format(d);
	}

	private static String getTime() {
		Date d = new Date();
		// Hours on the 24-hour clock, then minutes and seconds, each two digits.
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.CHINA);
		return sdf.format(d);
	}
}
