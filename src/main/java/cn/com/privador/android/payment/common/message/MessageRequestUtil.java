/*
 * Turns the payment fields held statically in PayCommonInfo into request strings, and platform
 * replies into maps, by delegating to one shared PayMessageBuilder. A caller first gets the single
 * instance through getIntance, which also creates the builder. Each build method then reads the
 * PayCommonInfo values current at call time, so those fields must be set before the call.
 * Payment-type builders first refresh PayCommonInfo.terminalInfo from DeviceInfoUtil so the
 * builder sees fresh device data. buildPayMessage reroutes channel type 0006 to
 * buildMuiltChannelPayMessage, and parseResponse answers the 0100 string itself without calling
 * the builder.
 */
package cn.com.privador.android.payment.common.message;

import android.content.Context;

import cn.com.privador.android.payment.PayMessageBuilder;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.DeviceInfoUtil;
import cn.com.privador.android.payment.common.util.ElectronicCashUtil;
import cn.com.privador.android.payment.common.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageRequestUtil {
	/**
	 * Sole instance; stays null until the first getIntance call.
	 */
	private static MessageRequestUtil mMessageRequestUtils = null;
	/**
	 * Set in getIntance together with the instance, so it is non-null whenever an instance exists
	 * and every instance method can use it.
	 */
	private static PayMessageBuilder mPayMessageBuilder = null;

	/**
	 * Private so that getIntance is the only way to obtain an instance.
	 */
	private MessageRequestUtil() {

	}

	/**
	 * Creates the builder and the instance on the first call only; later calls return the same
	 * object and ignore their context, so the builder keeps the context from the first call.
	 */
	public static MessageRequestUtil getIntance(Context context) {
		if (mMessageRequestUtils == null) {
			mPayMessageBuilder = PayMessageBuilder.getInstance(context);
			mMessageRequestUtils = new MessageRequestUtil();
		}
		return mMessageRequestUtils;
	}

	//解析平台响应报文
	public Map<String, Object> parseResponse(String mReadBuf) {
		LogUtil.d("MessageRequestUtil", "解析平台响应报文");
		Map<String, Object> mResultMap;
		//获取秘钥失败，返回错误码0100
		if ("0100".equals(mReadBuf)) {
			// The map is built locally, so the builder never receives this error string; callers
			// can read respCode the same way as for a parsed reply.
			mResultMap = new HashMap<String, Object>();
			mResultMap.put("respCode", "0100");
			mResultMap.put("respCodeDes", "1服务器获取秘钥失败");
			
		}else{
		//解析报文
		mResultMap = mPayMessageBuilder.parseResponse(mReadBuf);
		}
		return mResultMap;
	}

	//签到
	public String buildCheckinMessage() {
		LogUtil.d("MessageRequestUtil", "采集签到数据");
		return mPayMessageBuilder.buildCheckinMessage(
				PayCommonInfo.sn, 
				PayCommonInfo.pn
				);
	}

	//签退
	public String buildCheckoutMessage() {
		LogUtil.d("MessageRequestUtil", "采集签退数据");
		// Unlike checkin, checkout pairs sn with batchNo rather than pn.
		return mPayMessageBuilder.buildCheckoutMessage(
				PayCommonInfo.sn, 
				PayCommonInfo.batchNo
				);

	}

	//刷卡余额查询
	public String buildQueryMessage() {
		LogUtil.d("MessageRequestUtil", "采集刷卡余额查询数据");
		// The swipe-based query sends swipeResult, randomNumber and icCardData with the password,
		// while the bound-card query below names the card by mainAccount instead.
		return mPayMessageBuilder.buildQueryMessage(
				PayCommonInfo.channelType,
				PayCommonInfo.batchNo,
				PayCommonInfo.deviceType,
				PayCommonInfo.vectorType, 
				PayCommonInfo.sn,
				PayCommonInfo.pn, 
				PayCommonInfo.merchantId, 
				PayCommonInfo.swipeResult,
				PayCommonInfo.randomNumber,
				PayCommonInfo.bankcardPassword,
				PayCommonInfo.icCardData
				);

	}

	//绑卡余额查询
	public String buildBindcardQueryMessage() {
		LogUtil.d("MessageRequestUtil", "采集绑卡余额查询数据");
		return mPayMessageBuilder.buildBindcardQueryMessage(
				PayCommonInfo.mainAccount,
				PayCommonInfo.channelType,
				PayCommonInfo.batchNo,
				PayCommonInfo.deviceType,
				PayCommonInfo.vectorType, 
				PayCommonInfo.sn,
				PayCommonInfo.pn, 
				PayCommonInfo.merchantId,
				PayCommonInfo.bankcardPassword
				);

	}

	//刷卡消费
	public String buildPayMessage() {
		LogUtil.d("MessageRequestUtil", "采集刷卡消费数据");
		// terminalInfo is refreshed before branching; on the 0006 path buildMuiltChannelPayMessage
		// refreshes it again, so DeviceInfoUtil is read twice.
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		String mSendData;
		//银联多渠道实时代付需特殊处理
		if ("0006".equals(PayCommonInfo.channelType)) {
			mSendData = buildMuiltChannelPayMessage();
		}else{
		//非银联多渠道实时代付
		mSendData = mPayMessageBuilder.buildPayMessage(
				PayCommonInfo.channelType,
				PayCommonInfo.transMoney,
				PayCommonInfo.thirdOrderNo,
				PayCommonInfo.batchNo,
				PayCommonInfo.appCode,
				PayCommonInfo.terminalInfo, 
				PayCommonInfo.cardType,
				PayCommonInfo.transCode,
				PayCommonInfo.otherMoney,
				PayCommonInfo.deviceType,
				PayCommonInfo.vectorType, 
				PayCommonInfo.sn,
				PayCommonInfo.pn,
				PayCommonInfo.userRealName,
				PayCommonInfo.userPhone,
				PayCommonInfo.userId,
				PayCommonInfo.merchantId,
				PayCommonInfo.mallId,
				PayCommonInfo.randomNumber, 
				PayCommonInfo.swipeResult,
				PayCommonInfo.icCardData, 
				PayCommonInfo.bankcardPassword,
				PayCommonInfo.serviceId, 
				PayCommonInfo.serviceName,
				PayCommonInfo.bankcardWhiteList
				);
		}
		return mSendData;

	}

	//绑卡消费
	public String buildBindcardPayMessage() {
		LogUtil.d("MessageRequestUtil", "采集绑卡消费数据");
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		// Names the card by mainAccount and omits randomNumber, swipeResult and icCardData, which
		// the swipe path sends.
		return mPayMessageBuilder.buildBindcardPayMessage(
				PayCommonInfo.mainAccount,
				PayCommonInfo.channelType,
				PayCommonInfo.transMoney,
				PayCommonInfo.thirdOrderNo,
				PayCommonInfo.batchNo, 
				PayCommonInfo.appCode,
				PayCommonInfo.terminalInfo,
				PayCommonInfo.cardType,
				PayCommonInfo.transCode,
				PayCommonInfo.otherMoney,
				PayCommonInfo.deviceType, 
				PayCommonInfo.vectorType,
				PayCommonInfo.sn, 
				PayCommonInfo.pn,
				PayCommonInfo.userRealName,
				PayCommonInfo.userPhone,
				PayCommonInfo.userId,
				PayCommonInfo.merchantId,
				PayCommonInfo.mallId, 
				PayCommonInfo.bankcardPassword,
				PayCommonInfo.serviceId,
				PayCommonInfo.serviceName, 
				PayCommonInfo.bankcardWhiteList
				);

	}

	//银联多渠道实时代付
	public String buildMuiltChannelPayMessage() {
		LogUtil.d("MessageRequestUtil", "采集银联多渠道实时代付消费数据");
		// Refreshes terminalInfo itself, so the data is current whether it is called directly or
		// through buildPayMessage.
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		return mPayMessageBuilder.buildMuiltChannelPayMessage(
				PayCommonInfo.receiveNo,
				PayCommonInfo.channelType,
				PayCommonInfo.transMoney,
				PayCommonInfo.thirdOrderNo,
				PayCommonInfo.batchNo,
				PayCommonInfo.appCode, 
				PayCommonInfo.terminalInfo,
				PayCommonInfo.cardType,
				PayCommonInfo.transCode,
				PayCommonInfo.otherMoney,
				PayCommonInfo.deviceType, 
				PayCommonInfo.vectorType,
				PayCommonInfo.sn,
				PayCommonInfo.pn,
				PayCommonInfo.userRealName, 
				PayCommonInfo.userPhone,
				PayCommonInfo.certType,
				PayCommonInfo.certNo,
				PayCommonInfo.userId,
				PayCommonInfo.merchantId, 
				PayCommonInfo.adminAccount,
				PayCommonInfo.mallId,
				PayCommonInfo.randomNumber,
				PayCommonInfo.swipeResult,
				PayCommonInfo.icCardData, 
				PayCommonInfo.bankcardPassword,
				PayCommonInfo.serviceId,
				PayCommonInfo.serviceName, 
				PayCommonInfo.bankcardWhiteList
				);

	}

	//消费记录查询
	public String buildRecordQueryMessage() {
		LogUtil.d("MessageRequestUtil", "采集消费记录查询数据");
		// A record is looked up by thirdOrderNo and mallId only; no device or card fields are
		// sent.
		return mPayMessageBuilder.buildRecordQueryMessage(
				PayCommonInfo.thirdOrderNo, 
				PayCommonInfo.mallId
				);

	}

	//消费撤销
	public String buildRecordDiscardMessage() {
		LogUtil.d("MessageRequestUtil", "采集消费撤销数据");
		// Cancellation sends the order number, user name, phone and mallId, but no amount or card
		// data.
		return mPayMessageBuilder.buildRecordDiscardMessage(
				PayCommonInfo.thirdOrderNo, 
				PayCommonInfo.userRealName,
				PayCommonInfo.userPhone,
				PayCommonInfo.mallId
				);

	}

	//绑卡
	public String buildBindcardMessage() {
		LogUtil.d("MessageRequestUtil", "采集绑卡数据");
		// areaCode is sent only by this builder among those here.
		return mPayMessageBuilder.buildBindcardMessage(
				PayCommonInfo.areaCode,
				PayCommonInfo.deviceType,
				PayCommonInfo.vectorType, 
				PayCommonInfo.sn,
				PayCommonInfo.pn, 
				PayCommonInfo.randomNumber, 
				PayCommonInfo.swipeResult, 
				PayCommonInfo.bankcardPassword
				);

	}

	//删卡
	public String buildUnbindcardMessage() {
		LogUtil.d("MessageRequestUtil", "采集删卡数据");
		// Removing a card needs only its mainAccount and the device sn.
		return mPayMessageBuilder.buildUnbindcardMessage(
				PayCommonInfo.mainAccount,
				PayCommonInfo.sn
				);

	}

	//查询卡列表
	public String buildSearchCardlistMessage() {
		LogUtil.d("MessageRequestUtil", "采集查询卡列表数据");
		return mPayMessageBuilder.buildSearchCardlistMessage(
				PayCommonInfo.sn
				);

	}

	//查询手续费
	public String buildSearchChargeMessage() {
		LogUtil.d("MessageRequestUtil", "采集查询手续费数据");
		// A fee query reads channel, amount, card type and merchant, and does not refresh
		// terminalInfo.
		return mPayMessageBuilder.buildSearchChargeMessage(
				PayCommonInfo.channelType,
				PayCommonInfo.transMoney,
				PayCommonInfo.cardType,
				PayCommonInfo.merchantId
				);

	}

	//无卡支付创建订单
	public String buildCreateOrderMessage() {
		LogUtil.d("MessageRequestUtil", "采集无卡支付创建订单数据");
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		// Order creation carries no card data; it sends amount, order number and identity fields.
		return mPayMessageBuilder.buildCreateOrderMessage(
				PayCommonInfo.channelType,
				PayCommonInfo.transMoney,
				PayCommonInfo.thirdOrderNo,
				PayCommonInfo.appCode,
				PayCommonInfo.terminalInfo, 
				PayCommonInfo.transCode,
				PayCommonInfo.userId,
				PayCommonInfo.merchantId,
				PayCommonInfo.mallId
				);

	}

	//UPOP代扣—用户发起代扣
	public String buildUpopPayMessage() {
		LogUtil.d("MessageRequestUtil", "采集UPOP代扣—用户发起代扣数据");
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		// signID and phoneValidCode must already be set in PayCommonInfo; this method does not
		// fetch them.
		return mPayMessageBuilder.buildUpopPayMessage(
				PayCommonInfo.channelType,
				PayCommonInfo.transMoney,
				PayCommonInfo.thirdOrderNo,
				PayCommonInfo.appCode,
				PayCommonInfo.terminalInfo, 
				PayCommonInfo.transCode,
				PayCommonInfo.signID,
				PayCommonInfo.phoneValidCode
				);

	}

	//UPOP代扣—用户签约卡列表
	public String buildUpopSearchBankcardMessage() {
		LogUtil.d("MessageRequestUtil", "采集UPOP代扣—用户签约卡列表数据");
		return mPayMessageBuilder.buildUpopSearchBankcardMessage(
				PayCommonInfo.userId, 
				PayCommonInfo.merchantId
				);

	}

	//代扣获取短信验证码
	public String buildSendValidateSmsMessage(String phoneNumber) {
		LogUtil.d("MessageRequestUtil", "采集代扣获取短信验证码");
		// The phone number comes from the argument, not from PayCommonInfo.
		return mPayMessageBuilder.buildSendValidateSmsMessage(
				phoneNumber
				);
	}

	//小票订单号获取打印内容
	public String buildPrintTicketMessage() {
		LogUtil.d("MessageRequestUtil", "采集小票打印内容数据");
		// Keyed by orderNo, not thirdOrderNo.
		return mPayMessageBuilder.buildPrintTicketMessage(
				PayCommonInfo.orderNo
				);

	}

	//通联卡卡转账—银行卡号验证
	public String buildbankcardValidMessage() {
		LogUtil.d("MessageRequestUtil", "采集通联卡卡转账 -- 银行卡号验证数据");
		// Validation sends receiveNo alone; the transfer builder below sends the same field again
		// with receiveName.
		return mPayMessageBuilder.buildbankcardValidMessage(
				PayCommonInfo.receiveNo
				);

	}

	//通联卡卡转账—转账
	public String buildTonglianTransferMessage() {
		LogUtil.d("MessageRequestUtil", "采集通联卡卡转账 -- 转账数据");
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		// payAccount comes first and receiveNo with receiveName near the end, so both account
		// fields must be set before the call.
		return mPayMessageBuilder.buildTonglianTransferMessage(
				PayCommonInfo.payAccount,
				PayCommonInfo.channelType,
				PayCommonInfo.transMoney,
				PayCommonInfo.thirdOrderNo,
				PayCommonInfo.appCode,
				PayCommonInfo.terminalInfo, 
				PayCommonInfo.transCode,
				PayCommonInfo.cardType,
				PayCommonInfo.otherMoney,
				PayCommonInfo.userRealName,
				PayCommonInfo.userPhone,
				PayCommonInfo.icCardData,
				PayCommonInfo.userId,
				PayCommonInfo.merchantId,
				PayCommonInfo.mallId,
				PayCommonInfo.receiveNo,
				PayCommonInfo.receiveName,
				PayCommonInfo.bankcardPassword
				);

	}

	//根据支付订单获取TN
	public String buildGetTNMessage() {
		LogUtil.d("MessageRequestUtil", "采集根据支付订单获取TN数据");
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		// Uses orderNo, not thirdOrderNo, with channel, terminal data and transCode.
		return mPayMessageBuilder.buildGetTNMessage(
				PayCommonInfo.channelType,
				PayCommonInfo.orderNo,
				PayCommonInfo.terminalInfo, 
				PayCommonInfo.transCode
				);

	}

	//电子现金—离线交易上传
	public String buildUploadElectronicCashOfflineMessage() {
		LogUtil.d("MessageRequestUtil", "采集电子现金—离线交易上传数据");
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		// The order number comes from ElectronicCashUtil.mThirdOrderNo rather than
		// PayCommonInfo.thirdOrderNo; cardLife and cardSerialNumber are sent only by this builder.
		return mPayMessageBuilder.buildUploadElectronicCashOfflineMessage(
				PayCommonInfo.mainAccount,
				PayCommonInfo.channelType,
				PayCommonInfo.transMoney,
				ElectronicCashUtil.mThirdOrderNo,
				PayCommonInfo.batchNo, 
				PayCommonInfo.appCode,
				PayCommonInfo.terminalInfo,
				PayCommonInfo.cardType,
				PayCommonInfo.transCode,
				PayCommonInfo.deviceType,
				PayCommonInfo.vectorType, 
				PayCommonInfo.sn,
				PayCommonInfo.pn,
				PayCommonInfo.userRealName,
				PayCommonInfo.userPhone,
				PayCommonInfo.cardLife,
				PayCommonInfo.userId, 
				PayCommonInfo.merchantId,
				PayCommonInfo.mallId,
				PayCommonInfo.cardSerialNumber,
				PayCommonInfo.icCardData, 
				PayCommonInfo.serviceId,
				PayCommonInfo.serviceName
				);

	}

	//山东城联卡消费申请（actionType为0）/提交
	public String buildSDCLConsumeRequestCommitMessage(int actionType) {
		// actionType only picks the log text here and is passed on unchanged: 0 logs a request,
		// any other value, such as 1 or -1, logs a commit.
		if (actionType == 0) {
			LogUtil.d("MessageRequestUtil", "山东城联卡消费申请数据");
		} else {
			LogUtil.d("MessageRequestUtil", "山东城联卡消费提交数据");
		}
		PayCommonInfo.setTerminalInfo(DeviceInfoUtil.getDeviceInfoField());
		// Sends both orderNo and thirdOrderNo, plus cv48, which no other builder here reads.
		return mPayMessageBuilder.buildSDCLConsumeRequestCommitMessage(
				PayCommonInfo.channelType,
				PayCommonInfo.orderNo,
				PayCommonInfo.thirdOrderNo,
				PayCommonInfo.batchNo,
				PayCommonInfo.appCode,
				PayCommonInfo.terminalInfo,
				PayCommonInfo.transCode,
				PayCommonInfo.deviceType, 
				PayCommonInfo.vectorType,
				PayCommonInfo.sn,
				PayCommonInfo.pn,
				PayCommonInfo.userRealName,
				PayCommonInfo.userPhone,
				PayCommonInfo.userId,
				PayCommonInfo.merchantId,
				PayCommonInfo.mallId, 
				PayCommonInfo.cv48, 
				actionType
				);
	}
	
	/**
	 * 查询卡列表查询48域返回
	 */
	public List<Map<String, Object>> SearchCardlistParse48Domain(String domain48){
		
		// Passes the field text straight to the builder and returns its list unchanged; nothing is
		// checked here.
		return mPayMessageBuilder.SearchCardlistParse48Domain(domain48);
	}
	
	/**
	 * 查询卡列表查询49域返回
	 */
	public List<Map<String, Object>> SearchCardlistParse49Domain(String domain49){
		
		// Same pass-through as the method above, for the other field.
		return mPayMessageBuilder.SearchCardlistParse49Domain(domain49);
	}
}
