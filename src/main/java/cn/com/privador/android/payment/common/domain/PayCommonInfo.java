/*
 * Keeps the payment session's values in public static fields, so every class in the process reads
 * and writes one shared copy. Each setter only replaces its field, with no check, copy or
 * notification, and the fields may also be assigned directly. String fields start as "" rather
 * than null, which keeps the flag helpers at the end returning false until a value arrives. Those
 * helpers read their strings at call time, so their answers change as soon as the matching setter
 * runs. Nothing here resets the fields; a value stays until it is overwritten.
 */
package cn.com.privador.android.payment.common.domain;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * 支付公共信息：当前会话和交易的状态，由AppConfig保存和恢复
 */
public class PayCommonInfo {
	/**
	 * Every String field starts as "" so callers can concatenate or compare without null checks,
	 * at least until a setter stores null.
	 */
	public static String additionData = "";
	public static String adminAccount = "";
	public static String adminPassword = "";
	public static String appCode = "";
	public static String areaCode = "";
	public static String bankcardPassword = "";
	public static String bankcardWhiteList = "";
	public static String batchNo = "";
	public static String bluetoothMac = "";
	public static String bluetoothName = "";
	public static String cardLife = "";
	public static String cardSerialNumber = "";
	public static String cardType = "";
	public static String certifNo = "";
	public static String certNo = "";
	public static String certType = "";
	public static String channelType = "";
	public static String connectMode = "";
	public static String customDomin60 = "";
	public static String deviceName = "";
	public static String deviceType = "";
	public static String entryUrl = "";
	public static String icCardData = "";
	public static String isDiffCard = "";
	public static String isUserPayFee = "";
	public static String mainAccount = "";
	public static String mallId = "";
	public static String merchantId = "";
	public static String merchantName = "";
	public static String orderNo = "";
	public static String originalTransNo = "";
	public static String originalTransTime = "";
	public static String otherMoney = "";
	public static String payAccount = "";
	public static String payORDiscard = "";
	public static String payType = "";
	public static String phoneValidCode = "";
	public static String pn = "";
	public static String printType = "";
	public static String randomNumber = "";
	public static String receiveName = "";
	public static String receiveNo = "";
	public static String serviceId = "";
	public static String serviceName = "";
	public static String signID = "";
	public static String sn = "";
	public static String sp = "";
	public static String subMerchantId = "";
	public static String swipeResult = "";
	public static String terminalInfo = "";
	public static String thirdOrderNo = "";
	public static String transCode = "";
	public static String transMoney = "";
	public static String transTime = "";
	public static String upmpMode = "";
	public static String userId = "";
	public static String userPhone = "";
	public static String userPsd = "";
	public static String userRealName = "";
	public static String vectorType = "";
	public static String voucherType = "";
	/**
	 * Both lists start empty and non-null; their setters replace the list object itself, so anyone
	 * still holding the previous list no longer sees the shared value through it.
	 */
	public static ArrayList<String> channelDeviceTypeList = new ArrayList<String>();
	public static ArrayList<String> deviceTypeList = new ArrayList<String>();
	public static boolean isSoftKeyboard = false;
	/** 0 查询余额, 1 支付, 2 打印 */
	public static int operaType = 0;
	/** 城联交易的48域数据 */
	public static ContentValues cv48 = new ContentValues();

	/**
	 * Like every setter below, this only assigns; passing null replaces the "" default with null.
	 */
	public static void setAdminAccount(String adminAccount) {
		PayCommonInfo.adminAccount = adminAccount;
	}

	public static void setAppCode(String appCode) {
		PayCommonInfo.appCode = appCode;
	}

	public static void setAreaCode(String areaCode) {
		PayCommonInfo.areaCode = areaCode;
	}

	public static void setBankcardPassword(String bankcardPassword) {
		PayCommonInfo.bankcardPassword = bankcardPassword;
	}

	public static void setBankcardWhiteList(String bankcardWhiteList) {
		PayCommonInfo.bankcardWhiteList = bankcardWhiteList;
	}

