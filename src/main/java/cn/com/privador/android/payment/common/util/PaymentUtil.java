/*
 * Builds payment-service request messages and posts them for an Android payment flow. Each public
 * operation stores its inputs in the static PayCommonInfo fields, asks MessageRequestUtil to build
 * a message, and hands that message to one of the private doMessage overloads. Every overload
 * posts to RequestUrls.NEW_PAYMENT_SERVER through RequestManager and returns its LoadControler, or
 * null when nothing was posted. A built message that contains the ERROR text counts as a build
 * failure. It is reported through a toast or a MessageErrorListener, and some overloads also
 * finish the activity. Card-reader helpers fetch the device SN and PN, store them in
 * PayCommonInfo, and reopen device selection when that fails.
 */
package cn.com.privador.android.payment.common.util;

import android.content.Intent;
import android.text.TextUtils;

import cn.com.privador.android.payment.PaymentDeviceManager;
import cn.com.privador.android.payment.activity.BaseActivity;
import cn.com.privador.android.payment.activity.DeviceSelectActivity;
import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestManager.RequestListener;

import org.json.JSONObject;

/**
 * 调用签名服务的工具类，封装调用签名服务的方法
 */
public class PaymentUtil {
	
	/**
	 * Every doMessage overload checks for this marker as a substring, and parseDeviceInfo returns
	 * it on failure; any built message that contains this text anywhere is never posted.
	 */
	public static final String ERROR = "ERROR";
	
	/**
	 * Created eagerly when the class loads, and the private constructor leaves getInstance as the
	 * only way to reach it; the class holds no request fields of its own, so all per-request
	 * values go through PayCommonInfo.
	 */
	private static PaymentUtil mInstance = new PaymentUtil();
	
	public static PaymentUtil getInstance(){
		return mInstance;
	}
	
	private PaymentUtil(){
		
	}
	
	/**
	 * 刷卡消费
	 * @param baseActivity
	 * @param password
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler swipePay(BaseActivity baseActivity, String password, RequestListener requestListener) {
		// 数据拼装
		PayCommonInfo.setBankcardPassword(password);
		// The password is handed to PayCommonInfo before the build call, and the request is posted
		// with the timeout value 180000, as in the other payment calls.
		String message = MessageRequestUtil.getIntance(baseActivity).buildPayMessage();
		return doMessage(baseActivity, message, requestListener, 180000);
	}
	
	/**
	 * 刷卡消费
	 * @param baseActivity
	 * @param password
	 * @param requestListener
	 * @param messageErrorListener
	 * @return LoadControler
	 */
	public LoadControler swipePay(BaseActivity baseActivity, String password, RequestListener requestListener, MessageErrorListener messageErrorListener) {
		// 数据拼装
		PayCommonInfo.setBankcardPassword(password);
		// Same steps as the three-argument version, but build failures go to messageErrorListener,
		// and the overload used here never calls finish, so the activity stays open.
		String message = MessageRequestUtil.getIntance(baseActivity).buildPayMessage();
		return doMessage(baseActivity, message, requestListener, messageErrorListener, 180000);
	}
	
	/**
	 * 快捷交易
	 * @param baseActivity
	 * @param accno
	 * @param password
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler bindcardPay(BaseActivity baseActivity, String accno, String password, RequestListener requestListener){
		// 数据拼装
		PayCommonInfo.setVectorType("00");
		// The account and the password are both set before the build call, with the vector type
		// fixed to "00" as in the other bind-card operations.
		PayCommonInfo.setMainAccount(accno);
		PayCommonInfo.setBankcardPassword(password);
		String message = MessageRequestUtil.getIntance(baseActivity.getContext()).buildBindcardPayMessage();
		return doMessage(baseActivity, message, requestListener, 180000);
	}
	
	/**
	 * 快捷交易
	 * @param baseActivity
	 * @param password
	 * @param requestListener
	 * @param messageErrorListener
	 * @return LoadControler
	 */
	public LoadControler bindcardPay(BaseActivity baseActivity, String password, RequestListener requestListener, MessageErrorListener messageErrorListener){
		// 数据拼装
		PayCommonInfo.setVectorType("00");
		// Unlike the overload above, no account is passed in, so PayCommonInfo's main account is
		// left as earlier code set it.
		PayCommonInfo.setBankcardPassword(password);
		// Fetches the builder with the activity's getContext() rather than the activity itself, as
		// the other bindcardPay overload does.
		String message = MessageRequestUtil.getIntance(baseActivity.getContext()).buildBindcardPayMessage();
		return doMessage(baseActivity, message, requestListener, messageErrorListener, 180000);
	}
	
