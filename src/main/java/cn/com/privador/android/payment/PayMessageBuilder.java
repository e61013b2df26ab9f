/*
 * Builds outgoing payment request strings and parses replies, all through one MessagePackeManager
 * held by the single instance that getInstance returns. Each public build method checks its
 * required arguments in a fixed order and, on the first missing one, returns an error string
 * instead of a message. When every check passes, it fills a key-value map with a msgType code and
 * the field values and hands the map to buildMessage. Several checks, and the layout of the
 * additionData and pin entries, depend on the static PayCommonInfo.deviceType, which is compared
 * with equals and so must be non-null on those paths. Private helpers pack length-prefixed
 * composite fields, and two public parsers split length-prefixed card records out of reply fields.
 */
package cn.com.privador.android.payment;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.message.MessagePackeManager;
import cn.com.privador.android.payment.common.update.SoftwareUtils;
import cn.com.privador.android.payment.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：拼接、解析报文
 */
public class PayMessageBuilder {
	/**
	 * Every builder and parseResponse use this one manager: buildMessage turns a field map into a
	 * message string and parseMessage turns a reply back into a map. Only buildCheckinMessage
	 * calls init on it.
	 */
	protected MessagePackeManager mPackerManager = null;
	/**
	 * Created lazily by getInstance and then kept for the life of the process; later calls return
	 * the same object.
	 */
	private static PayMessageBuilder mPayMessageBuilder = null;
	/**
	 * Context from the first getInstance call; only buildCheckinMessage reads it, to get the app
	 * version code.
	 */
	private Context context;

	/**
	 * Not public, so getInstance is the public way to obtain an instance; the given manager
	 * becomes the packer for every build and parse call.
	 */
	protected PayMessageBuilder(MessagePackeManager packerManager, Context context) {
		this.mPackerManager = packerManager;
		this.context = context;
	}

	/**
	 * 获取消息拼接解析器
	 * 
	 * @param context
	 * @return 消息拼解器实例
	 */
	public static synchronized PayMessageBuilder getInstance(Context context) {
		// Because the method is synchronized, the null check and the creation happen as one step,
		// so concurrent first calls still produce a single instance. The context of that first
		// call is stored, and contexts passed on later calls are ignored.
		if (mPayMessageBuilder == null) {
			MessagePackeManager packerManager = new MessagePackeManager(context);
			mPayMessageBuilder = new PayMessageBuilder(packerManager, context);
		}
		return mPayMessageBuilder;
	}


	/**
	 * 转换为Map<key1,value1>,返回
	 * 
	 * @param message
	 *            返回的消息
	 * @return Map<key1,value1> 返回的消息转换的Map
	 */
	public Map<String, Object> parseResponse(String message) {
		Map<String, Object> map = null;
		try {
			// Any exception from parseMessage is swallowed and the method returns null, so callers
			// must check for null rather than catch an exception.
			map = mPackerManager.parseMessage(message);
		} catch (Exception e) {
		}

		return map;
	}

	/**
	 * 签到
	 * 
	 * @param sn
	 * @param pn
	 * @return
	 */
	public String buildCheckinMessage(String sn, String pn) {
		// Each builder has the same shape: a fresh map, then checks in order, where the first
		// failure returns returnString's text. A good message and an error are both plain Strings,
		// so callers must tell them apart by content.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		}
		putMessageField(payTrans, "msgType", "0000");
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);