	public static void setBatchNo(String batchNo) {
		PayCommonInfo.batchNo = batchNo;
	}

	public static void setBluetoothMac(String bluetoothMac) {
		PayCommonInfo.bluetoothMac = bluetoothMac;
	}

	public static void setBluetoothName(String bluetoothName) {
		PayCommonInfo.bluetoothName = bluetoothName;
	}

	public static void setCardLife(String cardLife) {
		PayCommonInfo.cardLife = cardLife;
	}

	public static void setCardSerialNumber(String cardSerialNumber) {
		PayCommonInfo.cardSerialNumber = cardSerialNumber;
	}

	public static void setCertifNo(String certifNo) {
		PayCommonInfo.certifNo = certifNo;
	}

	public static void setCertNo(String certNo) {
		PayCommonInfo.certNo = certNo;
	}

	public static void setCertType(String certType) {
		PayCommonInfo.certType = certType;
	}

	/**
	 * Stores the caller's list, not a copy, so later changes the caller makes to it show up here;
	 * passing null leaves the field null.
	 */
	public static void setChannelDeviceTypeList(ArrayList<String> channelDeviceTypeList) {
		PayCommonInfo.channelDeviceTypeList = channelDeviceTypeList;
	}

	public static void setChannelType(String channelType) {
		PayCommonInfo.channelType = channelType;
	}

	public static void setConnectMode(String connectMode) {
		PayCommonInfo.connectMode = connectMode;
	}

	public static void setDeviceName(String deviceName) {
		PayCommonInfo.deviceName = deviceName;
	}

	public static void setDeviceType(String deviceType) {
		PayCommonInfo.deviceType = deviceType;
	}

	/**
	 * Same as setChannelDeviceTypeList: the passed list itself becomes the shared one.
	 */
	public static void setDeviceTypeList(ArrayList<String> deviceTypeList) {
		PayCommonInfo.deviceTypeList = deviceTypeList;
	}

	public static void setEntryUrl(String entryUrl) {
		PayCommonInfo.entryUrl = entryUrl;
	}

	public static void setIcCardData(String icCardData) {
		PayCommonInfo.icCardData = icCardData;
	}

	/**
	 * isDiffCard() treats only the exact string "1" as true; "0", "", " 1" or null all read as
	 * false.
	 */
	public static void setIsDiffCard(String isDiffCard) {
		PayCommonInfo.isDiffCard = isDiffCard;
	}

	public static void setIsSoftKeyboard(boolean isSoftKeyboard) {
		PayCommonInfo.isSoftKeyboard = isSoftKeyboard;
	}

	/**
	 * isUserPayFee() reads this value, and only "1" makes it true, so any other text such as
	 * "true" counts as false.
	 */
	public static void setIsUserPayFee(String isUserPayFee) {
		PayCommonInfo.isUserPayFee = isUserPayFee;
	}

	public static void setMainAccount(String mainAccount) {
		PayCommonInfo.mainAccount = mainAccount;
	}

	public static void setMallId(String mallId) {
		PayCommonInfo.mallId = mallId;
	}

	public static void setMerchantId(String merchantId) {
		PayCommonInfo.merchantId = merchantId;
	}

	public static void setMerchantName(String merchantName) {
		PayCommonInfo.merchantName = merchantName;
	}

	/**
	 * No range check: values outside 0, 1 and 2 are stored as given.
	 */
	public static void setOperaType(int operaType) {
		PayCommonInfo.operaType = operaType;
	}

	public static void setOrderNo(String orderNo) {
		PayCommonInfo.orderNo = orderNo;
	}

	public static void setOtherMoney(String otherMoney) {
		PayCommonInfo.otherMoney = otherMoney;
	}

	public static void setPayAccount(String payAccount) {
		PayCommonInfo.payAccount = payAccount;
	}

	public static void setPayORDiscard(String payORDiscard) {
		PayCommonInfo.payORDiscard = payORDiscard;
	}

	/**
	 * Drives isBindcardPay and isSwipecardPay: "1" means bind-card pay, and anything else, null
	 * included, means swipe pay.
	 */
	public static void setPayType(String payType) {
		PayCommonInfo.payType = payType;
	}