	/**
	 * 多渠道统一消费
	 * 	（这里用“多渠道”是为了区分于聚合支付等其他性质的消费）
	 * @param baseActivity
	 * @param bankcardPassword
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler muiltChannelPay(BaseActivity baseActivity, String bankcardPassword, RequestListener requestListener) {
		PayCommonInfo.setBankcardPassword(bankcardPassword);
		String message = MessageRequestUtil.getIntance(baseActivity).buildMuiltChannelPayMessage();
		return doMessage(baseActivity, message, requestListener, 180000);
	}
	
	/*
	 * 刷卡器接口
	 */
	public void getDeviceInfo(BaseActivity baseActivity, GetSnAndPnListener getSnAndPnListener) {
		// The dialog is shown before the device-type check, so it appears on both paths.
		baseActivity.showDialog();
		// A null or empty deviceType ends the flow with a toast and finish, and getSnAndPnListener
		// is never called in that case.
		if(TextUtils.isEmpty(PayCommonInfo.deviceType)){
			baseActivity.showToast("设备型号为空");
			baseActivity.finish();
		}else{
			// A new PaymentDeviceManager is created on each call, and the SN and PN reach the
			// caller only through getSnAndPnListener.
			PaymentDeviceManager pm = new PaymentDeviceManager(baseActivity);
			pm.getSNAndPN(baseActivity, PayCommonInfo.deviceType, getSnAndPnListener);
		}
	}
	
	/**
	 * 解析设备信息，保存sn和pn
	 * @param jsonResult
	 * @return String
	 */
	public String parseDeviceInfo(JSONObject jsonResult) {
		// The result is an empty string on success and ERROR on any failure, so callers compare it
		// against ERROR and get no further detail.
		String error = "";
		try {
			// Only a non-null result whose state field equals "9000" counts as success; a missing
			// state field yields an empty string from optString and falls to the error branch.
			if (jsonResult != null && "9000".equals(jsonResult.optString("state"))) {
				// The raw sn value passes through DeviceUtils.getCSwiperSN before it is stored.
				String sn = DeviceUtils.getCSwiperSN(jsonResult.optString("sn"));
				error = "";
				String pn = jsonResult.optString("pn");
				// An empty pn falls back to the SN, so sn "A1" with pn "" stores "A1" as both
				// values.
				if (TextUtils.isEmpty(pn)) {
					pn = sn;
				}
				PayCommonInfo.setSN(sn);
				PayCommonInfo.setPN(pn);
				LogUtil.d("log", "sn: " + sn);
				LogUtil.d("log", "pn: " + pn);
			} else {
				error = ERROR;
				LogUtil.d("log", "获取sn或pn失败");
			}
		} catch (Exception e) {
			// Any exception thrown while parsing or storing, including one from getCSwiperSN,
			// gives the same ERROR result as a bad state.
			error = ERROR;
			LogUtil.d("log", "获取sn或pn失败");
		}
		return error;
	}
	