		// The version code and PayCommonInfo.sp are each formatted with getLeftZeroNumString to
		// width 4 and passed to init before buildMessage. No other builder in this class calls
		// init.
		int versionCode = SoftwareUtils.getVersionCode(context);
		String version = StringUtils.getLeftZeroNumString(String.valueOf(versionCode), 4);
		String sp = StringUtils.getLeftZeroNumString(PayCommonInfo.sp, 4);
		mPackerManager.init("00", sp, version, "000000");
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 签退
	 * 
	 * @param sn
	 * @param batchNo
	 * @return
	 */
	public String buildCheckoutMessage(String sn, String batchNo) {
		// Code 0002 sends only sn and batchNo. Here batchNo is required for every device type,
		// unlike the builders that use isBatchNoNeeded.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(batchNo)) {
			return returnString("batchNo");
		}
		putMessageField(payTrans, "msgType", "0002");
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "batchNo", batchNo);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 查询记录<0004>
	 * 
	 * @param channelType
	 * @param batchNo
	 * @param deviceType
	 * @param vectorType
	 * @param sn
	 * @param pn
	 * @param merchantId
	 * @param swipeResult
	 * @param randomNumber
	 * @param pin
	 * @param icCardData
	 * @return
	 */
	public String buildQueryMessage(String channelType, String batchNo, String deviceType, String vectorType, String sn, String pn,
			String merchantId, String swipeResult, String randomNumber, String pin, String icCardData) {
		// batchNo is required only for the device types listed in isBatchNoNeeded, and pin only
		// for those listed in phonePassword. Any other missing value stops the build at the first
		// one in the order below.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isBatchNoNeeded(batchNo)) {
			return returnString("batchNo");
		} else if (isEmpty(deviceType)) {
			return returnString("deviceType");
		} else if (isEmpty(vectorType)) {
			return returnString("vectorType");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (!"0006".equals(PayCommonInfo.deviceType) & isEmpty(randomNumber)) {
			return returnString("randomNumber");
		} else if (isSwipeResultNeeded(vectorType, swipeResult)) {
			return returnString("swipResult");
		} else if (isICCardDataNeeded(vectorType, icCardData)) {
			return returnString("icCardData");
		} else if (isPinNeeded(pin)) {
			return returnString("pin");
		}
		putMessageField(payTrans, "msgType", "0004");
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "batchNo", batchNo);
		putMessageField(payTrans, "deviceType", deviceType);
		putMessageField(payTrans, "vectorType", vectorType);
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);
		putMessageField(payTrans, "merchantId", merchantId);
		// The field-48 layout follows the global PayCommonInfo.deviceType, not the deviceType
		// argument just put into the map, and the two values need not match.
		if ("0006".equals(PayCommonInfo.deviceType)) {
			putMessageField48NFC(payTrans, pin, icCardData);
		} else {
			putMessageField48(payTrans, vectorType, randomNumber, swipeResult, pin, icCardData);
		}
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 查询记录<0004> 带主账号
	 * 
	 * @param mainAccount
	 * @param channelType
	 * @param batchNo
	 * @param deviceType
	 * @param vectorType
	 * @param sn
	 * @param pn
	 * @param merchantId
	 * @param pin
	 * @return
	 */
	public String buildBindcardQueryMessage(String mainAccount, String channelType, String batchNo, String deviceType, String vectorType,
			String sn, String pn, String merchantId, String pin) {
		// Uses the same code 0004 as buildQueryMessage, but mainAccount replaces the card-reader
		// data. There are no randomNumber, swipe or IC checks and no additionData entry; pin is
		// added only through putMessageField52.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(mainAccount)) {
			return returnString("mainAccount");
		} else if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isBatchNoNeeded(batchNo)) {
			return returnString("batchNo");
		} else if (isEmpty(deviceType)) {
			return returnString("deviceType");
		} else if (isEmpty(vectorType)) {
			return returnString("vectorType");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (isPinNeeded(pin)) {
			return returnString("pin");
		}
		putMessageField(payTrans, "msgType", "0004");
		putMessageField(payTrans, "mainAccount", mainAccount);
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "batchNo", batchNo);
		putMessageField(payTrans, "deviceType", deviceType);
		putMessageField(payTrans, "vectorType", vectorType);
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);
		putMessageField(payTrans, "merchantId", merchantId);
		putMessageField52(payTrans, pin);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 消费<0006>
	 * 
	 * @param channelType
	 * @param transMoney
	 * @param thirdOrderNo
	 * @param batchNo
	 * @param appCode
	 * @param terminalInfo
	 * @param cardType
	 * @param transCode
	 * @param otherMoney
	 * @param deviceType
	 * @param vectorType
	 * @param sn
	 * @param pn
	 * @param userRealName
	 * @param userPhone
	 * @param userId
	 * @param merchantId
	 * @param mallId
	 * @param randomNumber
	 * @param swipeResult
	 * @param icCardData
	 * @param pin
	 * @param serviceId
	 * @param serviceName
	 * @param bankcardWhiteList
	 * @return
	 */
	public String buildPayMessage(String channelType, String transMoney, String thirdOrderNo, String batchNo, String appCode,
			String terminalInfo, String cardType, String transCode, String otherMoney, String deviceType, String vectorType, String sn,
			String pn, String userRealName, String userPhone, String userId, String merchantId, String mallId, String randomNumber,
			String swipeResult, String icCardData, String pin, String serviceId, String serviceName, String bankcardWhiteList) {
		// transCode and bankcardWhiteList are the only inputs left unchecked; putMessageField
		// leaves them out of the map when they are null or empty.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(transMoney)) {
			return returnString("transMoney");
		} else if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isBatchNoNeeded(batchNo)) {
			return returnString("batchNo");
		} else if (isEmpty(appCode)) {
			return returnString("appCode");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		} else if (isEmpty(cardType)) {
			return returnString("cardType");
		} else if (isEmpty(otherMoney)) {
			return returnString("otherMoney");
		} else if (isEmpty(deviceType)) {
			return returnString("deviceType");
		} else if (isEmpty(vectorType)) {
			return returnString("vectorType");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		} else if (isEmpty(userRealName)) {
			return returnString("userRealName");
		} else if (isEmpty(userPhone)) {
			return returnString("userPhone");
		} else if (isEmpty(userId)) {
			return returnString("userId");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		} else if (!"0006".equals(PayCommonInfo.deviceType) & isEmpty(randomNumber)) {
			return returnString("randomNumber");
		} else if (isSwipeResultNeeded(vectorType, swipeResult)) {
			return returnString("swipResult");
		} else if (isICCardDataNeeded(vectorType, icCardData)) {
			return returnString("icCardData");
		} else if (isPinNeeded(pin)) {
			return returnString("pin");
		} else if (isEmpty(serviceId)) {
			return returnString("serviceId");
		} else if (isEmpty(serviceName)) {
			return returnString("serviceName");
		}

		// userRealName and userPhone are stored under the keys name and phone, as in the other pay
		// builders.
		putMessageField(payTrans, "msgType", "0006");
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "transMoney", transMoney);
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "batchNo", batchNo);
		putMessageField(payTrans, "appCode", appCode);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "cardType", cardType);
		putMessageField(payTrans, "transCode", transCode);
		putMessageField(payTrans, "otherMoney", otherMoney);
		putMessageField(payTrans, "deviceType", deviceType);
		putMessageField(payTrans, "vectorType", vectorType);
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);
		putMessageField(payTrans, "name", userRealName);
		putMessageField(payTrans, "phone", userPhone);
		putMessageField(payTrans, "userId", userId);
		putMessageField(payTrans, "merchantId", merchantId);
		putMessageField(payTrans, "mallId", mallId);

		// For the pin-path device types, pin is placed both inside additionData here and in its
		// own entry through putMessageField52, because both helpers use the same phonePassword
		// test. The "0006" path puts only the encoded pin in additionData.
		if ("0006".equals(PayCommonInfo.deviceType)) {
			putMessageField48NFC(payTrans, pin, icCardData);
		} else {
			putMessageField48(payTrans, vectorType, randomNumber, swipeResult, pin, icCardData);
		}

		// longAddition carries bankcardWhiteList and is left out when that value is empty.
		putMessageField(payTrans, "longAddition", bankcardWhiteList);

		putMessageField52(payTrans, pin);
		// serviceId and serviceName were checked non-empty above, so both length-prefixed parts of
		// customDomin60 are built.
		putMessageField60Pay(payTrans, serviceId, serviceName);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 消费<0006> 带主账号
	 * 
	 * @param mainAccount
	 * @param channelType
	 * @param transMoney
	 * @param thirdOrderNo
	 * @param batchNo
	 * @param appCode
	 * @param terminalInfo
	 * @param cardType
	 * @param transCode
	 * @param otherMoney
	 * @param deviceType
	 * @param vectorType
	 * @param sn
	 * @param pn
	 * @param userRealName
	 * @param userPhone
	 * @param userId
	 * @param merchantId
	 * @param mallId
	 * @param pin
	 * @param serviceId
	 * @param serviceName
	 * @param bankcardWhiteList
	 * @return
	 */
	public String buildBindcardPayMessage(String mainAccount, String channelType, String transMoney, String thirdOrderNo, String batchNo,
			String appCode, String terminalInfo, String cardType, String transCode, String otherMoney, String deviceType,
			String vectorType, String sn, String pn, String userRealName, String userPhone, String userId, String merchantId,
			String mallId, String pin, String serviceId, String serviceName, String bankcardWhiteList) {
		// Variant of code 0006 that uses the card account: mainAccount replaces randomNumber,
		// swipe and IC data, so no additionData entry is built. Only pin and the service values
		// travel beside the order fields.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(mainAccount)) {
			return returnString("mainAccount");
		} else if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(transMoney)) {
			return returnString("transMoney");
		} else if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isBatchNoNeeded(batchNo)) {
			return returnString("batchNo");
		} else if (isEmpty(appCode)) {
			return returnString("appCode");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		} else if (isEmpty(cardType)) {
			return returnString("cardType");
		} else if (isEmpty(otherMoney)) {
			return returnString("otherMoney");
		} else if (isEmpty(deviceType)) {
			return returnString("deviceType");
		} else if (isEmpty(vectorType)) {
			return returnString("vectorType");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		} else if (isEmpty(userRealName)) {
			return returnString("userRealName");
		} else if (isEmpty(userPhone)) {
			return returnString("userPhone");
		} else if (isEmpty(userId)) {
			return returnString("userId");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		} else if (isPinNeeded(pin)) {
			return returnString("pin");
		} else if (isEmpty(serviceId)) {
			return returnString("serviceId");
		} else if (isEmpty(serviceName)) {
			return returnString("serviceName");
		}
		putMessageField(payTrans, "msgType", "0006");
		putMessageField(payTrans, "mainAccount", mainAccount);
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "transMoney", transMoney);
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "batchNo", batchNo);
		putMessageField(payTrans, "appCode", appCode);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "cardType", cardType);
		putMessageField(payTrans, "transCode", transCode);
		putMessageField(payTrans, "otherMoney", otherMoney);
		putMessageField(payTrans, "deviceType", deviceType);
		putMessageField(payTrans, "vectorType", vectorType);
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);
		putMessageField(payTrans, "name", userRealName);
		putMessageField(payTrans, "phone", userPhone);
		putMessageField(payTrans, "userId", userId);
		putMessageField(payTrans, "merchantId", merchantId);
		putMessageField(payTrans, "mallId", mallId);
		putMessageField(payTrans, "longAddition", bankcardWhiteList);

		putMessageField52(payTrans, pin);
		putMessageField60Pay(payTrans, serviceId, serviceName);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 给每个渠道的卡支付<0006>
	 * 
	 * @param receiveNo
	 * @param channelType
	 * @param transMoney
	 * @param thirdOrderNo
	 * @param batchNo
	 * @param appCode
	 * @param terminalInfo
	 * @param cardType
	 * @param transCode
	 * @param otherMoney
	 * @param deviceType
	 * @param vectorType
	 * @param sn
	 * @param pn
	 * @param userRealName
	 * @param userPhone
	 * @param certType
	 * @param certNo
	 * @param userId
	 * @param merchantId
	 * @param adminAccount
	 * @param mallId
	 * @param randomNumber
	 * @param swipeResult
	 * @param icCardData
	 * @param pin
	 * @param serviceId
	 * @param serviceName
	 * @param bankcardWhiteList
	 * @return
	 */
	public String buildMuiltChannelPayMessage(String receiveNo, String channelType, String transMoney, String thirdOrderNo, String batchNo,
			String appCode, String terminalInfo, String cardType, String transCode, String otherMoney, String deviceType, String vectorType,
			String sn, String pn, String userRealName, String userPhone, String certType, String certNo, String userId, String merchantId,
			String adminAccount, String mallId, String randomNumber, String swipeResult, String icCardData, String pin, String serviceId,
			String serviceName, String bankcardWhiteList) {
		// Unlike buildPayMessage, this builder requires randomNumber for every device type and
		// always builds additionData with putMessageField48, with no "0006" branch.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(receiveNo)) {
			return returnString("receiveNo");
		} else if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(transMoney)) {
			return returnString("transMoney");
		} else if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isBatchNoNeeded(batchNo)) {
			return returnString("batchNo");
		} else if (isEmpty(appCode)) {
			return returnString("appCode");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		} else if (isEmpty(cardType)) {
			return returnString("cardType");
		} else if (isEmpty(otherMoney)) {
			return returnString("otherMoney");
		} else if (isEmpty(deviceType)) {
			return returnString("deviceType");
		} else if (isEmpty(vectorType)) {
			return returnString("vectorType");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		} else if (isEmpty(userRealName)) {
			return returnString("userRealName");
		} else if (isEmpty(userPhone)) {
			return returnString("userPhone");
		} else if (isEmpty(certType)) {
			return returnString("certType");
		} else if (isEmpty(certNo)) {
			return returnString("certNo");
		} else if (isEmpty(userId)) {
			return returnString("userId");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (isEmpty(adminAccount)) {
			return returnString("adminAccount");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		} else if (isEmpty(randomNumber)) {
			return returnString("randomNumber");
		} else if (isSwipeResultNeeded(vectorType, swipeResult)) {
			return returnString("swipResult");
		} else if (isICCardDataNeeded(vectorType, icCardData)) {
			return returnString("icCardData");
		} else if (isPinNeeded(pin)) {
			return returnString("pin");
		} else if (isEmpty(serviceId)) {
			return returnString("serviceId");
		} else if (isEmpty(serviceName)) {
			return returnString("serviceName");
		}
		putMessageField(payTrans, "msgType", "0006");
		// receiveNo is sent under the mainAccount key.
		putMessageField(payTrans, "mainAccount", receiveNo);
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "transMoney", transMoney);
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "batchNo", batchNo);
		putMessageField(payTrans, "appCode", appCode);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "cardType", cardType);
		putMessageField(payTrans, "transCode", transCode);
		putMessageField(payTrans, "otherMoney", otherMoney);
		putMessageField(payTrans, "deviceType", deviceType);
		putMessageField(payTrans, "vectorType", vectorType);
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);
		putMessageField(payTrans, "name", userRealName);
		putMessageField(payTrans, "phone", userPhone);
		// certType, certNo and adminAccount are required and sent only by this builder.
		putMessageField(payTrans, "certType", certType);
		putMessageField(payTrans, "certNo", certNo);
		putMessageField(payTrans, "userId", userId);
		putMessageField(payTrans, "merchantId", merchantId);
		putMessageField(payTrans, "adminAccount", adminAccount);
		putMessageField(payTrans, "mallId", mallId);
		putMessageField48(payTrans, vectorType, randomNumber, swipeResult, pin, icCardData);
		putMessageField(payTrans, "longAddition", bankcardWhiteList);
		putMessageField52(payTrans, pin);
		putMessageField60Pay(payTrans, serviceId, serviceName);
		return mPackerManager.buildMessage(payTrans);

	}

	/**
	 * 记录查询
	 * 
	 * @param thirdOrderNo
	 * @param mallId
	 * @return
	 */
	public String buildRecordQueryMessage(String thirdOrderNo, String mallId) {
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		}
		putMessageField(payTrans, "msgType", "0008");
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "mallId", mallId);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 记录废弃
	 * 
	 * @param thirdOrderNo
	 * @param userRealName
	 * @param userPhone
	 * @param mallId
	 * @return
	 */
	public String buildRecordDiscardMessage(String thirdOrderNo, String userRealName, String userPhone, String mallId) {
		// Code 0010; the name and phone keys carry userRealName and userPhone, as in the pay
		// builders.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isEmpty(userRealName)) {
			return returnString("userRealName");
		} else if (isEmpty(userPhone)) {
			return returnString("userPhone");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		}
		putMessageField(payTrans, "msgType", "0010");
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "name", userRealName);
		putMessageField(payTrans, "phone", userPhone);
		putMessageField(payTrans, "mallId", mallId);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 绑卡
	 * 
	 * @param areaCode
	 * @param deviceType
	 * @param vectorType
	 * @param sn
	 * @param pn
	 * @param randomNumber
	 * @param swipeResult
	 * @param pin
	 * @return
	 */
	public String buildBindcardMessage(String areaCode, String deviceType, String vectorType, String sn, String pn, String randomNumber,
			String swipeResult, String pin) {
		// areaCode is the only input not checked; putMessageField leaves it out of the map when it
		// is empty. icCardData is not taken as an argument here.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(deviceType)) {
			return returnString("deviceType");
		} else if (isEmpty(vectorType)) {
			return returnString("vectorType");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		} else if (isEmpty(randomNumber)) {
			return returnString("randomNumber");
		} else if (isSwipeResultNeeded(vectorType, swipeResult)) {
			return returnString("swipResult");
		} else if (isPinNeeded(pin)) {
			return returnString("pin");
		}
		putMessageField(payTrans, "msgType", "0012");
		putMessageField(payTrans, "areaCode", areaCode);
		putMessageField(payTrans, "deviceType", deviceType);
		putMessageField(payTrans, "vectorType", vectorType);
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);
		// An empty icCardData is passed. For vectorType "01" on the listed 10xx device types,
		// additionData therefore holds only randomNumber.
		putMessageField48(payTrans, vectorType, randomNumber, swipeResult, pin, "");
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 解绑卡
	 * 
	 * @param mainAccount
	 * @param sn
	 * @return
	 */
	public String buildUnbindcardMessage(String mainAccount, String sn) {
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(mainAccount)) {
			return returnString("mainAccount");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		}
		putMessageField(payTrans, "msgType", "0014");
		putMessageField(payTrans, "mainAccount", mainAccount);
		putMessageField(payTrans, "sn", sn);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 查询已绑卡列表
	 * 
	 * @param sn
	 * @return
	 */
	public String buildSearchCardlistMessage(String sn) {
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(sn)) {
			return returnString("sn");
		}

		putMessageField(payTrans, "msgType", "0016");
		putMessageField(payTrans, "sn", sn);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 回显已绑卡交易记录
	 * 
	 * @param channelType
	 * @param transMoney
	 * @param cardType
	 * @param merchantId
	 * @return
	 */
	public String buildSearchChargeMessage(String channelType, String transMoney, String cardType, String merchantId) {
		// Code 0018 requires all four inputs and sends no device or user fields.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(transMoney)) {
			return returnString("transMoney");
		} else if (isEmpty(cardType)) {
			return returnString("cardType");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		}

		putMessageField(payTrans, "msgType", "0018");
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "transMoney", transMoney);
		putMessageField(payTrans, "cardType", cardType);
		putMessageField(payTrans, "merchantId", merchantId);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 无卡创建第三方记录
	 * 
	 * @param channelType
	 * @param transMoney
	 * @param thirdOrderNo
	 * @param appCode
	 * @param terminalInfo
	 * @param transCode
	 * @param userId
	 * @param merchantId
	 * @param mallId
	 * @return
	 */
	public String buildCreateOrderMessage(String channelType, String transMoney, String thirdOrderNo, String appCode, String terminalInfo,
			String transCode, String userId, String merchantId, String mallId) {
		// Code 0020 leaves transCode optional and sends no batch, device or card data.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(transMoney)) {
			return returnString("transMoney");
		} else if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isEmpty(appCode)) {
			return returnString("appCode");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		} else if (isEmpty(userId)) {
			return returnString("userId");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		}
		putMessageField(payTrans, "msgType", "0020");
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "transMoney", transMoney);
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "appCode", appCode);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "transCode", transCode);
		putMessageField(payTrans, "userId", userId);
		putMessageField(payTrans, "merchantId", merchantId);
		putMessageField(payTrans, "mallId", mallId);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 银联快捷获取已绑卡列表
	 * 
	 * @param userId
	 * @param merchantId
	 * @return
	 */
	public String buildUpopSearchBankcardMessage(String userId, String merchantId) {
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(userId)) {
			return returnString("userId");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		}

		putMessageField(payTrans, "msgType", "0022");
		putMessageField(payTrans, "userId", userId);
		putMessageField(payTrans, "merchantId", merchantId);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 银联快捷消费
	 * 
	 * @param channelType
	 * @param transMoney
	 * @param thirdOrderNo
	 * @param appCode
	 * @param terminalInfo
	 * @param transCode
	 * @param signID
	 * @param phoneValidCode
	 * @return
	 */
	public String buildUpopPayMessage(String channelType, String transMoney, String thirdOrderNo, String appCode, String terminalInfo,
			String transCode, String signID, String phoneValidCode) {
		// transCode is the one optional input; it is left out of the map when empty.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(transMoney)) {
			return returnString("transMoney");
		} else if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isEmpty(appCode)) {
			return returnString("appCode");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		} else if (isEmpty(signID)) {
			return returnString("signID");
		} else if (isEmpty(phoneValidCode)) {
			return returnString("phoneValidCode");
		}
		putMessageField(payTrans, "msgType", "0024");
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "transMoney", transMoney);
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "appCode", appCode);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "transCode", transCode);
		// signID travels in additionData and phoneValidCode in customDomin60 as bare values,
		// without the length prefixes that putMessageField60Pay adds to customDomin60 elsewhere.
		putMessageField(payTrans, "additionData", signID);
		putMessageField(payTrans, "customDomin60", phoneValidCode);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param signerPhoneNumber
	 *            签名人手机号
	 * 
	 * @return
	 */
	public String buildSendValidateSmsMessage(String signerPhoneNumber) {
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(signerPhoneNumber)) {
			return returnString("signerPhoneNumber");
		}
		putMessageField(payTrans, "msgType", "0026");
		putMessageField(payTrans, "phone", signerPhoneNumber);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 小票打印
	 * 
	 * @param orderNo
	 *            订单号
	 * 
	 * @return
	 */
	public String buildPrintTicketMessage(String orderNo) {
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(orderNo)) {
			return returnString("orderNo");
		}
		putMessageField(payTrans, "msgType", "0028");
		putMessageField(payTrans, "orderNo", orderNo);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 银行卡校验
	 * 
	 * @param payAccount
	 *            付款卡号
	 * @return
	 */
	public String buildbankcardValidMessage(String payAccount) {
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(payAccount)) {
			return returnString("payAccount");
		}
		putMessageField(payTrans, "msgType", "0036");
		// payAccount is sent under the mainAccount key with code 0036.
		putMessageField(payTrans, "mainAccount", payAccount);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 转账接口
	 * 
	 * @param payAccount
	 *            付款卡号
	 * @param channelType
	 *            支付渠道
	 * @param transMoney
	 *            交易金额
	 * @param thirdOrderNo
	 *            第三方交易流水号
	 * @param appCode
	 *            应用类型标识
	 * @param terminalInfo
	 *            终端类型
	 * @param transCode
	 *            消费类型
	 * @param cardType
	 *            卡类型
	 * @param otherMoney
	 *            优惠金额
	 * @param userRealName
	 *            用户真实姓名
	 * @param userPhone
	 *            用户手机号
	 * @param icData
	 *            ic数据域
	 * @param userId
	 *            商户用户ID标识
	 * @param merchantId
	 *            商户号
	 * @param mallId
	 *            商圈ID
	 * @param receiveNo
	 *            收款人卡号
	 * @param receiveName
	 *            收款人姓名
	 * @param bankcardPassword
	 *            银行卡密码
	 * @return
	 */
	public String buildTonglianTransferMessage(String payAccount, String channelType, String transMoney, String thirdOrderNo,
			String appCode, String terminalInfo, String transCode, String cardType, String otherMoney, String userRealName,
			String userPhone, String icData, String userId, String merchantId, String mallId, String receiveNo, String receiveName,
			String bankcardPassword) {
		// transCode, userRealName, userPhone and icData are left unchecked and are dropped from
		// the map when empty; all other arguments are required.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(payAccount)) {
			return returnString("payAccount");
		} else if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(transMoney)) {
			return returnString("transMoney");
		} else if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isEmpty(appCode)) {
			return returnString("appCode");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		} else if (isEmpty(cardType)) {
			return returnString("cardType");
		} else if (isEmpty(otherMoney)) {
			return returnString("otherMoney");
		} else if (isEmpty(userId)) {
			return returnString("userId");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		} else if (isEmpty(receiveNo)) {
			return returnString("receiveNo");
		} else if (isEmpty(receiveName)) {
			return returnString("receiveName");
		} else if (isEmpty(bankcardPassword)) {
			return returnString("bankcardPassword");
		}
		putMessageField(payTrans, "msgType", "0038");
		putMessageField(payTrans, "mainAccount", payAccount);
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "transMoney", transMoney);
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "appCode", appCode);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "cardType", cardType);
		putMessageField(payTrans, "transCode", transCode);
		putMessageField(payTrans, "otherMoney", otherMoney);
		putMessageField(payTrans, "name", userRealName);
		putMessageField(payTrans, "phone", userPhone);
		putMessageField(payTrans, "userId", userId);
		putMessageField(payTrans, "merchantId", merchantId);
		putMessageField(payTrans, "mallId", mallId);
		// Here additionData holds the payee number and name, each length-prefixed, rather than the
		// card-reader layout of putMessageField48.
		putMessageField48TonglianTransfer(payTrans, receiveNo, receiveName);
		// bankcardPassword goes into pin for every device type, without the phonePassword test in
		// putMessageField52.
		putMessageField(payTrans, "pin", bankcardPassword);
		putMessageField(payTrans, "icCardData", icData);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 银联支付流水号获取TN
	 * 
	 * @param channelType
	 * @param orderNo
	 * @param terminalInfo
	 * @param transCode
	 * @return
	 */
	public String buildGetTNMessage(String channelType, String orderNo, String terminalInfo, String transCode) {
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(orderNo)) {
			return returnString("orderNo");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		}
		// transCode is optional for code 0040 and is omitted when empty.
		putMessageField(payTrans, "msgType", "0040");
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "orderNo", orderNo);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "transCode", transCode);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 电子现金脱机数据上传
	 * 
	 * @param mainAccount
	 * @param channelType
	 * @param transMoney
	 * @param thirdOrderNo
	 * @param batchNo
	 * @param appCode
	 * @param terminalInfo
	 * @param cardType
	 * @param transCode
	 * @param deviceType
	 * @param vectorType
	 * @param sn
	 * @param pn
	 * @param userRealName
	 * @param userPhone
	 * @param cardLife
	 * @param userId
	 * @param merchantId
	 * @param mallId
	 * @param cardSerialNumber
	 * @param icCardData
	 * @param serviceId
	 * @param serviceName
	 * @return
	 */
	public String buildUploadElectronicCashOfflineMessage(String mainAccount, String channelType, String transMoney, String thirdOrderNo,
			String batchNo, String appCode, String terminalInfo, String cardType, String transCode, String deviceType, String vectorType,
			String sn, String pn, String userRealName, String userPhone, String cardLife, String userId, String merchantId, String mallId,
			String cardSerialNumber, String icCardData, String serviceId, String serviceName) {
		// thirdOrderNo, batchNo, cardType, transCode, serviceId and serviceName are not checked. A
		// null serviceId or serviceName is absorbed inside putMessageField60Pay.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		if (isEmpty(mainAccount)) {
			return returnString("mainAccount");
		} else if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (isEmpty(transMoney)) {
			return returnString("transMoney");
		} else if (isEmpty(appCode)) {
			return returnString("appCode");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		} else if (isEmpty(deviceType)) {
			return returnString("deviceType");
		} else if (isEmpty(vectorType)) {
			return returnString("vectorType");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		} else if (isEmpty(userRealName)) {
			return returnString("userRealName");
		} else if (isEmpty(userPhone)) {
			return returnString("userPhone");
		} else if (isEmpty(cardLife)) {
			return returnString("cardLife");
		} else if (isEmpty(userId)) {
			return returnString("userId");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		} else if (isEmpty(cardSerialNumber)) {
			return returnString("cardSerialNumber");
		} else if (isEmpty(icCardData)) {
			return returnString("icCardData");
		}
		// cardLife is cut to its first four characters, so "123456" becomes "1234"; values of four
		// characters or fewer pass unchanged.
		if (cardLife.length() > 4) {
			cardLife = cardLife.substring(0, 4);
		}

		putMessageField(payTrans, "msgType", "0042");
		putMessageField(payTrans, "mainAccount", mainAccount);
		putMessageField(payTrans, "channelType", channelType);
		putMessageField(payTrans, "transMoney", transMoney);
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "batchNo", batchNo);
		putMessageField(payTrans, "appCode", appCode);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "cardType", cardType);
		putMessageField(payTrans, "transCode", transCode);
		putMessageField(payTrans, "deviceType", deviceType);
		putMessageField(payTrans, "vectorType", vectorType);
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);
		putMessageField(payTrans, "name", userRealName);
		putMessageField(payTrans, "phone", userPhone);
		putMessageField(payTrans, "cardLife", cardLife);
		putMessageField(payTrans, "userId", userId);
		putMessageField(payTrans, "merchantId", merchantId);
		putMessageField(payTrans, "mallId", mallId);
		// cardSerialNumber is carried in additionData.
		putMessageField(payTrans, "additionData", cardSerialNumber);
		putMessageField(payTrans, "icCardData", icCardData);
		// If serviceId is null, calling its length throws inside the helper, and customDomin60 is
		// stored as an empty string.
		putMessageField60Pay(payTrans, serviceId, serviceName);
		return mPackerManager.buildMessage(payTrans);
	}

	/**
	 * 山东城联脱机消费请求/提交
	 * 
	 * @param actionType
	 *            0 请求，1 提交
	 */
	public String buildSDCLConsumeRequestCommitMessage(String channelType, String orderNo, String thirdOrderNo, String batchNo,
			String appCode, String terminalInfo, String transCode, String deviceType, String vectorType, String sn, String pn,
			String userRealName, String userPhone, String userId, String merchantId, String mallId, ContentValues additionalcv48,
			int actionType) {
		// An actionType of 0 builds a request and any other value builds a commit. orderNo is
		// required and sent only when actionType is exactly 1, so other non-zero values commit
		// without it.
		String msg;
		if (isEmpty(channelType)) {
			return returnString("channelType");
		} else if (actionType == 1 && isEmpty(orderNo)) {
			return returnString("orderNo");
		} else if (isEmpty(thirdOrderNo)) {
			return returnString("thirdOrderNo");
		} else if (isEmpty(appCode)) {
			return returnString("appCode");
		} else if (isEmpty(terminalInfo)) {
			return returnString("terminalInfo");
		} else if (isEmpty(deviceType)) {
			return returnString("deviceType");
		} else if (isEmpty(vectorType)) {
			return returnString("vectorType");
		} else if (isEmpty(sn)) {
			return returnString("sn");
		} else if (isEmpty(pn)) {
			return returnString("pn");
		} else if (isEmpty(userRealName)) {
			return returnString("userRealName");
		} else if (isEmpty(userPhone)) {
			return returnString("userPhone");
		} else if (isEmpty(userId)) {
			return returnString("userId");
		} else if (isEmpty(merchantId)) {
			return returnString("merchantId");
		} else if (isEmpty(mallId)) {
			return returnString("mallId");
		}
		// Unlike the other builders, this one creates the map only after the argument checks pass.
		Map<String, Object> payTrans = new HashMap<String, Object>();
		putMessageField(payTrans, "msgType", "0044");
		putMessageField(payTrans, "channelType", channelType);
		if (actionType == 1) {
			putMessageField(payTrans, "orderNo", orderNo);
		}
		putMessageField(payTrans, "thirdOrderNo", thirdOrderNo);
		putMessageField(payTrans, "batchNo", batchNo);
		putMessageField(payTrans, "appCode", appCode);
		putMessageField(payTrans, "terminalInfo", terminalInfo);
		putMessageField(payTrans, "transCode", transCode);
		putMessageField(payTrans, "deviceType", deviceType);
		putMessageField(payTrans, "vectorType", vectorType);
		putMessageField(payTrans, "sn", sn);
		putMessageField(payTrans, "pn", pn);
		putMessageField(payTrans, "name", userRealName);
		putMessageField(payTrans, "phone", userPhone);
		putMessageField(payTrans, "userId", userId);
		putMessageField(payTrans, "merchantId", merchantId);
		putMessageField(payTrans, "mallId", mallId);
		// additionalcv48 must be non-null, because both field-48 helpers call getAsString on it
		// before any check.
		if (actionType == 0) {
			msg = putMessageField48CustomRequest(payTrans, additionalcv48);
		} else {
			// Only the commit path logs here; the request helper logs the field it assembles.
			LogUtil.i("json", "山东城联数据提交");
			msg = putMessageField48CustomCommit(payTrans, additionalcv48);
		}
		// msg is "success" only when the helper accepted every value. Otherwise the helper's error
		// text is returned and nothing is packed, although payTrans already holds the plain
		// fields.
		if ("success".equals(msg)) {
			msg = mPackerManager.buildMessage(payTrans);
		}
		return msg;
	}

	/**
	 * Null or empty values are dropped, so optional fields are absent from the map rather than
	 * present as empty. The text "null" is not filtered here, only in isEmpty. A later call with
	 * the same key overwrites the earlier value.
	 */
	private void putMessageField(Map<String, Object> payTrans, String fieldName, String fieldValue) {
		if (payTrans != null && fieldValue != null && !"".equals(fieldValue)) {
			payTrans.put(fieldName, fieldValue);
		}
	}

	/**
	 * Returns true for null, for zero length, or for the literal text "null" in any letter case,
	 * so "NULL" counts as missing.
	 */
	private boolean isEmpty(String params) {
		return TextUtils.isEmpty(params) || "null".equalsIgnoreCase(params);
	}

	private String returnString(String params) {
		// Builds the error text returned in place of a message and names the parameter twice; for
		// example, "sn" gives "ERROR错误 : sn 为空，请传 sn 值".
		return "ERROR错误 : " + params + " 为空，请传 " + params + " 值";
	}

	private boolean isBatchNoNeeded(String batchNo) {
		// Returns true only when the global deviceType is "1006", "1004", "1007" or "1008" and
		// batchNo is missing. For any other device type an empty batchNo passes the check and is
		// then left out of the map.
		return ((PayCommonInfo.deviceType.equals("1006") && isEmpty(batchNo)) || (PayCommonInfo.deviceType.equals("1004") && isEmpty(batchNo))
				|| (PayCommonInfo.deviceType.equals("1007") && isEmpty(batchNo)) || (PayCommonInfo.deviceType.equals("1008") && isEmpty(batchNo)));
	}

	private boolean isSwipeResultNeeded(String vectorType, String swipeResult) {
		// A swipe result is needed only for vectorType "00"; other vector types return false even
		// when swipeResult is null.
		return "00".equals(vectorType) && isEmpty(swipeResult);
	}

	private boolean isICCardDataNeeded(String vectorType, String icCardData) {
		// IC card data is needed only for vectorType "01".
		return "01".equals(vectorType) && isEmpty(icCardData);
	}

	private boolean isPinNeeded(String pin) {
		// pin is mandatory only for the device types that phonePassword lists.
		return phonePassword() && isEmpty(pin);
	}

	private boolean phonePassword() {
		// Lists the five deviceType values, "0001" to "0005", that take the pin path: they require
		// pin, append the swipe result and pin to additionData, and get a separate pin entry from
		// putMessageField52.
		return (PayCommonInfo.deviceType.equals("0002") || PayCommonInfo.deviceType.equals("0004") || PayCommonInfo.deviceType.equals("0001")
				|| PayCommonInfo.deviceType.equals("0003") || PayCommonInfo.deviceType.equals("0005"));
	}

	private void putMessageField48(Map<String, Object> payTrans, String vectorType, String randomNumber, String swipResult, String pin,
			String icCardData) {
		// additionData always starts with randomNumber. Pin-path types then add swipResult and pin
		// whatever the vectorType. The seven listed 10xx types add swipe data for "00" or IC data
		// for "01", and all other types send randomNumber alone. Example: deviceType "1004",
		// vectorType "01", randomNumber "R1" and icCardData "IC" give "R1IC".
		StringBuilder sb = new StringBuilder();
		sb.append(randomNumber);
		if (phonePassword()) {
			sb.append(swipResult);
			sb.append(pin);
		} else {
			if (PayCommonInfo.deviceType.equals("1006") || PayCommonInfo.deviceType.equals("1004") || PayCommonInfo.deviceType.equals("1007")
					|| PayCommonInfo.deviceType.equals("1008") || PayCommonInfo.deviceType.equals("1002")
					|| PayCommonInfo.deviceType.equals("1003") || PayCommonInfo.deviceType.equals("1005")) {
				if ("00".equals(vectorType)) {
					sb.append(swipResult);
				} else if ("01".equals(vectorType)) {
					sb.append(icCardData);
				}
			}
		}
		putMessageField(payTrans, "additionData", sb.toString());
	}

	// 域48赋值 Request
	public String putMessageField48CustomRequest(Map<String, Object> payTrans, ContentValues cv48) {
		// Reads every value first, then validates in order. The first failure returns its error
		// text and leaves payTrans unchanged, and a full pass returns "success". terminalNo must
		// be exactly 12 characters and dealTime exactly 14, because both are appended without a
		// length prefix.
		String cityCode = cv48.getAsString("cityCode");
		String cardNo = cv48.getAsString("cardNo");
		String cardType = cv48.getAsString("cardType");
		String terminalNo = cv48.getAsString("terminalNo");
		String dealNum = cv48.getAsString("dealNum");
		String cardDealNo = cv48.getAsString("cardDealNo");
		String cardBalance = cv48.getAsString("cardBalance");
		String dealTime = cv48.getAsString("dealTime");
		String random = cv48.getAsString("random");

		String ret = null;
		if (isEmpty(cityCode)) {
			ret = returnString("cityCode");
		} else if (isEmpty(cardNo)) {
			ret = returnString("cardNo");
		} else if (isEmpty(cardType)) {
			ret = returnString("cardType");
		} else if (isEmpty(terminalNo) || terminalNo.length() != 12) {
			ret = returnString("terminalNo") + "或terminalNo 长度必须是12位";
		} else if (isEmpty(dealNum)) {
			ret = returnString("dealNum");
		} else if (isEmpty(cardDealNo)) {
			ret = returnString("cardDealNo");
		} else if (isEmpty(cardBalance)) {
			ret = returnString("cardBalance");
		} else if (isEmpty(dealTime) || dealTime.length() != 14) {
			ret = returnString("dealTime") + "或时间格式错误";
		} else if (isEmpty(random)) {
			ret = returnString("random");
		} else {
			ret = "success";
			StringBuilder sb = new StringBuilder();
			// Layout: "SDCL01"; then cityCode, cardNo and cardType, each after its length
			// formatted by getFormatedNumBcdString with 2; then terminalNo as is and dealNum
			// formatted with 12; then cardDealNo after its length prefix, cardBalance formatted
			// with 12 and dealTime as is; and random after its length prefix.
			sb.append("SDCL01").append(StringUtils.getFormatedNumBcdString(cityCode.length(), 2)).append(cityCode)
					.append(StringUtils.getFormatedNumBcdString(cardNo.length(), 2)).append(cardNo)
					.append(StringUtils.getFormatedNumBcdString(cardType.length(), 2)).append(cardType).append(terminalNo)
					.append(StringUtils.getFormatedNumBcdString(dealNum, 12))
					.append(StringUtils.getFormatedNumBcdString(cardDealNo.length(), 2)).append(cardDealNo)
					.append(StringUtils.getFormatedNumBcdString(cardBalance, 12)).append(dealTime)
					.append(StringUtils.getFormatedNumBcdString(random.length(), 2)).append(random);
			// Writes the whole assembled request field to the log.
			LogUtil.i("json", "【48域】 " + sb.toString());
			putMessageField(payTrans, "additionData", sb.toString());
		}
		return ret;
	}

	// 域48赋值 Commit
	public String putMessageField48CustomCommit(Map<String, Object> payTrans, ContentValues cv48) {
		// Same checks as the request up to cardDealNo, then terminalDealNo, dealTime and
		// writeCardStatus. tac and mac2 are checked only for null, so empty strings are accepted
		// and packed after the prefix for length 0.
		String cityCode = cv48.getAsString("cityCode");
		String cardNo = cv48.getAsString("cardNo");
		String cardType = cv48.getAsString("cardType");
		String terminalNo = cv48.getAsString("terminalNo");
		String dealNum = cv48.getAsString("dealNum");
		String cardDealNo = cv48.getAsString("cardDealNo");
		String terminalDealNo = cv48.getAsString("terminalDealNo");
		String dealTime = cv48.getAsString("dealTime");
		String writeCardStatus = cv48.getAsString("writeCardStatus");
		String tac = cv48.getAsString("tac");
		String mac2 = cv48.getAsString("mac2");

		String ret = null;
		if (isEmpty(cityCode)) {
			ret = returnString("cityCode");
		} else if (isEmpty(cardNo)) {
			ret = returnString("cardNo");
		} else if (isEmpty(cardType)) {
			ret = returnString("cardType");
		} else if (isEmpty(terminalNo) || terminalNo.length() != 12) {
			ret = returnString("terminalNo") + "或terminalNo 长度必须是12位";
		} else if (isEmpty(dealNum)) {
			ret = returnString("dealNum");
		} else if (isEmpty(cardDealNo)) {
			ret = returnString("cardDealNo");
		} else if (isEmpty(terminalDealNo)) {
			ret = returnString("terminalDealNo");
		} else if (isEmpty(dealTime) || dealTime.length() != 14) {
			ret = returnString("dealTime") + "或时间格式错误";
		} else if (isEmpty(writeCardStatus)) {
			ret = returnString("writeCardStatus");
		} else if (tac == null) {
			ret = returnString("tac");
		} else if (mac2 == null) {
			ret = returnString("mac2");
		} else {
			ret = "success";

			StringBuilder sb = new StringBuilder();
			// Layout follows the request field with "SDCL02", terminalDealNo length-prefixed in
			// place of cardBalance, and writeCardStatus appended bare after dealTime. tac and mac2
			// come last, each after its length prefix.
			sb.append("SDCL02").append(StringUtils.getFormatedNumBcdString(cityCode.length(), 2)).append(cityCode)
					.append(StringUtils.getFormatedNumBcdString(cardNo.length(), 2)).append(cardNo)
					.append(StringUtils.getFormatedNumBcdString(cardType.length(), 2)).append(cardType).append(terminalNo)
					.append(StringUtils.getFormatedNumBcdString(dealNum, 12))
					.append(StringUtils.getFormatedNumBcdString(cardDealNo.length(), 2)).append(cardDealNo)
					.append(StringUtils.getFormatedNumBcdString(terminalDealNo.length(), 2)).append(terminalDealNo).append(dealTime)
					.append(writeCardStatus).append(StringUtils.getFormatedNumBcdString(tac.length(), 2)).append(tac)
					.append(StringUtils.getFormatedNumBcdString(mac2.length(), 2)).append(mac2);
			// 内容含TAC/MAC2，只记录长度
			LogUtil.i("json", "【48域】 " + sb.length());
			putMessageField(payTrans, "additionData", sb.toString());

		}
		return ret;
	}

	private void putMessageField48NFC(Map<String, Object> payTrans, String pin, String icCardData) {
		// pin is suffixed with "FF" before SecurityUtil.encode, and the encoded result must be at
		// least 32 characters or substring throws. With a 48-character result, additionData is its
		// first 32 characters, then icCardData, then the remaining 16.
		String encryPin = SecurityUtil.encode(pin + "FF");
		// 加密后的PIN第32位后插入IC卡数据
		putMessageField(payTrans, "additionData", encryPin.substring(0, 32) + icCardData + encryPin.substring(32, encryPin.length()));

	}

	private void putMessageField52(Map<String, Object> payTrans, String pin) {
		// Adds the pin entry only for the pin-path device types, so all other types carry pin only
		// inside additionData, if at all.
		if (phonePassword()) {
			putMessageField(payTrans, "pin", pin);
		}
	}

	/**
	 * 已绑卡列表查询 解析48域
	 */
	public List<Map<String, Object>> SearchCardlistParse48Domain(String additionData) {
		// A null or empty input yields an empty list. Records are read back to back until the
		// cursor equals the input length exactly. Any exception, such as a non-numeric length or a
		// record that runs past the end, stops parsing and returns the records already added.
		List<Map<String, Object>> additionList = new ArrayList<Map<String, Object>>();
		try {
			if (TextUtils.isEmpty(additionData)) {
				return additionList;
			}
			int pos = 0, i = 0;
			Map<String, Object> thisRecord = new HashMap<String, Object>();
			// 获取每条记录
			thisRecord = getRecordInfo(additionData, pos);
			// Each returned map carries the next cursor under "pos", and that entry stays in the
			// map added to the result.
			i = (Integer) thisRecord.get("pos");
			additionList.add(thisRecord);
			while (i != additionData.length()) {
				thisRecord = getRecordInfo(additionData, i);
				i = (Integer) thisRecord.get("pos");
				additionList.add(thisRecord);
			}
		} catch (Exception e) {
		}
		return additionList;
	}

	/**
	 * 已绑卡列表查询 解析48域 按照规范拆分数据
	 * 
	 * @param additionData
	 *            48域数据
	 * @param i
	 *            开始读取位置
	 * @return
	 */
	private Map<String, Object> getRecordInfo(String additionData, int i) {
		Map<String, Object> thisRecord = new HashMap<String, Object>();
		// 获取本条记录长度
		int recordLen = Integer.parseInt(additionData.substring(i, i + 3));
		i += 3;
		// A record length of zero skips the body, so the map holds only pos and the caller still
		// adds it to the list.
		if (recordLen > 0) {
			String record = additionData.substring(i, i + recordLen);
			i += recordLen;
			int pos = 0;
			/**
			 * 卡号
			 */
			int cardNoLen = Integer.parseInt(record.substring(pos, pos + 2));
			// Each subfield is a two-digit length followed by that many characters. A length of
			// zero leaves the key out of the map, and pos still moves past the two-digit prefix.
			pos += 2;
			if (cardNoLen > 0) {
				String cardNo = record.substring(pos, pos + cardNoLen);
				pos = pos + cardNoLen;
				thisRecord.put("cardNo", cardNo);
			}

			/**
			 * 卡名称
			 */
			int cardNameLen = Integer.parseInt(record.substring(pos, pos + 2));
			pos = pos + 2;
			if (cardNameLen > 0) {
				String cardName = record.substring(pos, pos + cardNameLen);
				pos = pos + cardNameLen;
				thisRecord.put("cardName", cardName);
			}
			/**
			 * 发卡银行
			 */
			int bankNameLen = Integer.parseInt(record.substring(pos, pos + 2));
			pos = pos + 2;
			if (bankNameLen > 0) {
				String bankName = record.substring(pos, pos + bankNameLen);
				pos = pos + bankNameLen;
				thisRecord.put("bankName", bankName);
			}

			/**
			 * 银行卡bin
			 */
			int cardBinLen = Integer.parseInt(record.substring(pos, pos + 2));
			pos = pos + 2;
			if (cardBinLen > 0) {
				String cardBin = record.substring(pos, pos + cardBinLen);
				pos = pos + cardBinLen;
				thisRecord.put("cardBin", cardBin);
			}

		}
		// 下条记录指针
		thisRecord.put("pos", i);
		return thisRecord;
	}

	/**
	 * 已绑卡列表查询 解析49域
	 */
	public List<Map<String, Object>> SearchCardlistParse49Domain(String additionData) {
		// Same loop and error handling as SearchCardlistParse48Domain, but each record is split by
		// get49RecordInfo.
		List<Map<String, Object>> additionList = new ArrayList<Map<String, Object>>();
		try {
			if (TextUtils.isEmpty(additionData)) {
				return additionList;
			}
			int pos = 0, i = 0;
			Map<String, Object> thisRecord = new HashMap<String, Object>();
			// 获取每条记录
			thisRecord = get49RecordInfo(additionData, pos);
			i = (Integer) thisRecord.get("pos");
			additionList.add(thisRecord);
			while (i != additionData.length()) {
				thisRecord = get49RecordInfo(additionData, i);
				i = (Integer) thisRecord.get("pos");
				additionList.add(thisRecord);
			}
		} catch (Exception e) {
		}
		return additionList;
	}

	/**
	 * 已绑卡列表查询 解析49域 按照规范拆分数据
	 * 
	 * @param additionData
	 *            49域数据
	 * @param i
	 *            开始读取位置
	 * @return
	 */
	private Map<String, Object> get49RecordInfo(String additionData, int i) {
		Map<String, Object> thisRecord = new HashMap<String, Object>();
		// 获取本条记录长度
		int recordLen = Integer.parseInt(additionData.substring(i, i + 3));
		i += 3;
		if (recordLen > 0) {
			String record = additionData.substring(i, i + recordLen);
			i += recordLen;
			int pos = 0;
			/**
			 * 签约ID
			 */
			int cardNoLen = Integer.parseInt(record.substring(pos, pos + 2));
			pos += 2;
			if (cardNoLen > 0) {
				String cardNo = record.substring(pos, pos + cardNoLen);
				pos = pos + cardNoLen;
				thisRecord.put("signId", cardNo);
			}

			/**
			 * 卡号
			 */
			int cardNameLen = Integer.parseInt(record.substring(pos, pos + 2));
			pos = pos + 2;
			if (cardNameLen > 0) {
				String cardName = record.substring(pos, pos + cardNameLen);
				pos = pos + cardNameLen;
				thisRecord.put("cardNo", cardName);
			}
			/**
			 * 手机号
			 */
			int bankNameLen = Integer.parseInt(record.substring(pos, pos + 2));
			pos = pos + 2;
			if (bankNameLen > 0) {
				String bankName = record.substring(pos, pos + bankNameLen);
				pos = pos + bankNameLen;
				thisRecord.put("phone", bankName);
			}

		}
		// 下条记录指针
		thisRecord.put("pos", i);
		return thisRecord;
	}

	private void putMessageField60Pay(Map<String, Object> payTrans, String serviceId, String serviceName) {
		// Builds the serviceId length prefix and serviceId, then the serviceName length prefix and
		// serviceName. If either value is null, the exception is swallowed and the part built so
		// far is kept. payTrans.put is called directly, so customDomin60 is set even when the
		// result is empty.
		StringBuilder messageField60Buffer = new StringBuilder();
		try {
			messageField60Buffer.append(StringUtils.getFormatedNumBcdString(serviceId.length(), 2));
			messageField60Buffer.append(serviceId);
			messageField60Buffer.append(StringUtils.getFormatedNumBcdString(serviceName.length(), 2));
			messageField60Buffer.append(serviceName);
		} catch (Exception e) {
		}
		payTrans.put("customDomin60", messageField60Buffer.toString());
	}

	private void putMessageField48TonglianTransfer(Map<String, Object> payTrans, String receiveNo, String receiveName) {
		// Builds the receiveNo length prefix and receiveNo, then the receiveName length prefix and
		// receiveName, and overwrites any earlier additionData. Like putMessageField60Pay, it
		// stores even a partial or empty result when a value is null.
		StringBuilder messageField60Buffer = new StringBuilder();
		try {
			messageField60Buffer.append(StringUtils.getFormatedNumBcdString(receiveNo.length(), 2));
			messageField60Buffer.append(receiveNo);
			messageField60Buffer.append(StringUtils.getFormatedNumBcdString(receiveName.length(), 2));
			messageField60Buffer.append(receiveName);
		} catch (Exception e) {
		}
		payTrans.put("additionData", messageField60Buffer.toString());
	}

}
