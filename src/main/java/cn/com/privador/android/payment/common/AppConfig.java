/*
 * Holds app-wide settings and payment session values in mutable static fields, and carries them
 * across a process restart through an Android Bundle. saveInstanceState writes these fields, some
 * RequestUrls and ElectronicCashUtil fields, and most PayCommonInfo fields under fixed string
 * keys. restoreInstanceState reads the same keys back into the same fields. The two methods work
 * only as a pair: a key renamed or added on one side must change on the other, or the restored
 * field takes the Bundle's missing-key default. Fields never written to the Bundle, such as
 * cityCode or IS_E_ISTICS, keep whatever value the class holds when restore runs.
 */
package cn.com.privador.android.payment.common;

import android.os.Bundle;

import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.ElectronicCashUtil;
import cn.com.privador.android.payment.common.util.LogUtil;

import java.util.ArrayList;

/**
 * Every member is static, so all callers share one copy of each value for the life of the process,
 * and any write is seen everywhere at once.
 */
public class AppConfig {
	// 支付渠道包名
	public static final String PAYMENT_PKG = "cn.com.privador.android.payment";
	/**
	 * 正常返回码
	 */
	public static final int RESULTOK_CODE = 10000;
	public static final int RESULTBACK_CODE = 10001;
	public static final int PERFROMBACK_CODE = 10002;

	/**
	 * 180 * 1000 evaluates to 180000; being final, it is not part of the saved state.
	 */
	public static final int mTimeoutCount = 180 * 1000;
	/**
	 * Saved and restored under "KEY_VER"; a Bundle without that key makes it null on restore
	 * rather than "0".
	 */
	public static String KEY_VER = "0";

	/***
	 * 正式key专用地址
	 */
	public static String SIGN_PATH = "";


	/***
	 * test key专用地址
	 */
	public static String TESTKEY_VER = "";
	/**
	 * TESTKEY_VER, TESTKEY_SIGNPATH and SIGN_PATH are not written by saveInstanceState, so a
	 * restore does not carry them over.
	 */
	public static String TESTKEY_SIGNPATH = "";
	/***
	 * 判断是否是e货通
	 */
	public static boolean IS_EHUO2 = false;
	public static boolean IS_EHUO2_PAD = false;
	/**
	 * Unlike IS_EHUO2 and IS_EHUO2_PAD, this flag is not part of the saved state.
	 */
	public static boolean IS_E_ISTICS = false;
	/**
	 * Stored with putInt and restored with getInt, whose missing-key default of 0 matches this
	 * initializer.
	 */
	public static int RESULT_CODE = 0;
	/**
	 * SP号
	 */
	public static String APP_SP = "5";
	public static String APP_TONGFUBAO_SP = "95";
	public static String APP_EHUO2_SP = "87";
	/**
	 * Only APP_SP, APP_TONGFUBAO_SP and APP_EHUO2_SP go into the Bundle; this one is left out.
	 */
	public static String APP_EHUO2PAD_SP = "104";

	/**
	 * 银联是否打印银联标志
	 */
	public static boolean IS_PRINT_UMS_TITLE = false;
	/**
	 * Neither IS_PRINT_UMS_TITLE nor TRADEHISTORY is written to the Bundle.
	 */
	public static boolean TRADEHISTORY = false;
	/**
	 * 签名图片被压缩后保存的路径
	 */
	public static String signFilePath = "";
	/**
	 * 签名图片原图保存的路径
	 */
	public static String photographPath = "";

	/**
	 * Saved with putBoolean; getBoolean returns false for a missing key, the same as this
	 * initializer.
	 */
	public static boolean isEncodeDefault = false;

	/**
	 * Not saved, so only this initializer or a runtime assignment sets it.
	 */
	public static String cityCode = "420001";

	/**
	 * Separate from PayCommonInfo.merchantId, which is the field written under the "merchantId"
	 * key; this field is not saved.
	 */
	public static String merchantId = ""; // 商户编号

	public static String sdpDataUrl = "";

	/**
	 * Restored with getString, so a Bundle without "cardTypeErrorResponse" leaves it null instead
	 * of empty.
	 */
	public static String cardTypeErrorResponse = "";



