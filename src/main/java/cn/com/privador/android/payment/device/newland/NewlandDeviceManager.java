/*
 * Drives a card terminal and a contactless card module for payments: it turns card and PIN data
 * into hex strings, loads working keys, and runs a stored-value purchase as a sequence of APDU
 * commands. Swipe results go through getSwipCardInfo, which builds padded track data, gets an
 * encrypted PIN from doPinInput and passes the joined string to getObjData. IC results take the
 * same route through getICDataInfo. Both store the card number in PayCommonInfo, and
 * purchasePrepar stores card details in PayCommonInfo.cv48. purchasePrepar must run before
 * purchase; chkPurchase powers the card on again and sends a command built from the next card
 * transaction number.
 */
package cn.com.privador.android.payment.device.newland;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.com.privador.android.payment.PaymentApp;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.newland.controller.NewlandController;
import cn.com.privador.android.payment.device.utils.SecurityUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.quickpass.QPCardModule;
import com.newland.mtype.module.common.quickpass.QPCardType;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NewlandDeviceManager {

	// 连接设备
	public static void connectDevice(NewlandController controller, Handler h)
			throws Exception {
		NewlandControllerImpl.getInstance().connect();
	}

	/**
	 * 交易指令用的检测银行卡
	 */
	public static void getCardCipher(NewlandController controller,
			String money, long timerout, SimpleTransferListener TransferListener)
			throws Exception {

		// Starts a transfer that accepts either a swiped or an inserted card. The money string is
		// parsed as a BigDecimal, and the timeout is in milliseconds. The outcome reaches the
		// caller only through the listener's callbacks, not through a return value.
		controller.startTransfer(new OpenCardType[] { OpenCardType.SWIPER,
				OpenCardType.ICCARD }, "请刷磁条卡/插入IC卡", new BigDecimal(money),
				timerout, TimeUnit.MILLISECONDS,
				CardRule.ALLOW_LOWER, TransferListener);

	}

	/**
	 * 获取磁条卡信息
	 */
	public static JSONObject getSwipCardInfo(NewlandController controller,
			SwipResult swipRslt, BigDecimal amt) {

		final String TAG = "getCardCipher";

		byte[] SecondTrack = null;
		byte[] ThirdTrack = null;

		// 磁道信息
		SecondTrack = swipRslt.getSecondTrackData();
		ThirdTrack = swipRslt.getThirdTrackData();
		// A missing second track becomes an empty string, so the length prefix below still gets
		// built, with a count of zero.
		String Track2 = (SecondTrack == null ? ""
				: Dump.getHexDump(SecondTrack).replaceAll(" ", ""));
		LogUtil.e(TAG, "Track2 length:" + Track2.length());
		// The hex text is prefixed with a tag and with its byte count (hex length / 2) in two hex
		// digits. For example, 38 hex chars give a count of 19.
		Track2 = "02" + SecurityUtil.Int2HexStr((Track2.length() / 2), 2)
				+ Track2;
		String Track3 = (ThirdTrack == null ? ""
				: Dump.getHexDump(ThirdTrack).replaceAll(" ", ""));
		// The third track is added only when present, so an absent track adds no tag or length.
		if (!TextUtils.isEmpty(Track3)) {
			Track3 = "03" + SecurityUtil.Int2HexStr((Track3.length() / 2), 2)
					+ Track3;
		}
		String cardResult = Track2 + Track3;
		// 对卡磁道信息进行填充
		while ((cardResult.length() % 16) != 0) {
			cardResult += "80";
		}
		
		JSONObject data = null;
		JSONObject resultPinInfo = doPinInput(controller, swipRslt, amt);
		LogUtil.e(TAG, "pin state:" + resultPinInfo.optString("state"));
		try {
			// The layout getObjData expects is a two-char read type ("00" for swipe), then the
			// card data and PIN block, then a four-char state. When the PIN step failed, "data" is
			// empty and the state is a failure code, so getObjData returns only that state.
			cardResult = "00" + cardResult + resultPinInfo.optString("data")
					+ resultPinInfo.optString("state");
			PayCommonInfo.setMainAccount(swipRslt.getAccount().getAcctNo());
			data = getObjData(cardResult,controller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 磁条卡输入 PIN
	 */
	private static JSONObject doPinInput(NewlandController controller,
			SwipResult swipRslt, BigDecimal amt) {
		JSONObject data = new JSONObject();
		try {
			// The PIN entry is tied to the account hash id, with 6 passed as the length argument
			// and the amount shown in the prompt.
			PinInputEvent pinEvent = controller.startPininput(swipRslt
					.getAccount().getAcctHashId(),
					6, getPinInputMsg(amt.toString()));

			if (pinEvent == null) {
				data.put("state", "1006");
				return data;
			}
			// Joins the hex of the encrypted PIN and the KSN, strips the spaces, and keeps the
			// first 16 hex chars, which is 8 bytes.
			String PWD = Dump.getHexDump(pinEvent.getEncrypPin())
					+ Dump.getHexDump(pinEvent.getKsn());
			PWD = PWD.replaceAll(" ", "").substring(0, 16);
			// An all-zero block is reported as state 1007. A null event or any exception gives
			// 1006. Only a non-zero block returns "data" together with state 9000.
			if ("0000000000000000".equals(PWD)) {
				data.put("state", "1007");
				return data;
			} else {
				data.put("data", PWD);
				data.put("state", "9000");
				return data;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("pinInput", "pin输入异常");
			try {
				data = data.put("state", "1006");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return data;
		}
	}

	/*
	 * IC卡的安全认证数据
	 */
	public static JSONObject getICDataInfo(NewlandController
			newlandController, EmvTransInfo context) {
		JSONObject data = null;
		try {
			// Returns null when the online PIN block is all zeros, so the caller gets no data for
			// that case.
			if (context != null) {
				String temp = ISOUtils.hexString(context.getOnLinePin());
				if (temp.equals("0000000000000000")) {
					return null;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Packs the transaction's tag-55 fields, as listed by SimpleTransferListener.get55Tags,
		// into a TLV package whose hex forms the card data.
		TLVPackage tlvData = context.setExternalInfoPackage(SimpleTransferListener.get55Tags());
		
		String cardResult = ISOUtils.hexString(tlvData.pack());
		
		String PIN = ISOUtils.hexString(context.getOnLinePin());
		
		String mainAcctNo = context.getCardNo();
		
		try {
			// Uses the same layout as the swipe path, but with read type "01" and a fixed "9000"
			// state, so getObjData always takes its success branch here.
			cardResult = "01" + cardResult + PIN + "9000";
			PayCommonInfo.setMainAccount(mainAcctNo);
			data = getObjData(cardResult,newlandController);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	private static JSONObject getObjData(String cardResult,NewlandController controller) throws JSONException {
		JSONObject data = new JSONObject();
		LogUtil.d("newlandManage", "返回的卡片密文数据长度: " + cardResult.length());
		// The last four chars are the state. On success, the first two are the read type, and
		// everything between is returned as mData along with the device SN and CSN. For example,
		// "01ABCD9000" gives type "01" and mData "ABCD".
		String returnCode = cardResult.substring(cardResult.length() - 4,
				cardResult.length());
		LogUtil.e("newlandManage", "returnCode: " + returnCode);
		if ("9000".equals(returnCode)) {
			String readType = cardResult.substring(0, 2);
			String swipResult = cardResult.substring(2,
					cardResult.length() - 4);
			data.put("state", "9000");
			data.put("type", readType);
			data.put("sn", controller.getDeviceInfo().getSN());
			data.put("pn", controller.getDeviceInfo().getCSN());
			data.put("mData", swipResult);
		} else {
			data.put("state", returnCode);
		}

		return data;
	}
	
	/**
	 * 获取用户的输入
	 */
	public static String getDataFromKeyboard(NewlandController controller,
			String s, int i, int len, int timeOut) {
		return controller.getDataFromKeyboard(s, i, len, timeOut);
	}

	public static boolean signIn(NewlandController controller, String enWKPin,
			String enWKTrack, String enWKMac, String enKCVPin,
			String enKCVTrack, String enKCVMac) {
		boolean loadSuccess;
		try {
			// Loads the PIN, data-encryption and MAC keys in that order, each checked against its
			// own check value. A failure stops the chain, and PaymentApp.isKeyForSign is set only
			// after all three load. Any exception makes the result false.
			loadSuccess = controller.updateWorkingKey(WorkingKeyType.PININPUT,
					ISOUtils.hex2byte(enWKPin), ISOUtils.hex2byte(enKCVPin));
			if (loadSuccess) {
				loadSuccess = controller.updateWorkingKey(
						WorkingKeyType.DATAENCRYPT,
						ISOUtils.hex2byte(enWKTrack),
						ISOUtils.hex2byte(enKCVTrack));
				if (loadSuccess) {
					loadSuccess = controller.updateWorkingKey(
							WorkingKeyType.MAC,
							ISOUtils.hex2byte(enWKMac),
							ISOUtils.hex2byte(enKCVMac));
					if (loadSuccess) {
						LogUtil.d("工作key装载成功");
						PaymentApp.isKeyForSign = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			loadSuccess = false;
			LogUtil.d("工作key装载失败");
		}
		return loadSuccess;
	}

	/**
	 * 得到pin输入时的信息
	 */
	public static String getPinInputMsg(String amount) {
		// An empty amount gives null. Only the exact string "0" gets the bare password prompt, so
		// a value such as "0.00" gets the amount prompt.
		if (TextUtils.isEmpty(amount)) {
			return null;
		} else if (amount.equals("0")) {
			return "请输入密码:";
		} else {
			return "消费金额为:" + amount + "\n请输入密码:";
		}
	}
	
	/*
	 * 输入外部认证返回数据，并获取APDU返回信息
	 */
	public static void inputDCData(NewlandController controller,
			String outDcData, String responseCode) throws JSONException {
		LogUtil.e("CardUtilsMe31", "responseCode: " + responseCode);
		LogUtil.e("CardUtilsMe31", "DcData: " + outDcData);

		String inputDcData;
		// A missing or non-"00" response code, empty DC data, or no tag 91 all fall back to the
		// same fixed value.
		if (TextUtils.isEmpty(responseCode) || TextUtils.isEmpty(outDcData)
				|| responseCode.equals("00") == false) {
			inputDcData = "910A00000000000000000000";
		} else {
			if (ToolUtils.getTLV(outDcData, "91") == null) {
				LogUtil.d("supperUtils", "银联返回DCData中未找到TAG 91");
				inputDcData = "910A00000000000000000000";
			} else {
				// Tag 91 with its value, wherever it stands in outDcData.
				inputDcData = "910A" + ToolUtils.getTLV(outDcData, "91");
			}
		}

		LogUtil.e("CardUtilsMe31", "inputDcData: " + inputDcData);
		try {
			String ResultRES;
			// The first four chars ("910A") are dropped, and the rest is appended to the command
			// header. Errors from the card are only printed and not returned.
			ResultRES = controller.SendAPDU("008200000a"
					+ inputDcData.substring(4));
			LogUtil.e("CardUtilsMe31", "DCData returnCode: " + ResultRES);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JSONObject getCardNo(NewlandController controller, long timeout) throws JSONException {

		// 清屏
		JSONObject obj = new JSONObject();
		// Clears the screen before prompting, then asks the controller for the card number within
		// the timeout in milliseconds.
		controller.clearScreen();
		String ResultRES;
		String returnCode = null;
		ResultRES = controller.getCardNo("请刷磁条卡/插入IC卡", timeout,
				TimeUnit.MILLISECONDS);
		// The reply ends in a four-char state. On 9000 the rest is returned as "result" with a
		// trailing F removed. Otherwise "result" holds a failure message and "state" holds the
		// code.
		returnCode = ResultRES.substring(ResultRES.length() - 4,
				ResultRES.length());
		LogUtil.e("CardUtilsMe31", "returnCode: " + returnCode);
		if ("9000".equals(returnCode)) {
			obj.put("state", returnCode);
			obj.put("result",
					removeF(ResultRES.substring(0, ResultRES.length() - 4)));

		} else {
			obj.put("state", returnCode);
			obj.put("result", "获取卡号失败");
		}
		return obj;

	}

	/**
	 * 去除尾部的F
	 */
	private static String removeF(String acount) {
		// Removes only one trailing "F". For example, "6222F" becomes "6222".
		if (acount.substring(acount.length() - 1).equals("F")) {

			return acount.substring(0, acount.length() - 1);
		}
		return acount;
	}

	/*****************************************************************************************
	 * 补码落下金额,及读取信息
	 */
	public static String purchasePrepar(QPCardModule icmodule, String money,
			String terminalNo) {
		byte[] rsp = null;
		String rspStr = null;
		try {
			// 【2】卡片上电
			icmodule.powerOn(QPCardType.ACARD, 30);
			Log.e("【2】卡片上电", QPCardType.ACARD + " success");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("【2】卡片上电", QPCardType.ACARD + " Exception");
			return null;
		}

		// 【3】选择MF应用文件00A40000023F00
		Log.e("【3】选择MF应用", "00A40000023F00");
		try {
			rsp = icmodule.call(SecurityUtil.hexDecode("00A40000023F00"), 30,
					TimeUnit.SECONDS);
			if (rsp != null) {
				rspStr = SecurityUtil.hexEncode(rsp);
			}
			Log.e("【3】选择MF应用", (rsp == null ? "null" : SecurityUtil.hexEncode(rsp)));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("【3】选择MF应用", " Exception");
			return null;
		}

		// Continues only when the select reply ends with status 9000.
		if (rspStr == null || !(rspStr.endsWith("9000"))) {
			return null;
		}
		// 【4】选择15H文件00B095002F
		Log.e("【4】选择15H文件", "00B095002F");
		rsp = icmodule.call(SecurityUtil.hexDecode("00B095002F"), 30,
				TimeUnit.SECONDS);
		Log.e("【4】选择15H文件", (rsp == null ? "null" : SecurityUtil.hexEncode(rsp)));
		if (rsp != null) {
			rspStr = SecurityUtil.hexEncode(rsp);
			// Takes fixed hex offsets of the file reply as city code, card type and card number,
			// and stores them in the shared PayCommonInfo.cv48 map.
			String cityCode = rspStr.substring(18, 22);
			String cardType = rspStr.substring(22, 24);
			String cardNo = rspStr.substring(34, 44);
			PayCommonInfo.cv48.put("cityCode", cityCode);
			PayCommonInfo.cv48.put("cardType", cardType);
			PayCommonInfo.cv48.put("cardNo", cardNo);
			Log.e("json", "cityCode = " + cityCode);
			Log.e("json", "cardType = " + cardType);
			Log.e("json", "cardNo = " + cardNo);
		} else {
			return null;
		}

		// 【5】选择钱包应用5A4247475142
		Log.e("【5】选择钱包应用", "00A40400065A4247475142");
		rsp = icmodule.call(SecurityUtil.hexDecode("00A40400065A4247475142"),
				30, TimeUnit.SECONDS);
		Log.e("【5】选择钱包应用", (rsp == null ? "null" : SecurityUtil.hexEncode(rsp)));

		// 【6】读取卡钱包余额805C000104
		Log.e("【6】读取卡钱包余额", "805C000104");
		rsp = icmodule.call(SecurityUtil.hexDecode("805C000104"), 30,
				TimeUnit.SECONDS);
		Log.e("【6】读取卡钱包余额", (rsp == null ? "null" : SecurityUtil.hexEncode(rsp)));
		if (rsp != null) {
			rspStr = SecurityUtil.hexEncode(rsp);
			if (!rspStr.endsWith("9000")) {
				return null;
			}
			// The balance is the reply without its four-char status, read as hex. For example,
			// "000003E89000" gives 1000. It is compared with money parsed as an integer, and "-1"
			// is returned when the balance is lower.
			int balance = Integer.parseInt(rspStr.substring(0,
					rspStr.length() - 4), 16);
			PayCommonInfo.cv48.put("cardBalance", Integer.toString(balance));
			if (balance < Integer.parseInt(money)) {
				// 余额不足直接返回错误
				return "-1";
			}
			String cardBalance = Integer.toString(balance);
			Log.e("cardBalance", cardBalance + "");
		} else {
			return null;
		}
		// 【7】校验卡PIN00200000021234

		Log.e("【7】校验卡PIN", "00200000021234");
		rsp = icmodule.call(SecurityUtil.hexDecode("00200000021234"), 30,
				TimeUnit.SECONDS);
		Log.e("【7】校验卡PIN", (rsp == null ? "null" : SecurityUtil.hexEncode(rsp)));
		if (rsp == null) {
			return null;
		}

		// 【8】补码落下金额805001010B008000010000303132345678
		String moneyStr = Integer.toHexString(Integer.parseInt(money));
		while (moneyStr.length() < 8) {
			moneyStr = "0" + moneyStr;
		}
		Log.e("【8】终端机编号", terminalNo);
		String apdu = "805001010B01" + moneyStr + terminalNo + "10";
		Log.e("【8】消费初始化", apdu);
		rsp = icmodule.call(SecurityUtil.hexDecode(apdu), 30, TimeUnit.SECONDS);
		Log.e("【8】消费初始化", (rsp == null ? "null" : SecurityUtil.hexEncode(rsp)));
		if (rsp != null) {
			rspStr = SecurityUtil.hexEncode(rsp);
			return rspStr;

		} else {
			return null;
		}
	}

	/*****************************************************************************************
	 * 落金额,及读取信息
	 */
	public static String purchase(QPCardModule icmodule,
			String terminalDealNo, String mac1, String dealTime) {
		Log.e("【10】交易时间", dealTime + "");
		// Builds the command from the terminal transaction number, the time and mac1, all taken as
		// hex text, and returns the card's reply in hex.
		String apdu = "805401000F" + terminalDealNo + dealTime + mac1 + "08";
		Log.e("【10】消费", apdu);
		byte[] rsp = icmodule.call(SecurityUtil.hexDecode(apdu), 30,
				TimeUnit.SECONDS);
		String rspStr = SecurityUtil.hexEncode(rsp);
		Log.e("【10】消费", (rspStr == null ? "null" : rspStr));

		return rspStr;
	}

	/***********************************************************************************************
	 * 请防拔验证
	 */
	public static String chkPurchase(QPCardModule icmodule, String cardDealNo) {
		// 上电
		icmodule.powerOn(QPCardType.ACARD, 30);
		Log.e("powerOn：", QPCardType.ACARD + "  success");

		// 选钱包
		Log.e("选钱包应用", "00A40400065A4247475142");
		byte[] rsp = icmodule.call(SecurityUtil.hexDecode("00A40400065A4247475142"),
				15, TimeUnit.SECONDS);
		Log.e("选钱包应用", (rsp == null ? "null" : SecurityUtil.hexEncode(rsp)));

		// 请防拔验证
		int cdn = Integer.parseInt(cardDealNo, 16) + 1;
		String cdnStr = Integer.toHexString(cdn);
		while (cdnStr.length() < 4) {
			cdnStr = "0" + cdnStr;
		}
		cdnStr = cdnStr.toUpperCase();
		String apdu = "805A000502" + cdnStr + "08";

		Log.e("防拔验证", apdu);
		rsp = icmodule.call(SecurityUtil.hexDecode(apdu), 30, TimeUnit.SECONDS);
		Log.e("防拔验证", (rsp == null ? "null" : SecurityUtil.hexEncode(rsp)));

		if (null == rsp) {
			return null;
		}

		else {
			return (SecurityUtil.hexEncode(rsp));
		}
	}
	
	/**
	 * 等待设备事件返回的监听器
	 */
	public class EventHolder<T extends DeviceEvent> implements
			DeviceEventListener<T> {
		private T event;

		private final Object syncObj = new Object();

		private boolean isClosed = false;

		@Override
		public void onEvent(T resultEvent,
				Handler handler) {
			event = resultEvent;
			synchronized (syncObj) {
				isClosed = true;
				syncObj.notify();
			}
		}

		@Override
		public Handler getUIHandler() {
			// Returning null means no UI handler is supplied with the event.
			return null;
		}

		void startWait() throws InterruptedException {
			synchronized (syncObj) {
				// Checks isClosed before waiting, so an event that arrived before startWait does
				// not leave the caller waiting forever.
				if (!isClosed) {
					syncObj.wait();
				}
			}
		}
	}
	
	/**
	 * Returns the event on success and null when the user cancelled. Otherwise it throws: a
	 * DeviceRTException when the event has no exception, the event's own RuntimeException as it
	 * is, or a DeviceRTException wrapping any other exception.
	 */
	private static <T extends AbstractProcessDeviceEvent> T preEvent(T event, int defaultExCode) {
        if (!event.isSuccess()) {
            if (event.isUserCanceled()) {
                return null;
            }
            if (null == event.getException()) {
                throw new DeviceRTException(-100, "unknown exception!"
                        + "defaultExCode:" + defaultExCode);
            }
            if (event.getException() instanceof RuntimeException) {
                throw (RuntimeException) event.getException();
            }
            throw new DeviceRTException(1003, "open card reader meet error!", event.getException());
        }
        return event;
    }
}