	/**
	 * 检测pnsn返回不成功时选择设备
	 * @param baseActivity
	 */
	public void parseDeviceInfoFailed(BaseActivity baseActivity){
		LogUtil.e("paymentUtil","检测失败后的金额: "+PayCommonInfo.transMoney);
		// Opens DeviceSelectActivity with errorDevice set to true and request code 11, so its
		// result returns to baseActivity's onActivityResult under code 11; FLAG_ACTIVITY_CLEAR_TOP
		// clears any activities above an existing DeviceSelectActivity in the task.
		Intent intent = new Intent(baseActivity,DeviceSelectActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("errorDevice", true);
		baseActivity.startActivityForResult(intent, 11);
	}
	
	/**
	 * 查询已绑定银行卡列表
	 * @param baseActivity
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler buildSearchCardlistMessage(BaseActivity baseActivity,RequestListener requestListener) {
		// The cached card list is cleared before the message is built, so it is empty even when
		// the build fails and nothing is posted.
		BankcardManagerUtil.getInstance().clearCardsList();
		String message = MessageRequestUtil.getIntance(baseActivity).buildSearchCardlistMessage();
		// This call uses the overload without an explicit timeout, unlike the payment calls.
		return doMessage(baseActivity, message, requestListener);
	}
	
	/**
	 * 刷卡余额查询
	 * @param baseActivity
	 * @param password
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler swipeQueryBalance(BaseActivity baseActivity,String password,RequestListener requestListener){
		PayCommonInfo.setBankcardPassword(password);
		String message = MessageRequestUtil.getIntance(baseActivity).buildQueryMessage();
		return doMessage(baseActivity, message, requestListener, 180000);
	}
	
	/**
	 * 快捷余额查询
	 * @param baseActivity
	 * @param accno
	 * @param password
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler bindcardQueryBalance(BaseActivity baseActivity, String accno, String password, RequestListener requestListener){
		// 数据拼装
		PayCommonInfo.setVectorType("00");
		PayCommonInfo.setBankcardPassword(password);
		PayCommonInfo.setMainAccount(accno);
		String message = MessageRequestUtil.getIntance(baseActivity).buildBindcardQueryMessage();
		return doMessage(baseActivity, message, requestListener, 180000);
	}
	
	/**
	 * 解除绑定
	 * @param baseActivity
	 * @param accno
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler unbindBankcard(BaseActivity baseActivity, String accno,RequestListener requestListener) {
		PayCommonInfo.setMainAccount(accno);
		String message = MessageRequestUtil.getIntance(baseActivity).buildUnbindcardMessage();
		return doMessage(baseActivity, message, requestListener,180000);
	}
	
	/**
	 * 绑卡
	 * @param baseActivity
	 * @param password
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler bindBankcard(BaseActivity baseActivity, String password,RequestListener requestListener) {
		// Sets the vector type "00" and the password but, unlike bindcardQueryBalance, not the
		// main account.
		PayCommonInfo.setVectorType("00");
		PayCommonInfo.setBankcardPassword(password);
		String message = MessageRequestUtil.getIntance(baseActivity).buildBindcardMessage();
		return doMessage(baseActivity, message, requestListener,180000);
	}
	
	/**
	 * 银联移动支付
	 * @param baseActivity
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler upopPay(BaseActivity baseActivity, RequestListener requestListener) {
		String message = MessageRequestUtil.getIntance(baseActivity).buildUpopPayMessage();
		return doMessage(baseActivity, message, requestListener, 180000);
	}
	
	/**
	 * 查询银联移动支付银行卡列表
	 * @param baseActivity
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler upopSearchBankcard(BaseActivity baseActivity, RequestListener requestListener) {
		String message = MessageRequestUtil.getIntance(baseActivity).buildUpopSearchBankcardMessage();
		return doMessage(baseActivity, message, requestListener);
	}
	
	/**
	 * 签到
	 * @param baseActivity
	 * @param requestListener
	 * @param messageErrorListener
	 * @return LoadControler
	 */
	public LoadControler checkIn(BaseActivity baseActivity, RequestListener requestListener, MessageErrorListener messageErrorListener){
		String message = MessageRequestUtil.getIntance(baseActivity).buildCheckinMessage();
		// Passes isFinish as true together with a listener, so a build failure is reported to
		// messageErrorListener and also finishes the activity.
		return doMessage(baseActivity, message, requestListener, true,messageErrorListener);
	}
	
	/**
	 * 签退
	 * @param baseActivity
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler checkOut(BaseActivity baseActivity, RequestListener requestListener) {
		String message = MessageRequestUtil.getIntance(baseActivity).buildCheckoutMessage();
		return doMessage(baseActivity, message, requestListener);
	}
	
	
	/**
	 * 发送验证短信
	 */
	public LoadControler sendValidateSms(BaseActivity baseActivity,String signerPhoneNumber, RequestListener requestListener){
		String message= MessageRequestUtil.getIntance(baseActivity).buildSendValidateSmsMessage(signerPhoneNumber);
		return doMessage(baseActivity, message,requestListener);
	}
	
	/**
	 * 打印小票
	 * @param baseActivity
	 * @param requestListener
	 * @param orderNo
	 * @return LoadControler
	 */
	public LoadControler printTicket(BaseActivity baseActivity,RequestListener requestListener,String orderNo){
		// Unlike most operations here, this one takes its value (the order number) as a parameter
		// and stores it before the build call.
		PayCommonInfo.setOrderNo(orderNo);
		String message=MessageRequestUtil.getIntance(baseActivity).buildPrintTicketMessage();
		return doMessage(baseActivity, message,requestListener);
	}
	
	/**
	 * 银行卡签名验证
	 */
	public LoadControler bankcardValid(BaseActivity baseActivity,RequestListener requestListener){
		String message=MessageRequestUtil.getIntance(baseActivity).buildbankcardValidMessage();
		// isFinish is false here, so a build failure only shows a toast and leaves the activity
		// open.
		return doMessage(baseActivity, message,requestListener,false,180000);
	}
	
	/**
	 * 多渠道统一转账
	 */
	public LoadControler tonglianTransfer(BaseActivity baseActivity,RequestListener requestListener){
		String message=MessageRequestUtil.getIntance(baseActivity).buildTonglianTransferMessage();
		return doMessage(baseActivity, message,requestListener,180000);
	}
	
	/**
	 * 向签名服务器请求作废交易的信息
	 * @param baseActivity
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler recordDiscard(BaseActivity baseActivity,RequestListener requestListener){
		String message=MessageRequestUtil.getIntance(baseActivity).buildRecordDiscardMessage();
		return doMessage(baseActivity, message,requestListener,180000);
	}

	/**
	 * 生活缴费查询
	 * @param baseActivity
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler buildSearchChargeMessage(BaseActivity baseActivity,RequestListener requestListener){
		String message=MessageRequestUtil.getIntance(baseActivity).buildSearchChargeMessage();
		return doMessage(baseActivity, message,requestListener);
	}
	
	/**
	 * 生活缴费提交
	 * @param baseActivity
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler createOrder(BaseActivity baseActivity,RequestListener requestListener,boolean isFinish){
		String message=MessageRequestUtil.getIntance(baseActivity).buildCreateOrderMessage();
		// The caller decides whether a build failure finishes the activity, and no timeout is
		// passed.
		return doMessage(baseActivity, message,requestListener,isFinish);
	}
	
	/**
	 * 生活缴费支付
	 * @param baseActivity
	 * @param requestListener
	 * @param isFinish
	 */
	public LoadControler lifeServicePayCreateOrder(BaseActivity baseActivity,RequestListener requestListener,boolean isFinish) {
		String message = MessageRequestUtil.getIntance(baseActivity).buildGetTNMessage();
		return doMessage(baseActivity, message,requestListener,isFinish,180000);
	}
	
	/**
	 * 离线交易上送接口
	 * @param baseActivity
	 * @param requestListener
	 * @return LoadControler
	 */
	public LoadControler uploadElectronicCashOffline(BaseActivity baseActivity,RequestListener requestListener,MessageErrorListener messageErrorListener){
		String message = MessageRequestUtil.getIntance(baseActivity).buildUploadElectronicCashOfflineMessage();
		// Failures go to messageErrorListener without finishing the activity, and the request
		// carries the 180000 timeout.
		return doMessage(baseActivity, message,requestListener,false,messageErrorListener,180000);
	}
	
	/**
	 *  消费申请
	 * @param baseActivity
	 * @param TRCD
	 * @param requestListener
	 * @param messageErrorListener
	 * @return LoadControler
	 */
	public LoadControler onLineConsumeRequestCommit(BaseActivity baseActivity,final int TRCD ,RequestListener requestListener,MessageErrorListener messageErrorListener) {
		LogUtil.i("json", "消费申请 onLineConsumeRequestCommit "+TRCD);
		String message = MessageRequestUtil.getIntance(baseActivity).buildSDCLConsumeRequestCommitMessage(TRCD);
		// The final false selects the overload that also takes isCache; that overload posts
		// without a timeout.
		return doMessage(baseActivity, message,requestListener,false,messageErrorListener,false);
	}

	
	/**
	 * 报文请求通用方法
	 * @param baseActivity
	 * @param message
	 * @param requestListener
	 * @return LoadControler
	 */
	private LoadControler doMessage(BaseActivity baseActivity, String message, RequestListener requestListener) {
		// In this base overload, an ERROR message is itself shown as the toast before the activity
		// finishes; control stays null whenever nothing was posted.
		LoadControler control = null;
		try {
			// A null message throws inside the try and lands in the catch, so it is handled like a
			// build error and shows the generic toast.
			if (message.contains(ERROR)) {
				baseActivity.showToast(message);
				baseActivity.finish();
			} else {
				control = RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, requestListener, 0);
			}
		} catch (Exception e) {
			baseActivity.showToast("拼装报文出错");
			baseActivity.finish();
		}
		return control;
	}
	