	public static boolean isGetDeviceSNFailed = false;


	/**
	 * mTransMoney and TN are saved under their own names; PayCommonInfo.transMoney is a different
	 * field, saved under "transMoney".
	 */
	public static String mTransMoney = "";	// 交易金额
	public static String TN = "";	// 交易订单号


	/**
	 * 登录Activity的类名
	 */
	public static String LOGIN_ACTIVITY_CLASS = "cn.com.privador.android.payment.activity.LoginActivity";

	/**
	 * NFC通讯异常标志
	 */
	public static boolean NFC_COMMUCATE_EXCEPTION = false;

	/**
	 * 新版本登录视图
	 */
	public static boolean IS_NEW_LOGIN = false;

	/**
	 * 保存应用配置项信息
	 */
	public static void saveInstanceState(Bundle outState) {
		// Writes each value under a key that restoreInstanceState reads back, so both methods must
		// use the same key spellings. A null Bundle writes nothing; only the log line runs.
		LogUtil.d(AppConfig.class.getSimpleName(), "===saveInstanceState===");
		if (outState != null) {
			outState.putString("APP_SP", APP_SP);
			outState.putString("APP_TONGFUBAO_SP", APP_TONGFUBAO_SP);
			outState.putString("APP_EHUO2_SP", APP_EHUO2_SP);

			outState.putString("KEY_VER", KEY_VER);
			outState.putString("signFilePath", signFilePath);
			outState.putString("photographPath", photographPath);
			outState.putBoolean("isEncodeDefault", isEncodeDefault);
			outState.putBoolean("isGetDeviceSNFailed", isGetDeviceSNFailed);
			outState.putBoolean("IS_NEW_LOGIN", IS_NEW_LOGIN);

			outState.putBoolean("IS_EHUO2", IS_EHUO2);
			outState.putBoolean("IS_EHUO2_PAD", IS_EHUO2_PAD);

			outState.putString("mTransMoney", mTransMoney);
			outState.putString("TN", TN);

			// Stored as a plain string; restore replaces the default class name with whatever was
			// saved here.
			outState.putString("LOGIN_ACTIVITY_CLASS", LOGIN_ACTIVITY_CLASS);

			// 保存RequestUrls中的URL信息
			outState.putString("UPDATE_URL", RequestUrls.UPDATE_URL);
			// These RequestUrls values, together with UPDATE_URL above, live in static fields of
			// another class and are saved here so that restore can set them again.
			outState.putString("APP_INTRO", RequestUrls.APP_INTRO);
			outState.putString("BUSINESS_SERVER", RequestUrls.BUSINESS_SERVER);
			outState.putString("NEW_PAYMENT_SERVER", RequestUrls.NEW_PAYMENT_SERVER);
			outState.putString("SIGN_IMAGE_URL", RequestUrls.SIGN_IMAGE_URL);


			outState.putInt("RESULT_CODE", RESULT_CODE);
			outState.putString("cardTypeErrorResponse", cardTypeErrorResponse);


			// 保存ElectronicCashUtil中的字段信息
			outState.putBoolean("mIsOnlyUpload", ElectronicCashUtil.mIsOnlyUpload);
			// The ElectronicCashUtil flags and order number are saved for the same reason, and
			// restore writes them straight back into that class.
			outState.putBoolean("mIsDeviceConnect", ElectronicCashUtil.mIsDeviceConnect);
			outState.putBoolean("mIsNeedCheckIn", ElectronicCashUtil.mIsNeedCheckIn);
			outState.putBoolean("mIsUpload", ElectronicCashUtil.mIsUpload);
			outState.putString("mThirdOrderNo", ElectronicCashUtil.mThirdOrderNo);

			// PayCommonInfo fields go into the same Bundle, so their keys share one namespace with
			// the keys above; "merchantId" there belongs to PayCommonInfo, not to
			// AppConfig.merchantId.
			savePayCommonInfo(outState);
		}
	}