	public static void setPhoneValidCode(String phoneValidCode) {
		PayCommonInfo.phoneValidCode = phoneValidCode;
	}

	/**
	 * The method name is capitalised but it writes the field pn.
	 */
	public static void setPN(String pn) {
		PayCommonInfo.pn = pn;
	}

	/**
	 * isPrintnoSignno reads this; only "0" makes it true, and the initial "" counts as false.
	 */
	public static void setPrintType(String printType) {
		PayCommonInfo.printType = printType;
	}

	public static void setReceiveName(String receiveName) {
		PayCommonInfo.receiveName = receiveName;
	}

	public static void setReceiveNo(String receiveNo) {
		PayCommonInfo.receiveNo = receiveNo;
	}

	public static void setServiceId(String serviceId) {
		PayCommonInfo.serviceId = serviceId;
	}

	public static void setServiceName(String serviceName) {
		PayCommonInfo.serviceName = serviceName;
	}

	public static void setSignID(String signID) {
		PayCommonInfo.signID = signID;
	}

	/**
	 * Writes the field sn despite the capitalised method name.
	 */
	public static void setSN(String sn) {
		PayCommonInfo.sn = sn;
	}

	public static void setSp(String sp) {
		PayCommonInfo.sp = sp;
	}

	public static void setSubMerchantId(String subMerchantId) {
		PayCommonInfo.subMerchantId = subMerchantId;
	}

	public static void setTerminalInfo(String terminalInfo) {
		PayCommonInfo.terminalInfo = terminalInfo;
	}

	public static void setThirdOrderNo(String thirdOrderNo) {
		PayCommonInfo.thirdOrderNo = thirdOrderNo;
	}

	public static void setTransCode(String transCode) {
		PayCommonInfo.transCode = transCode;
	}

	public static void setTransMoney(String transMoney) {
		PayCommonInfo.transMoney = transMoney;
	}

	public static void setTransTime(String transTime) {
		PayCommonInfo.transTime = transTime;
	}

	public static void setUpmpMode(String upmpMode) {
		PayCommonInfo.upmpMode = upmpMode;
	}

	public static void setUserId(String userId) {
		PayCommonInfo.userId = userId;
	}

	public static void setUserPhone(String userPhone) {
		PayCommonInfo.userPhone = userPhone;
	}

	public static void setUserPsd(String userPsd) {
		PayCommonInfo.userPsd = userPsd;
	}

	public static void setUserRealName(String userRealName) {
		PayCommonInfo.userRealName = userRealName;
	}

	public static void setVectorType(String vectorType) {
		PayCommonInfo.vectorType = vectorType;
	}

	public static void setVoucherType(String voucherType) {
		PayCommonInfo.voucherType = voucherType;
	}

	/** 是否用户付手续费（IS_USER_PAY_FEE为"1"） */
	public static boolean isUserPayFee() {
		// Trace: after setIsUserPayFee("1") this returns true; with the initial "", "01" or null
		// it returns false. Calling equals on the literal keeps a null field from throwing.
		return "1".equals(isUserPayFee);
	}

	/** 是否区分借贷记卡（DEBIT_OR_CREDIT_CARD为"1"） */
	public static boolean isDiffCard() {
		// The comparison starts from the literal, so a field set to null gives false rather than
		// an exception.
		return "1".equals(isDiffCard);
	}

	/** 绑定银行卡支付（payType为"1"） */
	public static boolean isBindcardPay() {
		// Example: payType "1" gives true; "2", "" or null give false.
		return "1".equals(payType);
	}

	/** 刷卡支付（payType不是绑卡支付） */
	public static boolean isSwipecardPay() {
		// Defined as the exact complement, so exactly one of the two is true at any time; with the
		// initial "" payType this returns true.
		return !isBindcardPay();
	}

	/** 无需打印和签名（printType为"0"） */
	public static boolean isPrintnoSignno() {
		// Exact match on "0": "00" or " 0" give false, as does the initial "".
		return "0".equals(printType);
	}
}