	/**
	 * 报文请求通用方法
	 * @param baseActivity
	 * @param message
	 * @param requestListener
	 * @param timeout
	 * @return LoadControler
	 */
	private LoadControler doMessage(BaseActivity baseActivity, String message, RequestListener requestListener, int timeout) {
		LoadControler control = null;
		try {
			if (message.contains(ERROR)) {
				baseActivity.showToast(message);
				baseActivity.finish();
			} else {
				// The timeout goes before the trailing 0; every caller of this overload passes
				// 180000.
				control = RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, requestListener, timeout, 0);
			}
		} catch (Exception e) {
			// Only this overload logs the exception before the toast; the others catch it and show
			// the toast without logging.
			e.printStackTrace();
			LogUtil.e("doMessage", "Exception"+e.toString());
			baseActivity.showToast("拼装报文出错");
			baseActivity.finish();
		}
		return control;
	}
	
	/**
	 * 报文请求通用方法
	 * @param baseActivity
	 * @param message
	 * @param requestListener
	 * @param isFinish
	 * @return LoadControler
	 */
	private LoadControler doMessage(BaseActivity baseActivity, String message, RequestListener requestListener,boolean isFinish) {
		LoadControler control = null;
		try {
			if (message.contains(ERROR)) {
				baseActivity.showToast(message);
				// With isFinish false the toast appears but the activity stays open, and the user
				// remains on the current screen.
				if(isFinish){
					baseActivity.finish();
				}
			} else {
				control = RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, requestListener, 0);
			}
		} catch (Exception e) {
			baseActivity.showToast("拼装报文出错");
			if(isFinish){
				baseActivity.finish();
			}
		}
		return control;
	}
	
	/**
	 * 报文请求通用方法
	 * @param baseActivity
	 * @param message
	 * @param requestListener
	 * @param isFinish
	 * @param timeout
	 * @return LoadControler
	 */
	private LoadControler doMessage(BaseActivity baseActivity, String message, RequestListener requestListener,boolean isFinish, int timeout) {
		LoadControler control = null;
		try {
			if (message.contains(ERROR)) {
				baseActivity.showToast(message);
				if(isFinish){
					baseActivity.finish();
				}
			} else {
				control = RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, requestListener, timeout, 0);
			}
		} catch (Exception e) {
			baseActivity.showToast("拼装报文出错");
			if(isFinish){
				baseActivity.finish();
			}
		}
		return control;
	}
	
	/**
	 * 报文请求通用方法（增加错误处理）
	 * @param baseActivity
	 * @param message
	 * @param requestListener
	 * @param isFinish
	 * @param messageErrorListener
	 * @return LoadControler
	 */
	private LoadControler doMessage(BaseActivity baseActivity, String message, RequestListener requestListener,boolean isFinish,MessageErrorListener messageErrorListener) {
		// The error text goes to messageErrorListener instead of a toast, and that listener is
		// called on both failure paths, so it must not be null.
		LoadControler control = null;
		try {
			if (message.contains(ERROR)) {
				messageErrorListener.onFailure(message);
				if(isFinish){
					baseActivity.finish();
				}
			} else {
				control = RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, requestListener, 0);
			}
		} catch (Exception e) {
			messageErrorListener.onFailure("拼装报文出错");
			if(isFinish){
				baseActivity.finish();
			}
		}
		return control;
	}
	
	/**
	 * 报文请求通用方法（增加错误处理）
	 * @param baseActivity
	 * @param message
	 * @param requestListener
	 * @param isFinish
	 * @param messageErrorListener
	 * @param isCache
	 * @return LoadControler
	 */
	private LoadControler doMessage(BaseActivity baseActivity, String message, RequestListener requestListener,boolean isFinish,MessageErrorListener messageErrorListener,boolean isCache) {
		// Same flow as the listener overload above: it reports through messageErrorListener,
		// finishes when isFinish is set, and posts without a timeout.
		LoadControler control = null;
		try {
			if (message.contains(ERROR)) {
				messageErrorListener.onFailure(message);
				if(isFinish){
					baseActivity.finish();
				}
			} else {
				control = RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, requestListener, 0);
			}
		} catch (Exception e) {
			messageErrorListener.onFailure("拼装报文出错");
			if(isFinish){
				baseActivity.finish();
			}
		}
		return control;
	}
	
	/**
	 * 报文请求通用方法（增加错误处理）
	 * @param baseActivity
	 * @param message
	 * @param requestListener
	 * @param isFinish
	 * @param messageErrorListener
	 * @param timeout
	 * @return LoadControler
	 */
	private LoadControler doMessage(BaseActivity baseActivity, String message, RequestListener requestListener,boolean isFinish,MessageErrorListener messageErrorListener, int timeout) {
		// Combines listener reporting, an optional finish and an explicit timeout;
		// uploadElectronicCashOffline is its only caller.
		LoadControler control = null;
		try {
			if (message.contains(ERROR)) {
				messageErrorListener.onFailure(message);
				if(isFinish){
					baseActivity.finish();
				}
			} else {
				control = RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, requestListener, timeout, 0);
			}
		} catch (Exception e) {
			messageErrorListener.onFailure("拼装报文出错");
			if(isFinish){
				baseActivity.finish();
			}
		}
		return control;
	}

	/**
	 * 报文请求通用方法（增加错误处理）
	 * @param baseActivity
	 * @param message
	 * @param requestListener
	 * @param messageErrorListener
	 * @param timeout
	 * @return LoadControler
	 */
	private LoadControler doMessage(BaseActivity baseActivity, String message, RequestListener requestListener, MessageErrorListener messageErrorListener, int timeout) {
		// This overload never finishes the activity on failure; it serves the four-argument
		// swipePay and bindcardPay overloads.
		LoadControler control = null;
		try {
			if (message.contains(ERROR)) {
				messageErrorListener.onFailure(message);
			} else {
				control = RequestManager.getInstance().post(RequestUrls.NEW_PAYMENT_SERVER, message, requestListener, timeout, 0);
			}
		} catch (Exception e) {
			messageErrorListener.onFailure("拼装报文出错");
		}
		return control;
	}
	
	/**
	 * Receives failures that happen before any request is sent: either the message that contains
	 * ERROR or the generic build-error text.
	 */
	public interface MessageErrorListener{
		void onFailure(String errorMessage);
	}
	
}