	/**
	 * Copies PayCommonInfo's session fields into a Bundle that the caller has already checked for
	 * null.
	 */
	private static void savePayCommonInfo(Bundle outState) {
		outState.putString("userRealName", PayCommonInfo.userRealName);
		outState.putString("userPhone", PayCommonInfo.userPhone);
		// The key differs from the field name: certType is stored as "certifyType" and certNo as
		// "certifyNo", and restorePayCommonInfo reads those same keys.
		outState.putString("certifyType", PayCommonInfo.certType);
		outState.putString("certifyNo", PayCommonInfo.certNo);
		outState.putString("areaCode", PayCommonInfo.areaCode);
		outState.putString("terminalInfo", PayCommonInfo.terminalInfo);
		outState.putString("deviceType", PayCommonInfo.deviceType);
		outState.putString("sn", PayCommonInfo.sn);
		outState.putString("pn", PayCommonInfo.pn);
		outState.putString("userId", PayCommonInfo.userId);
		outState.putString("batchNo", PayCommonInfo.batchNo);
		outState.putString("icCardData", PayCommonInfo.icCardData);
		outState.putString("merchantId", PayCommonInfo.merchantId);
		outState.putString("merchantName", PayCommonInfo.merchantName);
		outState.putString("subMerchantId", PayCommonInfo.subMerchantId);
		outState.putString("mallId", PayCommonInfo.mallId);
		outState.putString("customDomin60", PayCommonInfo.customDomin60);
		outState.putString("swipeResult", PayCommonInfo.swipeResult);
		outState.putString("vectorType", PayCommonInfo.vectorType);
		outState.putString("appCode", PayCommonInfo.appCode);
		outState.putString("transCode", PayCommonInfo.transCode);
		outState.putString("channelType", PayCommonInfo.channelType);
		outState.putString("transMoney", PayCommonInfo.transMoney);
		outState.putString("randomNumber", PayCommonInfo.randomNumber);
		outState.putString("cardType", PayCommonInfo.cardType);
		outState.putString("thirdOrderNo", PayCommonInfo.thirdOrderNo);
		outState.putString("transTime", PayCommonInfo.transTime);
		outState.putString("mainAccount", PayCommonInfo.mainAccount);
		outState.putString("otherMoney", PayCommonInfo.otherMoney);
		outState.putString("additionData", PayCommonInfo.additionData);
		outState.putString("orderNo", PayCommonInfo.orderNo);
		outState.putString("originalTransTime", PayCommonInfo.originalTransTime);
		outState.putString("certifNo", PayCommonInfo.certifNo);
		outState.putString("originalTransNo", PayCommonInfo.originalTransNo);
		outState.putString("adminAccount", PayCommonInfo.adminAccount);
		outState.putString("payType", PayCommonInfo.payType);
		outState.putString("voucherType", PayCommonInfo.voucherType);
		outState.putString("printType", PayCommonInfo.printType);
		outState.putString("serviceId", PayCommonInfo.serviceId);
		outState.putString("serviceName", PayCommonInfo.serviceName);
		outState.putString("deviceName", PayCommonInfo.deviceName);
		outState.putString("connectMode", PayCommonInfo.connectMode);
		outState.putString("bluetoothMac", PayCommonInfo.bluetoothMac);
		outState.putString("bluetoothName", PayCommonInfo.bluetoothName);
		outState.putBoolean("isSoftKeyboard", PayCommonInfo.isSoftKeyboard);
		outState.putString("payORDiscard", PayCommonInfo.payORDiscard);
		outState.putString("entryUrl", PayCommonInfo.entryUrl);
		outState.putString("sp", PayCommonInfo.sp);
		outState.putString("isUserPayFee", PayCommonInfo.isUserPayFee);
		outState.putString("isDiffCard", PayCommonInfo.isDiffCard);
		// operaType is an int, so it is written with putInt and read back with getInt, which gives
		// 0 if the key is absent.
		outState.putInt("operaType", PayCommonInfo.operaType); 
		outState.putString("upmpMode", PayCommonInfo.upmpMode);
		outState.putString("signID", PayCommonInfo.signID);
		outState.putString("phoneValidCode", PayCommonInfo.phoneValidCode);
		outState.putString("payAccount", PayCommonInfo.payAccount);
		outState.putString("receiveNo", PayCommonInfo.receiveNo);
		outState.putString("receiveName", PayCommonInfo.receiveName);
		outState.putString("cardLife", PayCommonInfo.cardLife);
		outState.putString("cardSerialNumber", PayCommonInfo.cardSerialNumber);
		outState.putString("bankcardWhiteList", PayCommonInfo.bankcardWhiteList);

		// 保存设备类型列表
		if (PayCommonInfo.deviceTypeList != null) {
			// A list is flattened into one length key plus one entry per element, keyed by prefix
			// and index; for example, three elements give deviceTypeListLen=3 and the keys
			// deviceTypeList0, deviceTypeList1 and deviceTypeList2.
			int len = PayCommonInfo.deviceTypeList.size();
			// A null or empty list writes no length key, so restore reads 0 and leaves that list
			// untouched.
			if (len > 0) {
				outState.putInt("deviceTypeListLen", len);
				for (int i=0; i<len; i++) {
					// Each element is written with putSerializable and cast back to String on
					// restore, so elements must be Strings.
					outState.putSerializable("deviceTypeList" + i, PayCommonInfo.deviceTypeList.get(i));
				}
			}
		}

		// 保存渠道设备类型列表
		if (PayCommonInfo.channelDeviceTypeList != null) {
			// Same flattening for channelDeviceTypeList, under the channelDeviceTypeList prefix
			// and length key.
			int len = PayCommonInfo.channelDeviceTypeList.size();
			if (len > 0) {
				outState.putInt("channelDeviceTypeListLen", len);
				for (int i=0; i<len; i++) {
					outState.putSerializable("channelDeviceTypeList" + i, PayCommonInfo.channelDeviceTypeList.get(i));
				}
			}
		}


	}

