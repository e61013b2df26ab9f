/*
 * Runs a card reader through electronic-cash (offline contactless) payment. It connects over
 * Bluetooth, checks in with the server and loads the returned keys into the reader, uploads
 * offline records stored for the device, pays, and reports the outcome to a ViewHandlerListener.
 * The single instance runs the chain connectDevice, handleElectronicCash, checkIn, signInResult,
 * signInSuccess, then the record upload and delete loop and/or payment; each step is started from
 * an AsyncTask, server callback, reader callback or Handler. Two reader families take separate
 * branches chosen from PayCommonInfo.deviceType. Public static flags carry connection, check-in
 * and mode state between runs, and connectDevice must be called first because it stores the
 * activity and listener.
 */
package cn.com.privador.android.payment.common.util;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import cn.com.privador.android.payment.activity.BaseActivity;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.message.MessagePackeManager;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.device.bluetooth.BluetoothUtils;
import cn.com.privador.android.payment.device.landi.CardUtilsLandi;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import cn.com.privador.android.payment.device.newland.NewlandControllerImpl;
import cn.com.privador.android.payment.device.newland.NewlandDeviceManager;
import cn.com.privador.android.payment.device.newland.controller.NewlandController;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.android.http.RequestManager;
import com.landicorp.android.mpos.reader.PrivaDorMPOS;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.util.ByteUtils;
import com.newland.me.ConnUtils;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.cylalix.qd.huiyintong.db.Crud;
import com.cylalix.qd.huiyintong.db.RecordItem;
import com.cylalix.qd.huiyintong.db.WayBillInfo;
import com.cylalix.qd.huiyintong.newland.Qpboc;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ElectronicCashUtil {
	private static final String TAG = "ElectronicCashUtil";

	/**
	 * Receives progress dialogs, toasts and the final backSuccess or backFail result;
	 * connectDevice replaces it on every run, so callbacks from an earlier run report to the
	 * newest listener.
	 */
	private ViewHandlerListener mViewHandlerListener;

	/**
	 * Set by handleElectronicCash: true when the order has a third-party order number, which sends
	 * Newland payment down hasThirdOrderPay and makes both device paths upload stored records
	 * after a successful payment. In only-upload mode it is left at whatever value the previous
	 * run set.
	 */
	public static boolean mIsUpload = false;
	
	/**
	 * Set true by signInSuccess and cleared by clearDeviceConnectInfo; while it is true,
	 * handleElectronicCash skips the server check-in and key loading and goes straight to
	 * signInSuccess.
	 */
	public static boolean mIsNeedCheckIn = false;
	
	/**
	 * Read here but not assigned in this class; when true, the run uploads stored records and does
	 * not pay, and a device with no records ends in backFail("没有交易记录").
	 */
	public static boolean mIsOnlyUpload = false;
	
	/**
	 * Kept across runs; set only after the reader has connected and its SN and PN were read, so a
	 * later connectDevice reuses the link instead of reconnecting.
	 */
	public static boolean mIsDeviceConnect = false;
	
	/**
	 * Holds the order number of the record being uploaded: a Newland record's own ORDER_ID, or the
	 * current third-party order just before the Landi post-payment upload.
	 */
	public static String mThirdOrderNo = "";
	
	/**
	 * Taken from the orderNo field of the last upload response accepted with "0000" or "0236".
	 */
	public static String mOrderNo = "";
	
	/**
	 * Created eagerly with a private constructor, so every caller shares the same flags, record
	 * list and dialog Handler.
	 */
	private static ElectronicCashUtil mElectronicCashUtil = new ElectronicCashUtil();

	/**
	 * The Handler of the current upload dialog, set by showUploadDialog; upload, read and delete
	 * steps post to it, with -1 carrying the error text on each failure path. Every upload path
	 * shows the dialog before sending, and later records in the same loop reuse it.
	 */
	private Handler mHandler;

	/**
	 * Set once the payment itself has succeeded and upload follows; the dialog then reports "支付成功"
	 * on both success and failure, and a Landi count of zero records ends the run with backSuccess
	 * instead of paying again.
	 */
	private boolean mIsBackAfterDeleteECRecode = false;

	/**
	 * Set by the back key while the upload dialog is open; it is checked only after the current
	 * record has been deleted, so the record in flight still finishes.
	 */
	private boolean mIsCancelUpload = false;
	
	/**
	 * In-memory copy of the Newland records from the local database; the loop always uploads the
	 * head and removes it after deleting it from the database, so the list shrinks by one per
	 * successful record.
	 */
	private List<RecordItem> mRecordListNewland = new ArrayList<RecordItem>();
	
	/**
	 * Activity used as the Android context for the database, the reader SDK, dialogs and
	 * runOnUiThread.
	 */
	private BaseActivity mInstance = null;
	
	private ElectronicCashUtil() {
	}
	
	/**
	 * Clears the per-run flags at the start of each connectDevice so an earlier run's cancel or
	 * paid state does not decide how the new upload dialog ends.
	 */
	private void init() {
		mIsBackAfterDeleteECRecode = false;
		mIsCancelUpload = false;
	}
	
	public static ElectronicCashUtil getInstance() {
		return mElectronicCashUtil;
	}

	public void connectDevice(BaseActivity instance, ViewHandlerListener listener) {
		mInstance = instance;
		mViewHandlerListener = listener;
		init();
		
		// A Landi reader cannot pay without a third-party order, so the run stops unless it is
		// only uploading; a Newland reader can pay without one through noThirdOrderPay.
		if(TextUtils.isEmpty(PayCommonInfo.thirdOrderNo) && isLandiDevice() && !mIsOnlyUpload) {
			mViewHandlerListener.backFail("请在设备上交易！");
			return;
		}
		
		// mIsDeviceConnect is static, so a second run in the same process skips Bluetooth setup
		// and goes straight to check-in or records.
		if(mIsDeviceConnect) {
			handleElectronicCash();
		} else {
			if(isNewlandDevice()) {
				connectDeviceNewland();
			} else if (isLandiDevice()) {
				connectDeviceLandi();
			} else {
				// Any other device type is rejected and the device info is reset, the same
				// handling as a failed connection.
				mViewHandlerListener.backFail("暂不支持该设备，请更换设备");
				DeviceUtils.resetDevice(mInstance, PayCommonInfo.deviceType);
				PaymentUtil.getInstance().parseDeviceInfoFailed(mInstance);
			}
		}
	}
	
	private void connectDeviceNewland() {
		LogUtil.d(TAG, "新大陆设备连接");
		new AsyncTask<Void, Void, Object>(){

			@Override
			protected void onPreExecute() {
				mViewHandlerListener.showDialog("设备连接中，请稍候...");
			}

			@Override
			protected Object doInBackground(Void... params) {
				String driverName = "com.newland.me.ME3xDriver";
				final NewlandController controller = NewlandControllerImpl.getInstance();
				BlueToothV100ConnParams blueToolthV100ConnParams = new BlueToothV100ConnParams(PayCommonInfo.bluetoothMac);
				// The close listener clears the connection and check-in flags on both a user
				// disconnect and an abnormal one, so the next run reconnects and checks in again.
				controller.init(mInstance, driverName, blueToolthV100ConnParams, new DeviceEventListener<ConnectionCloseEvent>() {
					
					@Override
					public Handler getUIHandler(){
						return null;
					}
					
					@Override
					public void onEvent(ConnectionCloseEvent arg0, Handler arg1) {
						if (arg0.isSuccess()){
							LogUtil.d(TAG, "新大陆设备被客户主动断开！");
							clearDeviceConnectInfo();
							mViewHandlerListener.showToast("设备被客户主动断开！");
						}
						if (arg0.isFailed()){
							LogUtil.d(TAG, "新大陆设备链接异常断开！"+arg0.getException().getMessage());
							clearDeviceConnectInfo();
							mViewHandlerListener.showToast("设备链接异常断开！");
						}
					}
				});
				// mIsDeviceConnect is set last, so an exception in connect or in reading SN and
				// CSN leaves it false; the exception is swallowed here and onPostExecute takes the
				// failure branch.
				try {
					controller.connect();
					PayCommonInfo.setSN(controller.getDeviceInfo().getSN());
					PayCommonInfo.setPN(controller.getDeviceInfo().getCSN());
					mIsDeviceConnect = true;
				} catch (Exception e) {

				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object obj) {
				mViewHandlerListener.dismissDialog();
				if(mIsDeviceConnect) {
					LogUtil.d(TAG, "新大陆设备连接成功");
					handleElectronicCash();
				} else {
					LogUtil.d(TAG, "新大陆设备连接失败");
					DeviceUtils.resetDevice(mInstance, PayCommonInfo.deviceType);
					PaymentUtil.getInstance().parseDeviceInfoFailed(mInstance);
				}
			}
			
		}.execute();
	}
	
	private void connectDeviceLandi() {
		LogUtil.d(TAG, "联迪设备连接");
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				mViewHandlerListener.showDialog("设备连接中，请稍候...");
			}

			@Override
			protected Object doInBackground(Void... params) {
				// Success needs both the Bluetooth setup and a device-info map whose STATE is
				// "9000"; the C_SN value goes to PN and D_SN to SN, matching the Newland branch
				// where PN takes the CSN.
				if(BluetoothUtils.initLandiBuletooth(mInstance, PayCommonInfo.bluetoothMac)) {
					Map<String, String> dictMap = LandiMPOSBlockImpl.getInstance(mInstance).getDeviceInfo();
					if (dictMap != null && dictMap.get("STATE").equals("9000")) {
						PayCommonInfo.setPN(dictMap.get("C_SN"));
						PayCommonInfo.setSN(dictMap.get("D_SN"));
						mIsDeviceConnect = true;
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object obj) {
				mViewHandlerListener.dismissDialog();
				if(mIsDeviceConnect) {
					LogUtil.d(TAG, "联迪设备连接成功");
					handleElectronicCash();
				} else {
					LogUtil.d(TAG, "联迪设备连接失败");
					DeviceUtils.resetDevice(mInstance, PayCommonInfo.deviceType);
					PaymentUtil.getInstance().parseDeviceInfoFailed(mInstance);
				}
			}
		}.execute();
	}
	
	private void handleElectronicCash() {//设备连接成功后的处理
		//检测是否有第三方订单，存在  上传交易记录，非接交易，签到   不存在   非接交易，签到
		if(mIsOnlyUpload) {
			//步骤1、上传交易记录
			LogUtil.d(TAG, "步骤1、上传交易记录");
		} else if(TextUtils.isEmpty(PayCommonInfo.thirdOrderNo)) {
			//步骤1、上传交易记录；步骤2、完成支付
			LogUtil.d(TAG, "步骤1、上传交易记录；步骤2、完成支付");
			// With no third-party order, Newland records are uploaded before paying only when
			// there are more than eight, and nothing is uploaded after the payment.
			mIsUpload = false;
		} else {
			//步骤1、上传交易记录；步骤2、完成支付；步骤3、上传交易记录
			LogUtil.d(TAG, "步骤1、上传交易记录；步骤2、完成支付；步骤3、上传交易记录");
			mIsUpload = true;
		}
		
		// Check-in is done once per connection; after signInSuccess has run, later runs skip the
		// network round trip and the key load.
		if(mIsNeedCheckIn) {
			signInSuccess();
		} else {
			checkIn();
		}
	}
	
	//设备签到
	private void checkIn() {
		LogUtil.d(TAG, "设备签到");
		// onRequest shows the check-in dialog and onSuccess dismisses it; only respCode "0000"
		// stores the batch number and moves on to loading the keys, while any other code is
		// reported as DATA_ERROR and ends the run.
		PaymentUtil.getInstance().checkIn(mInstance, new RequestManager.RequestListener() {
			
			@Override
			public void onSuccess(String response, String url, int requestActionId) {
				mViewHandlerListener.dismissDialog();
				Map<String, Object> maps = MessageRequestUtil.getIntance(mInstance).parseResponse(response);
				if(maps != null) {
					LogUtil.d(TAG + "设备签到结果 response : ", maps.toString());
					if("0000".equals((String) maps.get("respCode"))){//交易成功
						PayCommonInfo.setBatchNo((String) maps.get("batchNo"));
						signInResult();
					} else {
						// 记录异常入库
						ErrorReportUtils.reportError(mInstance, "DATA_ERROR",
								"CHECK_IN",
								"0",
								Thread.currentThread().getStackTrace()[2],
								(String) maps.get("respCodeDes") + "("
										+ (String) maps.get("respCode") + ")");
						mViewHandlerListener.backFail(ResourceUtil.getStringById(mInstance, "R.string.checking_error") + SystemUtil.toastResult(maps));
					}
				} else {
					mViewHandlerListener.backFail(ResourceUtil.getStringById(mInstance, "R.string.checking_error") + SystemUtil.toastResult(maps));
				}
			}
			
			@Override
			public void onError(String error, String url, int requestActionId) {
				LogUtil.d(TAG +" onError: " , error);
				ErrorReportUtils.reportError(mInstance, "NET_ERROR",
						"CHECK_IN", "0",
						Thread.currentThread().getStackTrace()[2], "网络连接失败");
				mViewHandlerListener.backFail(ResourceUtil.getStringById(mInstance, "R.string.network_error"));
			}
			
			@Override
			public void onRequest() {
				mViewHandlerListener.showDialog(ResourceUtil.getStringById(mInstance, "R.string.checking"));
			}
		}, new PaymentUtil.MessageErrorListener() {
			
			@Override
			public void onFailure(String msg) {
				mViewHandlerListener.backFail(msg);
			}
		});
	}
	
	/**
	 * 主密码签到
	 */
	private void signInResult() {
		if(isNewlandDevice()) {//新大陆
			if(NewlandDeviceManager.signIn(NewlandControllerImpl.getInstance(), MessagePackeManager.CheckInPIK, MessagePackeManager.CheckInSK, MessagePackeManager.CheckInMAK, 
					MessagePackeManager.CheckInPIKKCV, MessagePackeManager.CheckInSKKCV, MessagePackeManager.CheckInMAKKCV)) {
				signInSuccess();
			} else {
				mViewHandlerListener.backFail("新大陆设备签到失败");
			}
		} else if (isLandiDevice()) {//联迪
			CardUtilsLandi.signIn(mInstance, mLandiSignInHandler, MessagePackeManager.CheckInPIK, MessagePackeManager.CheckInSK, MessagePackeManager.CheckInMAK, 
					MessagePackeManager.CheckInPIKKCV, MessagePackeManager.CheckInSKKCV, MessagePackeManager.CheckInMAKKCV);
		}
	}
	
	//签到成功
	private void signInSuccess() {
		mIsNeedCheckIn = true;
		if(isNewlandDevice()) {
			initRecodeList();
			operateECRecodeNewland(true);
		} else if (isLandiDevice()) {
			operateECRecodeLandi(true);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mLandiSignInHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mViewHandlerListener.dismissDialog();
			switch (msg.what) {
				case 6: // 签到成功
					signInSuccess();
					break;
				default:
					mViewHandlerListener.backFail("联迪设备签到失败");
			}
		}
	};
	
	/**
	 * 初始化电子现金交易记录
	 */
	private void initRecodeList() {
		mRecordListNewland = searchECRecode();
	}

	/**
	 * 操作新大陆设备电子现金交易记录
	 */
	private void operateECRecodeNewland(final boolean isOperateFirstTime) {
		// With records present: only-upload and third-party-order runs upload every record first.
		// Runs without an order upload first only above eight records; for example, with five
		// records the payment starts at once and the records stay, while nine records are all
		// uploaded and then the dialog's onSucess pays. With no records, only-upload fails and
		// other runs pay.
		int len = mRecordListNewland.size();
		if (len > 0) {
			if(mIsOnlyUpload) {
				// The dialog must be created and mHandler assigned on the UI thread before the
				// first message is posted, because this may be called from a network callback
				// thread.
				mInstance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isOperateFirstTime) {
							LogUtil.d(TAG, "弹出新大陆设备上传交易记录对话框");
							showUploadDialog();
						}
						RecordItem item = mRecordListNewland.get(0);
						mHandler.sendMessage(mHandler.obtainMessage(0, "正在上传"));
						uploadECRecode(item);
					}
				});
			} else if (mIsUpload) {
				LogUtil.d("有第三方订单交易，设备中记录数为 ： " + len);
				mInstance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isOperateFirstTime) {
							LogUtil.d(TAG, "弹出新大陆设备上传交易记录对话框");
							showUploadDialog();
						}
						RecordItem item = mRecordListNewland.get(0);
						mHandler.sendMessage(mHandler.obtainMessage(0, "正在上传"));
						uploadECRecode(item);
					}
				});
			} else if (!mIsUpload) {
				LogUtil.d("无第三方订单交易，设备中记录数为 ： " + len);
				if (len > 8) {
					mInstance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isOperateFirstTime) {
								LogUtil.d(TAG, "弹出新大陆设备上传交易记录对话框");
								showUploadDialog();
							}
							RecordItem item = mRecordListNewland.get(0);
							mHandler.sendMessage(mHandler.obtainMessage(0, "正在上传"));
							uploadECRecode(item);
						}
					});
				} else {
					payECNewland();
				}
			}
		} else {
			if(mIsOnlyUpload) {
				mViewHandlerListener.backFail("没有交易记录");
			} else {
				payECNewland();
			}
		}
	}
	
	//显示上传交易记录对话框
	private void showUploadDialog() {
		// The StateListener turns the dialog's final state into the run's result; uploads report
		// to the dialog only through the Handler stored in mHandler below.
		final ECProgressDialog dialog = new ECProgressDialog(mInstance);
		dialog.setStateListener(new ECProgressDialog.StateListener() {

			@Override
			public void onSucess() {
				dialog.dismissDialog();
				// The order of checks matters: once the payment has succeeded, upload results
				// never turn the run into a failure, and a cancel is reported as "取消成功" instead of
				// going on to pay.
				if (mIsBackAfterDeleteECRecode) {
					mViewHandlerListener.backSuccess("支付成功");
				} else if (mIsCancelUpload) {
					mViewHandlerListener.backFail("取消成功");
				} else if(mIsOnlyUpload) {
					mViewHandlerListener.backSuccess("上传成功");
				} else {
					payECNewland();
				}
			}

			@Override
			public void onFailure(String msg) {
				dialog.dismissDialog();
				if (mIsBackAfterDeleteECRecode) {
					mViewHandlerListener.backSuccess("支付成功");
				} else {
					mViewHandlerListener.backFail(msg);
				}
			}
		});
		// The dialog cannot be cancelled, and onKey returns false; a back press only raises the
		// cancel flag and changes the message, and the loop stops after the current record.
		dialog.setCancelable(false);
		dialog.showDialog("正在上传，请稍候...");
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					LogUtil.d(TAG, "取消上传");
					mIsCancelUpload = true;
					dialog.setMessage("取消上传，请稍候...");
				}
				return false;
			}
		});
		// Each new dialog replaces mHandler, so messages from a later record go to the dialog that
		// is showing.
		mHandler = dialog.getHandler();
	}

	/**
	 * 上传电子现金（非接交易）交易记录
	 * 
	 * @param item
	 */
	private void uploadECRecode(final RecordItem item) {
		// The record's card and amount stand in the shared PayCommonInfo fields only while its
		// upload message is built; the order's own values are put back after, for the payment.
		LogUtil.d(TAG, "上传电子现金（非接交易）交易记录");
		Bundle order = new Bundle();
		AppConfig.saveInstanceState(order);
		PayCommonInfo.setMainAccount(item.ACCOUNTNO);
		PayCommonInfo.setVectorType("01");
		PayCommonInfo.setCardLife(item.CARDVALIDDATE);
		PayCommonInfo.setCardSerialNumber(item.CARDSEQUENCENUMBER);
		PayCommonInfo.setTransMoney(item.TRANSMONEY);
		// Newland records carry the order number, SN and PN they were made with; Landi records
		// built by readECRecodeLandi have none, so the connected reader's SN and PN stay in use.
		if(isNewlandDevice()) {
			mThirdOrderNo = item.ORDER_ID;
			PayCommonInfo.setSN(item.SN);
			PayCommonInfo.setPN(item.PN);
		} else if(isLandiDevice()) {
		}
		
		// Field 55 data is sent as stored for Newland, rebuilt by format55domainLandi for Landi,
		// and taken from DATA8583 for type "1002".
		if(isNewlandDevice()) {
			PayCommonInfo.setIcCardData(item.DOMAIN55);
		} else if(isLandiDevice()) {
			PayCommonInfo.setIcCardData(format55domainLandi(item.DOMAIN55));
		} else if("1002".equals(PayCommonInfo.deviceType)){
			PayCommonInfo.setIcCardData(item.DATA8583);
		}
		PaymentUtil.getInstance().uploadElectronicCashOffline(mInstance, new RequestManager.RequestListener() {
			
			@Override
			public void onSuccess(String response, String url, int requestActionId) {
				try {
					Map<String, Object> maps = MessageRequestUtil.getIntance(mInstance).parseResponse(response);
					// Both "0000" and "0236" count as accepted and lead to deleting the record; a
					// null map throws here and is caught, so it is reported through the -1 message
					// like any other failure.
					if ( ("0000".equals(maps.get("respCode"))) || ("0236".equals(maps.get("respCode"))) ) {
						mOrderNo = (String) maps.get("orderNo");
						deleteECRecode(item);
					} else {
						LogUtil.d(TAG,  "上传电子现金（非接交易）交易记录 : " +  maps.toString());
						mHandler.sendMessage(mHandler.obtainMessage(-1, SystemUtil.toastResult(maps)));
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "上传电子现金（非接交易）交易记录失败");
					mHandler.sendMessage(mHandler.obtainMessage(-1, "上传电子现金（非接交易）交易记录失败"));
				}
			}
			
			@Override
			public void onRequest() {
				
			}
			
			@Override
			public void onError(String error, String url, int requestActionId) {
				LogUtil.d(TAG,  error);
				mHandler.sendMessage(mHandler.obtainMessage(-1, ResourceUtil.getAppStringById(mInstance, "R.string.network_error")));
			}
		}, new PaymentUtil.MessageErrorListener() {
			@Override
			public void onFailure(String error) {
				mHandler.sendMessage(mHandler.obtainMessage(-1, error));
			}
		});
		// Restored as soon as uploadElectronicCashOffline returns, before its listener runs, so
		// the later payment sees the order's own values.
		AppConfig.restoreInstanceState(order);
	}
	
	//格式化Landi设备的55域数据
	private String format55domainLandi(String domain55) {
		String result = null;
		try {
			String data1 = "";
			String data2 = "";
			String data3 = "";
			String data4 = "";
			String data5 = "";
			String data6 = "";
			String data7 = "";
			String data8 = "";
			String data9 = "";
			String data10 = "";
			String data11 = "";
			String data12 = "";
			String data13 = "";
			String data14 = "";
			String data15 = "";
			if(domain55.contains("9F2608")) {
				data1 = domain55.substring(domain55.indexOf("9F2608"), domain55.indexOf("9F2608")+22);
				LogUtil.d(TAG, "9F26字段：" + data1);
			}
			if(domain55.contains("9F3704")) {
				data2 = domain55.substring(domain55.indexOf("9F3704"), domain55.indexOf("9F3704")+14);
				LogUtil.d(TAG, "9F37字段：" + data2);
			}
			if(domain55.contains("9F3602")) {
				data3 = domain55.substring(domain55.indexOf("9F3602"), domain55.indexOf("9F3602")+10);
				LogUtil.d(TAG, "9F36字段：" + data3);
			}
			// Two-character tags use a four-character prefix: "8202" copies 4 + 2*2 = 8
			// characters.
			if(domain55.contains("8202")) {
				data4 = domain55.substring(domain55.indexOf("8202"), domain55.indexOf("8202")+8);
				LogUtil.d(TAG, "82字段：" + data4);
			}
			if(domain55.contains("9505")) {
				data5 = domain55.substring(domain55.indexOf("9505"), domain55.indexOf("9505")+14);
				LogUtil.d(TAG, "95字段：" + data5);
			}
			if(domain55.contains("9F3303")) {
				data6 = domain55.substring(domain55.indexOf("9F3303"), domain55.indexOf("9F3303")+12);
				LogUtil.d(TAG, "9F33字段：" + data6);
			}
			// 9F10 has a variable length, read from the two characters after the tag, each parsed
			// with Integer.valueOf. For example, "9F1013" gives 1*16 + 3 = 19 bytes, so 6 + 38 =
			// 44 characters are copied. Characters outside 0–9, or a string shorter than the
			// computed end, throw and drop into the catch.
			if(domain55.contains("9F10")) {
				String s1 = domain55.substring(domain55.indexOf("9F10")+4, domain55.indexOf("9F10")+5);
				String s2 = domain55.substring(domain55.indexOf("9F10")+5, domain55.indexOf("9F10")+6);
				int len = Integer.valueOf(s1)*16 + Integer.valueOf(s2);
				LogUtil.d(TAG, "9F10长度：" + len);
				data7 = domain55.substring(domain55.indexOf("9F10"), domain55.indexOf("9F10")+6+len*2);
				LogUtil.d(TAG, "9F10字段：" + data7);
			}
			if(domain55.contains("9F0206")) {
				data8 = domain55.substring(domain55.indexOf("9F0206"), domain55.indexOf("9F0206")+18);
				LogUtil.d(TAG, "9F02字段：" + data8);
			}
			if(domain55.contains("5F2A02")) {
				data9 = domain55.substring(domain55.indexOf("5F2A02"), domain55.indexOf("5F2A02")+10);
				LogUtil.d(TAG, "5F2A字段：" + data9);
			}
			if(domain55.contains("9F1A02")) {
				data10 = domain55.substring(domain55.indexOf("9F1A02"), domain55.indexOf("9F1A02")+10);
				LogUtil.d(TAG, "9F1A字段：" + data10);
			}
			if(domain55.contains("9A03")) {
				data11 = domain55.substring(domain55.indexOf("9A03"), domain55.indexOf("9A03")+10);
				LogUtil.d(TAG, "9A03字段：" + data11);
			}
			if(domain55.contains("9C01")) {
				data12 = domain55.substring(domain55.indexOf("9C01"), domain55.indexOf("9C01")+6);
				LogUtil.d(TAG, "9C01字段：" + data12);
			}
			if(domain55.contains("9F0306")) {
				data13 = domain55.substring(domain55.indexOf("9F0306"), domain55.indexOf("9F0306")+18);
				LogUtil.d(TAG, "9F03字段：" + data13);
			}
			if(domain55.contains("9F2701")) {
				data14 = domain55.substring(domain55.indexOf("9F2701"), domain55.indexOf("9F2701")+8);
				LogUtil.d(TAG, "9F27字段：" + data14);
			}
			if(domain55.contains("8A02")) {
				data15 = domain55.substring(domain55.indexOf("8A02"), domain55.indexOf("8A02")+8);
				LogUtil.d(TAG, "8A字段：" + data15);
			}
			
			// The output order is fixed by this concatenation, not by the input order. Missing
			// tags add nothing, and "9F270140" is placed just before the 8A element when the
			// record has no 9F27 element of its own.
			result = data1+data2+data3+data4+data5+data6+data7+data8+data9+data10+data11+data12+data13+(data14.length() > 0 ? data14 : "9F270140")+data15;
		} catch (Exception e) {
			// On any exception the input is returned unchanged and sent as it is.
			result = domain55;
			LogUtil.d(TAG, "format55domainLandi Exception");
		}
		return result;
	}

	/**
	 * 查询新大陆电子现金（非接交易）交易记录
	 * @return
	 */
	public List<RecordItem> searchECRecode() {
		// Reads the Newland records from the local database through Crud. On an exception it calls
		// backFail and still returns the empty list, so callers go on with zero records.
		LogUtil.d(TAG, "查询新大陆设备电子现金（非接交易）交易记录");
		List<RecordItem> recordList = new ArrayList<RecordItem>();
		try {
			Crud crud = new Crud(mInstance);
			recordList = crud.getRecordItems();
			LogUtil.d(TAG, "查询新大陆设备电子现金（非接交易）交易记录：" + recordList.size() + " 条");
		} catch (Exception e) {
			LogUtil.d(TAG, "查询新大陆设备电子现金（非接交易）交易记录报错");
			mViewHandlerListener.backFail("查询新大陆设备电子现金（非接交易）交易记录报错");
		}
		return recordList;
	}

	/**
	 * 删除电子现金（非接交易）交易记录
	 * @param item
	 */
	private void deleteECRecode(RecordItem item) {
		// Landi always deletes flow 0, the same index readECRecodeLandi read, so records are
		// handled strictly one at a time from the front.
		if(isNewlandDevice()) {
			deleteECRecodeNewland(item);
		} else if (isLandiDevice()) {
			deleteECRecodeLandi();
		}
	}
	
	/**
	 * 删除新大陆电子现金（非接交易）交易记录
	 * @param item
	 */
	private void deleteECRecodeNewland(RecordItem item) {
		try {
			LogUtil.d(TAG, "删除新大陆设备电子现金（非接交易）交易记录");
			Crud crud = new Crud(mInstance);
			// If the database delete throws, a -1 message is sent, but control still reaches the
			// checks below with the item left in the list.
			crud.deleteOptions(item);
			deleteRecodeList(item);
		} catch (Exception e) {
			LogUtil.d(TAG, "删除新大陆设备电子现金（非接交易）交易记录报错");
			mHandler.sendMessage(mHandler.obtainMessage(-1, "删除电子现金（非接交易）交易记录报错"));
		}

		// A cancel or an empty list sends what 1 with 100 to the dialog; otherwise the next head
		// record is uploaded with isOperateFirstTime false, so no second dialog opens.
		if (mIsCancelUpload) {
			mHandler.sendMessage(mHandler.obtainMessage(1, 100));
		} else {
			int len = mRecordListNewland.size();
			if (len == 0) {
				mHandler.sendMessage(mHandler.obtainMessage(1, 100));
			} else {
				operateECRecodeNewland(false);
			}
		}
	}
	
	private void deleteRecodeList(RecordItem item) {
		// List.remove(Object) removes the first element that RecordItem.equals matches.
		mRecordListNewland.remove(item);
	}
	
	/**
	 * 支付电子现金（非接交易）
	 */
	private void payECNewland() {
		// Payment needs the connected reader to report QuickPass support; mIsUpload then picks the
		// fixed-amount path or the keyboard path.
		if(ConnUtils.getDeviceManager().getDevice().getDeviceInfo().isSupportQuickPass()) {
			if (mIsUpload) {
				hasThirdOrderPay();
			} else {
				noThirdOrderPay();
			}
		} else {
			mViewHandlerListener.backFail("设备不支持");
		}
	}

	/**
	 * 新大陆设备有第三方订单的支付   电子现金（非接交易）支付
	 */
	private void hasThirdOrderPay() {
		// The fixed-amount payment blocks while the card is read, so it runs in doInBackground,
		// and the result is handled in onPostExecute on the UI thread.
		new AsyncTask<Void, Void, EmvTransInfo>(){

			@Override
			protected void onPreExecute() {
				mViewHandlerListener.showDialog("正在支付，请稍候...");
			}

			@Override
			protected EmvTransInfo doInBackground(Void... params) {
				EmvTransInfo value = new EmvTransInfo();
				try {
					WayBillInfo waybill = new WayBillInfo(PayCommonInfo.userId, PayCommonInfo.userRealName, PayCommonInfo.merchantId, "", PayCommonInfo.userPhone, PayCommonInfo.thirdOrderNo);
					LogUtil.d(TAG, "新大陆设备有第三方订单的支付" + "   " + "电子现金（非接交易）支付");
					Qpboc qpboc = new Qpboc(mInstance, waybill);
					// transMoney goes through moneyFormatFromCent, is parsed as a double and
					// wrapped with BigDecimal.valueOf before being passed to startQPBOC.
					double value1 = Double.valueOf(ToolUtils.moneyFormatFromCent(PayCommonInfo.transMoney));
					value = qpboc.startQPBOC(BigDecimal.valueOf(value1));
				} catch (Exception e) {
					// A card number of "ERROR" marks an exception, so onPostExecute can tell it
					// apart from a real result and from a cancel.
					value.setCardNo("ERROR");
				}
				return value;
			}

			@Override
			protected void onPostExecute(EmvTransInfo result) {
				mViewHandlerListener.dismissDialog();
				if (result == null) {
					mViewHandlerListener.backFail("电子现金（非接交易）支付报错");
				} else if (result.externalToString().startsWith("df75")) {
					Log.i("json", "交易取消："+result.externalToString());
					mViewHandlerListener.backFail("交易取消");
				} else if ("ERROR".equals(result.getCardNo())) {
					mViewHandlerListener.backFail("电子现金（非接交易）支付报错");
				} else {
					payResultNewland(result.getExecuteRslt());
				}
			}
			
		}.execute();
	}

	/**
	 * 设备无第三方订单的支付  电子现金（非接交易）支付   无密码键盘
	 */
	private void noThirdOrderPay() {
		// No order number is passed and the amount is entered on the reader's keyboard; the result
		// arrives later through OnReturnValueLisener, so the try only covers starting the trade.
		WayBillInfo waybill = new WayBillInfo(PayCommonInfo.userId, PayCommonInfo.userRealName, PayCommonInfo.merchantId, "", PayCommonInfo.userPhone, "");
		try {
			mViewHandlerListener.showDialog("正在支付，请稍候...");
			LogUtil.d(TAG, "新大陆设备无第三方订单的支付" + "   " + "电子现金（非接交易）支付");
			Qpboc qpboc = new Qpboc(mInstance, waybill);
			qpboc.startQPBOC_keyBoard(new Qpboc.OnReturnValueLisener() {
				@Override
				public void onReturnValue(EmvTransInfo result) {
					mViewHandlerListener.dismissDialog();
					if (result == null) {
						mViewHandlerListener.backFail("电子现金（非接交易）支付报错");
					} else if (result.externalToString().startsWith("df75")) {
						Log.i("json", "交易取消："+result.externalToString());
						mViewHandlerListener.backFail("交易取消");
					} else {
						//支付金额有调整，需要重新接收
						PayCommonInfo.transMoney = result.getAmountAuthorisedNumeric();
						mViewHandlerListener.dismissDialog();
						payResultNewland(result.getExecuteRslt());
					}
				}
			});
		} catch (Exception e) {
			mViewHandlerListener.dismissDialog();
			mViewHandlerListener.backFail("电子现金（非接交易）支付报错");
		}
	}
	
	/**
	 * Codes 0 and 1 both count as success; 2 to 5 map to specific failure messages, and any other
	 * value gives a generic retry message.
	 */
	private void payResultNewland(int result) {
		try {
			switch (result) {
			case 0:
			case 1:
				LogUtil.d(TAG, "交易成功");
				if (mIsUpload) {
					try {
						// After a paid third-party order the list is reloaded from the database;
						// if records exist they are uploaded with mIsBackAfterDeleteECRecode set,
						// so the run reports "支付成功" whatever the upload outcome, and any exception
						// here also reports success.
						initRecodeList();
						int len = mRecordListNewland.size();
						if (len > 0) {
							mIsBackAfterDeleteECRecode = true;
							showUploadDialog();
							mHandler.sendMessage(mHandler.obtainMessage(0, "正在上传"));
							RecordItem item = mRecordListNewland.get(0);
							uploadECRecode(item);
						} else {
							mViewHandlerListener.backSuccess("支付成功");
						}
					} catch (Exception e) {
						mViewHandlerListener.backSuccess("支付成功");
					}
				} else {
					mViewHandlerListener.backSuccess("支付成功");
				}
				break;
			case 2:
				mViewHandlerListener.backFail("交易失败：【交易拒绝】！");
				break;

			case 3:
				mViewHandlerListener.backFail("交易失败：【电子现金余额不足】！");
				break;
				
			case 4:
				mViewHandlerListener.backFail("交易失败：【固件版本太低或支付超时】！");
				break;
			case 5:
				mViewHandlerListener.backFail("交易取消");
				break;
			default:
				LogUtil.d(TAG, "错误的qpboc状态返回！");
				mViewHandlerListener.backFail("支付失败，请重试");
				break;
			}
		} catch(Exception e) {
			mViewHandlerListener.backFail("支付失败，请重试");
		}
	}
	
	/**
	 * 操作联迪设备电子现金交易记录
	 */
	private void operateECRecodeLandi(final boolean isOperateFirstTime) {
		// Asks the reader how many offline records it holds; each count either starts reading
		// record 0 or ends the loop. A count error clears the connection flags, so the next run
		// reconnects and checks in again.
		try {
			mViewHandlerListener.showDialog("正在加载，请稍候...");
			PrivaDorMPOS.getInstance(mInstance).getOfflineFlowNum(new BasicReaderListeners.GetOfflineFlowNumListener() {

				@Override
				public void onError(int errCode, String errDesc) {
					LogUtil.d(TAG, "查询联迪设备电子现金（非接交易）交易记录总数报错");
					clearDeviceConnectInfo();
					mViewHandlerListener.dismissDialog();
					mViewHandlerListener.backFail("操作失败");
				}

				@Override
				public void onGetOfflineFlowNum(int numFlows) {
					mViewHandlerListener.dismissDialog();
					if (numFlows > 0) {
						if (isOperateFirstTime) {
							LogUtil.d(TAG, "弹出上传交易记录对话框");
							showUploadDialog();
						}
						readECRecodeLandi();
					} else {
						// In only-upload mode a zero count on the first pass means there was
						// nothing to upload, while a zero count after deletes means every record
						// went up.
						if(mIsOnlyUpload) {
							if (isOperateFirstTime) {
								mViewHandlerListener.backFail("没有交易记录");
							} else {
								mViewHandlerListener.backSuccess("上传成功");
							}
						} else if (mIsBackAfterDeleteECRecode) {
							mViewHandlerListener.backSuccess("支付成功");
						} else {
							payECLandi();
						}
					}
				}
			});
		} catch (Exception e) {
			mViewHandlerListener.dismissDialog();
			LogUtil.d(TAG, "查询联迪设备电子现金（非接交易）交易记录报错");
			mViewHandlerListener.backFail("查询联迪设备电子现金（非接交易）交易记录报错");
		}
	}
	
	/**
	 * 联迪支付
	 */
	private void payECLandi() {
		// Payment starts only if the reader reports RF card support; the date and time are filled
		// in just before the trade parameters are built.
		try {
			mViewHandlerListener.showDialog("正在支付，请稍候...");
			PrivaDorMPOS.getInstance(mInstance).getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
				
				@Override
				public void onError(int errCode, String errDesc) {
					mViewHandlerListener.dismissDialog();
					mViewHandlerListener.backFail("该设备不支持非接交易 ");
				}
				
				@Override
				public void onGetDeviceInfoSucc(MPosDeviceInfo device) {
					if(device.capability.isSupportRFCard) {
						MPosQPBOCStartTradeParameter pbocTrade = new MPosQPBOCStartTradeParameter();
						// 设置交易金额

						getDate();
						
						// Amounts are left-padded to 12 digits, so a transMoney of "1500" is sent
						// as "000000001500" and the other amount as twelve zeros.
						pbocTrade.setTradeAmount(StringUtils.getLeftZeroNumString(PayCommonInfo.transMoney, 12));
						pbocTrade.setOtherAmount(StringUtils.getLeftZeroNumString("0", 12)); // 其他金额
						pbocTrade.setDate(mDate); // 交易日期
						pbocTrade.setTime(mTime); // 交易时间

						PrivaDorMPOS.getInstance(mInstance).qpbocStartTrade(pbocTrade, new BasicReaderListeners.QpbocStartListener() {

							@Override
							public void onError(int errCode, String errDesc) {
								mViewHandlerListener.dismissDialog();
								LogUtil.d(TAG, "联迪设备电子现金（非接交易）支付报错");
								mViewHandlerListener.backFail("联迪设备电子现金（非接交易）支付报错， 请尝试长时间贴卡！");
							}

							@Override
							public void onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade result) {
								mViewHandlerListener.dismissDialog();
								payResultLandi(result);
							}
						});
					} else {
						mViewHandlerListener.dismissDialog();
						mViewHandlerListener.backFail("该设备不支持非接交易");
					}
				}
			});
		} catch (Exception e) {
			LogUtil.d(TAG, "联迪设备电子现金（非接交易）支付报错");
			mViewHandlerListener.dismissDialog();
			mViewHandlerListener.backFail("电子现金（非接交易）支付报错");
		}
	}
	
	//获取系统日期和时间
	private String mDate = "";
	private String mTime = "";
	private void getDate() {
		try {
			Date date = new Date();
			// The twelve characters split into the first six as the date (yyMMdd) and the last six
			// as the time (HHmmss).
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
			String dateRecord = format.format(date);
			mDate = dateRecord.substring(0, 6);
			mTime = dateRecord.substring(6, 12);
		} catch (Exception e) {
			mDate = "";
			mTime = "";
		}
	}
	
	/**
	 * Only an offline approval counts as paid. With a third-party order, the record loop restarts
	 * with a new dialog, and because mIsBackAfterDeleteECRecode is set, a zero count ends with
	 * "支付成功" instead of paying again.
	 */
	private void payResultLandi(BasicReaderListeners.QpbocStartTrade result) {
		try {
			if (result.compareTo(BasicReaderListeners.QpbocStartTrade.OFFLINE_APPROVE) == 0) {
				mIsBackAfterDeleteECRecode = true;
				if (mIsUpload) {
					try {
						// Landi records carry no order number, so the current third-party order is
						// recorded before the post-payment upload.
						mThirdOrderNo = PayCommonInfo.thirdOrderNo;
						operateECRecodeLandi(true);
					} catch (Exception e) {
						mViewHandlerListener.backSuccess("支付成功");
					}
				} else {
					mViewHandlerListener.backSuccess("支付成功");
				}
			} else if (result.compareTo(BasicReaderListeners.QpbocStartTrade.OFFLINE_REFUSE) == 0) {
				LogUtil.d(TAG, "联迪设备电子现金（非接交易）支付报错    -----   交易拒绝");
				mViewHandlerListener.backFail("联迪设备电子现金（非接交易）支付报错    -----   交易拒绝");
			} else if (result.compareTo(BasicReaderListeners.QpbocStartTrade.TURN_ONLINE) == 0) {
				LogUtil.d(TAG, "联迪设备电子现金（非接交易）支付报错    -----   请转接触式联机交易");
				mViewHandlerListener.backFail("请转接触式联机交易");
			} else if (result.compareTo(BasicReaderListeners.QpbocStartTrade.TURN_PAYOFF) == 0) {
				LogUtil.d(TAG, "联迪设备电子现金（非接交易）支付报错    -----   脱机流水满，请先结算");
				mViewHandlerListener.backFail("脱机流水满，请先结算");
			} else if (result.compareTo(BasicReaderListeners.QpbocStartTrade.FAILURE) == 0) {
				LogUtil.d(TAG, "联迪设备电子现金（非接交易）支付报错    -----   QPBOC处理失败");
				mViewHandlerListener.backFail("联迪设备电子现金（非接交易）支付报错    -----   QPBOC处理失败");
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "联迪设备电子现金（非接交易）支付报错");
			mViewHandlerListener.backFail("电子现金（非接交易）支付报错");
		}
	}
	
	/**
	 * 读取联迪电子现金（非接交易）交易记录
	 */
	private void readECRecodeLandi() {
		// Reads record 0 and uploads it; the delete and recount that follow bring the next record
		// to index 0.
		PrivaDorMPOS.getInstance(mInstance).readAOfflineFlow(0, new BasicReaderListeners.ReadOfflineFlowListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				LogUtil.d(TAG, "查询联迪设备电子现金（非接交易）交易记录报错");
				mHandler.sendMessage(mHandler.obtainMessage(-1, "查询联迪设备电子现金（非接交易）交易记录报错"));
			}

			@Override
			public void onReadOfflineFlowSucc(MPosQpbocReadFlowResult out) {
				RecordItem item = new RecordItem();
				// The raw flow bytes are stored as hex, and uploadECRecode reshapes them with
				// format55domainLandi before sending.
				item.DOMAIN55 = new String(ByteUtils.byte2hex(out.getFlowData()));
				item.TRANSMONEY = out.getAmount();
				item.ACCOUNTNO = out.getPan();
				// Leading zeros are removed from the card sequence number, so "01" becomes "1" and
				// "000" becomes an empty string.
				item.CARDSEQUENCENUMBER = out.getPanSerial().replaceAll("^(0+)", "");
				item.TRANSDATE = out.getPostDate();
				item.TRANSTIME = out.getPostTime();
				item.CARDVALIDDATE = out.getCardExpireDate();
				uploadECRecode(item);
			}
		});
	}
	
	private void deleteECRecodeLandi() {
		// After a successful delete the loop recounts instead of reading again, so the count
		// decides whether to continue, pay or finish.
		PrivaDorMPOS.getInstance(mInstance).deleteAOfflineFlow(0, new BasicReaderListeners.DeleteOfflineFlowListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				LogUtil.d(TAG, "删除联迪设备电子现金（非接交易）交易记录报错");
				mHandler.sendMessage(mHandler.obtainMessage(-1, "删除联迪设备电子现金（非接交易）交易记录报错"));
			}

			@Override
			public void onDeleteOfflineFlow() {
				try {
					LogUtil.d(TAG, "删除联迪设备电子现金（非接交易）交易记录成功");
					if (mIsCancelUpload) {
						mHandler.sendMessage(mHandler.obtainMessage(1, 100));
					} else {
						operateECRecodeLandi(false);
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "删除电子现金（非接交易）交易记录报错");
					mHandler.sendMessage(mHandler.obtainMessage(-1, "删除电子现金（非接交易）交易记录报错"));
				}
			}
			
		});
	}
	
	/**
	 * UI callbacks for this flow; backSuccess and backFail carry the run's final message, while
	 * showDialog, dismissDialog and showToast report progress.
	 */
	public interface ViewHandlerListener {
		public void showToast(String msg);
		
		void showDialog(String msg);

		void dismissDialog();

		void backSuccess(String msg);

		void backFail(String errorMsg);
	}

	/**
	 * deviceType codes "1006" and "1004" take the Newland branches; any code outside both helpers
	 * gets no device-specific handling.
	 */
	private boolean isNewlandDevice() {
		return "1006".equals(PayCommonInfo.deviceType) || "1004".equals(PayCommonInfo.deviceType);
	}
	
	private boolean isLandiDevice() {
		return "1007".equals(PayCommonInfo.deviceType) || "1008".equals(PayCommonInfo.deviceType);
	}
	
	/**
	 * Clears the connection and check-in flags together, so the next connectDevice reconnects and
	 * checks in with the server again.
	 */
	public void clearDeviceConnectInfo() {
		mIsDeviceConnect = false;
		mIsNeedCheckIn = false;
	}
}