	/**
	 * 恢复应用配置信息
	 */
	public static void restoreInstanceState(Bundle savedInstanceState) {
		// Reads the keys written by saveInstanceState into the same static fields. A null Bundle
		// changes nothing. With a Bundle that lacks a key, string fields become null, booleans
		// false and ints 0, overwriting the current values.
		LogUtil.d(AppConfig.class.getSimpleName(), "===restoreInstanceState===");
		if (savedInstanceState != null) {
			LogUtil.d(AppConfig.class.getSimpleName(), "===not null===");
			// The read order differs from the write order, which does not matter because each
			// value is looked up by key.
			KEY_VER = savedInstanceState.getString("KEY_VER");
			APP_SP = savedInstanceState.getString("APP_SP");
			APP_TONGFUBAO_SP = savedInstanceState.getString("APP_TONGFUBAO_SP");
			APP_EHUO2_SP = savedInstanceState.getString("APP_EHUO2_SP");

			signFilePath = savedInstanceState.getString("signFilePath");
			photographPath = savedInstanceState.getString("photographPath");
			isEncodeDefault = savedInstanceState.getBoolean("isEncodeDefault");
			isGetDeviceSNFailed = savedInstanceState.getBoolean("isGetDeviceSNFailed");
			IS_NEW_LOGIN = savedInstanceState.getBoolean("IS_NEW_LOGIN");

			IS_EHUO2 = savedInstanceState.getBoolean("IS_EHUO2");
			IS_EHUO2_PAD = savedInstanceState.getBoolean("IS_EHUO2_PAD");
			
			mTransMoney = savedInstanceState.getString("mTransMoney");
			TN = savedInstanceState.getString("TN");
			
			// If the key is missing, null replaces the default class name.
			LOGIN_ACTIVITY_CLASS = savedInstanceState.getString("LOGIN_ACTIVITY_CLASS");
					
			
			// 恢复RequestUrls中的信息
			RequestUrls.UPDATE_URL = savedInstanceState.getString("UPDATE_URL");
			RequestUrls.APP_INTRO = savedInstanceState.getString("APP_INTRO");
			RequestUrls.BUSINESS_SERVER = savedInstanceState.getString("BUSINESS_SERVER");
			RequestUrls.NEW_PAYMENT_SERVER = savedInstanceState.getString("NEW_PAYMENT_SERVER");
			RequestUrls.SIGN_IMAGE_URL = savedInstanceState.getString("SIGN_IMAGE_URL");

			RESULT_CODE = savedInstanceState.getInt("RESULT_CODE");
			cardTypeErrorResponse = savedInstanceState.getString("cardTypeErrorResponse");
			
			
			
			/* 恢复ElectronicCashUtil中的字段信息 */
			ElectronicCashUtil.mIsOnlyUpload = savedInstanceState.getBoolean("mIsOnlyUpload");
			ElectronicCashUtil.mIsDeviceConnect = savedInstanceState.getBoolean("mIsDeviceConnect");
			ElectronicCashUtil.mIsNeedCheckIn = savedInstanceState.getBoolean("mIsNeedCheckIn");
			ElectronicCashUtil.mIsUpload = savedInstanceState.getBoolean("mIsUpload");
			ElectronicCashUtil.mThirdOrderNo = savedInstanceState.getString("mThirdOrderNo");
			
			// PayCommonInfo is restored last, matching the save order.
			restorePayCommonInfo(savedInstanceState);
		}
	}

	/**
	 * Mirrors savePayCommonInfo key for key; the parameter is named outState here, but it holds
	 * the saved state being read.
	 */
	private static void restorePayCommonInfo(Bundle outState) {
		PayCommonInfo.userRealName = outState.getString("userRealName");
		PayCommonInfo.userPhone =  outState.getString("userPhone");
		// The two-argument getString returns the given default when the key is absent, so userPsd
		// keeps its present value. savePayCommonInfo writes no "userPsd" key; the same applies to
		// bankcardPassword and adminPassword below.
		PayCommonInfo.userPsd =  outState.getString("userPsd", PayCommonInfo.userPsd);
		// Reads "certifyType" and "certifyNo", the keys written on save, not the field names.
		PayCommonInfo.certType =  outState.getString("certifyType");
		PayCommonInfo.certNo =  outState.getString("certifyNo");
		PayCommonInfo.areaCode =  outState.getString("areaCode");
		PayCommonInfo.terminalInfo =  outState.getString("terminalInfo");
		PayCommonInfo.deviceType =  outState.getString("deviceType");
		PayCommonInfo.sn =  outState.getString("sn");
		PayCommonInfo.pn =  outState.getString("pn");
		PayCommonInfo.userId =  outState.getString("userId");
		PayCommonInfo.batchNo =  outState.getString("batchNo");
		PayCommonInfo.icCardData =  outState.getString("icCardData");
		PayCommonInfo.merchantId =  outState.getString("merchantId");
		PayCommonInfo.merchantName =  outState.getString("merchantName");
		PayCommonInfo.subMerchantId =  outState.getString("subMerchantId");
		PayCommonInfo.mallId =  outState.getString("mallId");
		PayCommonInfo.customDomin60 =  outState.getString("customDomin60");
		PayCommonInfo.swipeResult =  outState.getString("swipeResult");
		PayCommonInfo.vectorType =  outState.getString("vectorType");
		PayCommonInfo.appCode =  outState.getString("appCode");
		PayCommonInfo.transCode =  outState.getString("transCode");
		PayCommonInfo.channelType =  outState.getString("channelType");
		PayCommonInfo.transMoney =  outState.getString("transMoney");
		PayCommonInfo.randomNumber =  outState.getString("randomNumber");
		PayCommonInfo.cardType =  outState.getString("cardType");
		PayCommonInfo.thirdOrderNo =  outState.getString("thirdOrderNo");
		PayCommonInfo.transTime =  outState.getString("transTime");
		PayCommonInfo.mainAccount =  outState.getString("mainAccount");
		PayCommonInfo.otherMoney =  outState.getString("otherMoney");
		PayCommonInfo.bankcardPassword =  outState.getString("bankcardPassword", PayCommonInfo.bankcardPassword);
		PayCommonInfo.additionData =  outState.getString("additionData");
		PayCommonInfo.orderNo =  outState.getString("orderNo");
		PayCommonInfo.originalTransTime =  outState.getString("originalTransTime");
		PayCommonInfo.certifNo =  outState.getString("certifNo");
		PayCommonInfo.originalTransNo =  outState.getString("originalTransNo");
		PayCommonInfo.adminAccount =  outState.getString("adminAccount");
		PayCommonInfo.adminPassword =  outState.getString("adminPassword", PayCommonInfo.adminPassword);
		PayCommonInfo.payType =  outState.getString("payType");
		PayCommonInfo.voucherType =  outState.getString("voucherType");
		PayCommonInfo.printType =  outState.getString("printType");
		PayCommonInfo.serviceId =  outState.getString("serviceId");
		PayCommonInfo.serviceName =  outState.getString("serviceName");
		PayCommonInfo.deviceName = outState.getString("deviceName");
		PayCommonInfo.connectMode =  outState.getString("connectMode");
		PayCommonInfo.bluetoothMac =  outState.getString("bluetoothMac");
		PayCommonInfo.bluetoothName =  outState.getString("bluetoothName");
		// getBoolean gives false when the key is absent.
		PayCommonInfo.isSoftKeyboard =  outState.getBoolean("isSoftKeyboard");
		PayCommonInfo.payORDiscard =  outState.getString("payORDiscard");
		PayCommonInfo.entryUrl =  outState.getString("entryUrl");
		PayCommonInfo.sp =  outState.getString("sp");
		PayCommonInfo.isUserPayFee =  outState.getString("isUserPayFee");
		PayCommonInfo.isDiffCard =  outState.getString("isDiffCard");
		PayCommonInfo.operaType =  outState.getInt("operaType"); 
		PayCommonInfo.upmpMode =  outState.getString("upmpMode");
		PayCommonInfo.signID =  outState.getString("signID");
		PayCommonInfo.phoneValidCode =  outState.getString("phoneValidCode");
		PayCommonInfo.payAccount =  outState.getString("payAccount");
		PayCommonInfo.receiveNo =  outState.getString("receiveNo");
		PayCommonInfo.receiveName =  outState.getString("receiveName");
		PayCommonInfo.cardLife =  outState.getString("cardLife");
		PayCommonInfo.cardSerialNumber =  outState.getString("cardSerialNumber");
		PayCommonInfo.bankcardWhiteList =  outState.getString("bankcardWhiteList");

		// 设备类型列表
		int deviceTypeListLen = outState.getInt("deviceTypeListLen");
		// getInt returns 0 when no length was saved, which skips this block and leaves the list as
		// it is.
		if (deviceTypeListLen > 0) {
			// The list is created only when it is null; an existing list object is reused.
			if (PayCommonInfo.deviceTypeList == null) {
				PayCommonInfo.deviceTypeList = new ArrayList<>();
			}

			// Entries are added only when the list holds fewer items than the saved length, and
			// they go after any items already present; for example, an empty list with a saved
			// length of 2 ends with the two saved strings in index order.
			if (PayCommonInfo.deviceTypeList.size() < deviceTypeListLen) {
				for (int i=0; i<deviceTypeListLen; i++) {
					// The cast requires each saved entry to be a String; a missing index key makes
					// getSerializable return null, which is then added to the list.
					PayCommonInfo.deviceTypeList.add((String) outState.getSerializable("deviceTypeList" + i));
				}
			}
			// Logs the list's string form after restore.
			LogUtil.d(AppConfig.class.getSimpleName(), PayCommonInfo.deviceTypeList + "");
		}

		// 渠道设备类型列表
		int channelDeviceTypeListLen = outState.getInt("channelDeviceTypeListLen");
		// Same steps for channelDeviceTypeList, driven by its own length key.
		if (channelDeviceTypeListLen > 0) {
			if (PayCommonInfo.channelDeviceTypeList == null) {
				PayCommonInfo.channelDeviceTypeList = new ArrayList<>();
			}

			// Same size check as for deviceTypeList: items are appended only when the list is
			// shorter than the saved length.
			if (PayCommonInfo.channelDeviceTypeList.size() < channelDeviceTypeListLen) {
				for (int i=0; i<channelDeviceTypeListLen; i++) {
					PayCommonInfo.channelDeviceTypeList.add((String) outState.getSerializable("channelDeviceTypeList" + i));
				}
			}
			LogUtil.d(AppConfig.class.getSimpleName(), PayCommonInfo.channelDeviceTypeList + "");
		}

	}

}
