/*
 * Static helpers that drive the app's flows: network checks, showing server response codes, app
 * and web-resource update checks that end at the login or WebView home screen, and routing an
 * order to the right card-reading, channel or result screen. Most payment paths read and write
 * shared static state in PayCommonInfo and AppConfig, such as device type, channel type, amounts
 * and AppConfig.TN, and then start an activity or send a request through PaymentUtil. Entry
 * methods like payByOrderId fill that state from a JSON parameter before payOrder and doPay run,
 * and those two expect it to be set already. Request callbacks show the activity's progress dialog
 * in onRequest, dismiss it on completion, and branch on respCode "0000". Small helpers mask card
 * and phone numbers, map certificate codes and split length-prefixed receipt data.
 */
package cn.com.privador.android.payment.common.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.privador.android.payment.Configs;
import cn.com.privador.android.payment.PaymentManager;
import cn.com.privador.android.payment.activity.BankCardListActivity;
import cn.com.privador.android.payment.activity.BankcardSelectActivity;
import cn.com.privador.android.payment.activity.BaseActivity;
import cn.com.privador.android.payment.activity.CaptureActivity;
import cn.com.privador.android.payment.activity.ConnectionBluetoothActivity;
import cn.com.privador.android.payment.activity.DebitOrCreditCardSelectActivity;
import cn.com.privador.android.payment.activity.DeviceSelectActivity;
import cn.com.privador.android.payment.activity.ElectronicCashReadCardActivity;
import cn.com.privador.android.payment.activity.NFCActivity;
import cn.com.privador.android.payment.activity.PayFailActivity;
import cn.com.privador.android.payment.activity.PaySuccessActivity;
import cn.com.privador.android.payment.activity.QueryBalanceSuccessActivity;
import cn.com.privador.android.payment.activity.ReadCardActivity;
import cn.com.privador.android.payment.activity.TransferInfoConfirmActivity;
import cn.com.privador.android.payment.activity.UpopBankcardListActivity;
import cn.com.privador.android.payment.activity.WebViewHostActivity;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.DataToUtils;
import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.dialog.BaseDialog.ButtonClickListener;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.update.SoftwareUtils;
import cn.com.privador.android.payment.common.update.UpdateDialogUtils.StateListener;
import cn.com.privador.android.payment.common.util.PaymentUtil.MessageErrorListener;
import cn.com.privador.android.payment.common.util.SpinnerUtil.OnSpinnerSelectListener;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestManager.RequestListener;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：系统工具类描述
 *
 */
@SuppressLint("NewApi") 
@TargetApi(9)
public class SystemUtil {
	
	/**
	 * Checks for API level 19 or later. checkZipUpdate uses it to decide whether the resource
	 * download URL carries a ver parameter.
	 */
	public static boolean isWebViewNew() {
    	return Build.VERSION.SDK_INT >= 19;
    }
	
	/**
	 * 判断是否连接网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasNetwork(Context context) {
		// Only an active network that reports itself connected counts. When there is no active
		// network, getActiveNetworkInfo gives null and the method returns false.
		// isNetworkAvaliable tests isAvailable instead of isConnected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 应答码解析
	 * 
	 * @param activity
	 * @param responseMap
	 */
	public static void toastResult(BaseActivity activity,Map<String, Object> responseMap) {
		// A null map shows nothing at all. Otherwise exactly one of a dialog or a toast is shown.
		if(responseMap != null) {
			// These defaults stand if anything below throws: the catch leaves flag "1" and the
			// text "未知错误", so the user gets a toast.
			String flag = "1";
			String tipMessage = "未知错误";
			try {
				StringBuilder sb = new StringBuilder();
				// If respCodeDes is null, the substring call on the next line throws before the
				// emptiness check runs, so the defaults above are used.
				String respCodeDes = (String) responseMap.get("respCodeDes");
				// 应答码描述的首字符为提示方式
				flag = respCodeDes.substring(0, Math.min(1, respCodeDes.length()));
				if(TextUtils.isEmpty(respCodeDes)) {
					respCodeDes = "应答码提示暂为空";
				}
				// substring(1) drops the mode character so it never appears in the text shown to
				// the user.
				sb.append(respCodeDes.substring(1, respCodeDes.length()));
				sb.append("(");
				sb.append((String) responseMap.get("respCode"));
				sb.append(")");
				tipMessage = sb.toString();
			} catch (Exception e) {
			}
			// 0弹框 1吐丝
			if("0".equals(flag)) {
				DialogUtils.showTextSingleDialog(activity, tipMessage, null);
			} else {
				activity.showToast(tipMessage);
			}
		}
	}
	
	/**
	 * 应答码解析
	 * 
	 * @param activity
	 * @param responseMap
	 */
	public static void toastResult(BaseActivity activity,Map<String, Object> responseMap, String flag) {
		// Same parsing as the two-argument overload, except the caller's flag is the fallback. The
		// flag parameter is overwritten by the first character of respCodeDes as soon as that
		// substring succeeds, so the passed value survives only when respCodeDes is null and the
		// parse throws first.
		if(responseMap != null) {
			String tipMessage = "未知错误";
			try {
				StringBuilder sb = new StringBuilder();
				String respCodeDes = (String) responseMap.get("respCodeDes");
				// 应答码描述的首字符为提示方式
				flag = respCodeDes.substring(0, Math.min(1, respCodeDes.length()));
				if(TextUtils.isEmpty(respCodeDes)) {
					respCodeDes = "应答码提示暂为空";
				}
				sb.append(respCodeDes.substring(1, respCodeDes.length()));
				sb.append("(");
				sb.append((String) responseMap.get("respCode"));
				sb.append(")");
				tipMessage = sb.toString();
			} catch (Exception e) {
			}
			// 0弹框 1吐丝
			if("0".equals(flag)) {
				DialogUtils.showTextSingleDialog(activity, tipMessage, null);
			} else {
				activity.showToast(tipMessage);
			}
		}
	}
	
	
	/**
	 * 应答码解析
	 * 
	 * @param responseMap
	 * @return 
	 */
	public static String toastResult(Map<String, Object> responseMap) {
		// Builds a "code：text" string that callers embed in their own messages; nothing is shown
		// here. Example: respCode "1234" with respCodeDes "1余额不足" gives "1234：余额不足". The mode
		// character is dropped but not read. A null map, or any exception, gives "未知错误".
		String result = "未知错误";
		if(responseMap != null) {
			try {
				StringBuilder sb = new StringBuilder();
				String respCodeDes = (String) responseMap.get("respCodeDes");
				// Here the emptiness check runs before any substring, so a null or empty
				// description is replaced with the placeholder and does not throw.
				if(TextUtils.isEmpty(respCodeDes)) {
					respCodeDes = "应答码提示暂为空";
				}
				sb.append((String) responseMap.get("respCode"));
				sb.append("：");
				sb.append(respCodeDes.substring(1, respCodeDes.length()));
				result = sb.toString();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * 判断是否为拭卡设备
	 * 
	 * @return
	 */
	public static boolean isBindBankcardDevice() {
		// Device types 0001 through 0005 form the group that doPay, queryBalance and
		// startBankCardListActivity treat as bind-bankcard devices. Any other value, including
		// null, gives false.
		if ("0001".equals(PayCommonInfo.deviceType) || "0002".equals(PayCommonInfo.deviceType) || "0003".equals(PayCommonInfo.deviceType) || "0004".equals(PayCommonInfo.deviceType) || "0005".equals(PayCommonInfo.deviceType)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 检测应用升级
	 */
	public static LoadControler checkAppupdate(RequestListener requestListener,int actionId) {
		// Posts an empty body to RequestUrls.UPDATE_URL. The outcome arrives at requestListener
		// tagged with actionId, and the returned LoadControler lets the caller control the pending
		// request.
		return RequestManager.getInstance().post(RequestUrls.UPDATE_URL, "", requestListener, actionId);
	}
	
	/**
	 * 检查应用升级，并做相应操作
	 * 
	 * @param activity
	 * @param strResponse
	 */
	public static void checkAppupdateResult(final BaseActivity activity,String strResponse) {
		// Any exception during parsing or branching ends in a network-unreachable dialog whose
		// button exits the whole process.
		try {
    		JSONObject response = StringUtils.stringToJSONObject(strResponse);
    		final String option = response.optString("option");
    		final int verCode = response.optInt("verCode");
    		String verName = response.optString("verName");
    		String size = response.optString("size");
    		String date = response.optString("date");
    		final String updateUrl = response.optString("updateUrl");
    		
    		// When SoftwareUtils reports no version newer than verCode, or there is no SD card to
    		// download to, the flow goes straight on to login with the zip resource check enabled.
    		if (!SoftwareUtils.hasNewVersion(activity, verCode)) {
				// 没有新版本
    			startLoginActivity(activity, false, true);
			} else {
				if (!SoftwareUtils.hasSDCard(activity)) {
					// 无SDCard
					startLoginActivity(activity, false, true);
				} else {
					// Confirm starts the APK download. Any other button exits the app when option
					// is "force"; otherwise the flow continues to login.
					ButtonClickListener buttonlistener = new ButtonClickListener() {
	    				@Override
	    				public void onButtonClick(int which, View v) {
	    					if (which == BaseDialog.BUTTON_CONFIRM) {
	    						showDownloadDialog(activity, updateUrl);
	    					} else {
	    						if("force".equals(option)) {
	    							appExit(activity);
	    						} else {
	    							startLoginActivity(activity, false, true);
	    						}
	    					}
	    				}
	    			};
					// The format string is filled with verName, size and date in that order. The
					// argument 3 is passed through to DialogUtils unchanged.
					DialogUtils.showTextDialog(activity, String.format(ResourceUtil.getStringById(activity, "R.string.app_new_version"), verName,size,date), 3, buttonlistener);
    			}
			}
		} catch (Exception e) {
			DialogUtils.showTextSingleDialog(activity, ResourceUtil.getStringById(activity, "R.string.app_network_unreachable"), new ButtonClickListener() {
				@Override
				public void onButtonClick(int which, View v) {
					appExit(activity);
				}
			});
		}
	}
	
	
	/**
	 * 显示下载对话框
	 * 
	 * @param updateUrl
	 */
	public static void showDownloadDialog(final BaseActivity activity, String updateUrl) {
		// The file name "update.apk" must match between the download and startInstall. On failure
		// the error dialog's button exits the process.
		SoftwareUtils.downloadApk(activity, updateUrl, "update.apk", new StateListener() {
			
			@Override
			public void onSucess() {
				SoftwareUtils.startInstall(activity, "update.apk");
			}
			
			@Override
			public void onFailure(String errorMsg) {
				ButtonClickListener listener = new ButtonClickListener() {
					@Override
					public void onButtonClick(int which, View v) {
						appExit(activity);
					}
				};
				DialogUtils.showTextSingleDialog(activity, errorMsg, listener);
			}
		});
	}
	
	
	/**
	 * 启动登录界面
	 * 
	 * @param stopFlag 停止标志
	 * @param isCheckZipUpdate 是否需要检测zip更新
	 */
	public static void startLoginActivity(BaseActivity activity, boolean stopFlag, boolean isCheckZipUpdate) {
		// AppConfig.IS_NEW_LOGIN picks the web-resource path or the legacy login activity.
		// stopFlag is only sent in the legacy branch, as the STOP_FLAG extra, and isCheckZipUpdate
		// only matters in the new branch.
		if(AppConfig.IS_NEW_LOGIN) {
			if(isCheckZipUpdate) {
				checkZipUpdate(activity, AccountUtil.getInstance().getBusinessServerUrl("downloadFile.action"));
			} else {
				startMainActivity(activity);
			}
		} else {
			Intent intent = new Intent();
			// The login activity is looked up by the class name in AppConfig.LOGIN_ACTIVITY_CLASS,
			// not by a class reference.
			intent.setClassName(activity, AppConfig.LOGIN_ACTIVITY_CLASS);			
			intent.putExtra("STOP_FLAG", stopFlag);
			activity.startActivity(intent);
			// The caller finishes so that going back from login does not return to it.
			activity.finish();
		}
	}
	
	/**
	 * 启动首页
	 * 
	 * @param activity
	 */
	static void startMainActivity(final BaseActivity activity) {
		// The entry URL is stored in PayCommonInfo before WebViewHostActivity starts, so it has to
		// be set first.
		String visitUrl = AccountUtil.getInstance().getBusinessServerUrl("login/loginByWap.action");
		LogUtil.d("entryUrl:" + visitUrl);
		PayCommonInfo.setEntryUrl(visitUrl);
		Intent intent = new Intent(activity, WebViewHostActivity.class);
		activity.startActivity(intent);
		// A WebViewHostActivity that calls this method is kept alive. Any other caller finishes
		// once the host is launched.
		if(!(activity instanceof WebViewHostActivity)) {
			activity.finish();
		}
	}
	
	/**
	 * App更新
	 * 
	 * @param activity
	 * @param downloadFileUrl
	 */
	private static void checkZipUpdate(final BaseActivity activity, String downloadFileUrl) {
		// Refreshes the stored resource path for "qdpay_base" before the stored etag is read into
		// the URL below.
		WebResourceUtil.updatePackageSourcePath(activity, new String[]{"qdpay_base"});
		String url = "";
		// The URL is built with the placeholder "xxxxxx" and then has it replaced by the stored
		// etag. Example: on API 19 or later it becomes downloadFileUrl + "?ver=" + port + "&md5="
		// + etag; on older devices it is downloadFileUrl + "?md5=" + etag.
		if(isWebViewNew()) {
			url = downloadFileUrl + "?ver=" + Configs.getPort() + "&md5=xxxxxx";
		} else {
			url = downloadFileUrl + "?" + "md5=xxxxxx";
		}
		final String zipUrl = url.replace("xxxxxx", WebResourceUtil.getSourceEtagByMerchantId(activity,"qdpay_base"));
		// The progress dialog is shown in onPreExecute and dismissed in onPostExecute, both on the
		// UI thread. The HTTP check runs in doInBackground so it stays off the UI thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				activity.showDialog();
			}
			@Override
			protected String doInBackground(Void... params) {
				try {
					URL httpUrlTemp = new URL(zipUrl);
					HttpURLConnection conn = (HttpURLConnection) httpUrlTemp.openConnection();
					// The connect timeout is 30000 ms. No read timeout is set here.
					conn.setConnectTimeout(30000);
					conn.setRequestProperty("User-agent", "Mozilla/4.0");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Content-type", "application/zip");
					// The result string carries the status. A 200 returns the QDEtag header value,
					// which may be null. A 304 or 404 returns the code as text. Any other code, or
					// an exception, falls through to "400".
					int code = conn.getResponseCode();
					if (code == 200) {
						String etag = conn.getHeaderField("QDEtag");
						return etag;
					} else if (code == 304 || code == 404) {
						return String.valueOf(code);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "400";
			}
			
			@Override
			protected void onPostExecute(final String zipEtag) {
				super.onPostExecute(zipEtag);
				activity.dismissDialog();
				// "400" reports a NET_ERROR and shows a dialog whose button exits. "404" and "304"
				// open the home page with the resources already present. Any other value,
				// including a null header, is treated as a new etag and goes to the download
				// dialog.
				if("400".equals(zipEtag)) {
					// The stack element at index 2 of the current thread is passed to the error
					// report as the location.
					ErrorReportUtils.reportError(activity, "NET_ERROR", "DOWNLOAD_APP", "0", Thread.currentThread().getStackTrace()[2], ResourceUtil.getAppStringById(activity, "R.string.network_error"));
					DialogUtils.showTextSingleDialog(activity, ResourceUtil.getStringById(activity, "R.string.network_error"), new ButtonClickListener() {
						@Override
						public void onButtonClick(int which, View v) {
							appExit(activity);
						}
					});
				} else if ("404".equals(zipEtag) || "304".equals(zipEtag)) {
					startMainActivity(activity);
				} else {
					showAppDownloadDialog(activity, "qdpay_base", zipUrl, zipEtag);
				}
			}
		}.execute();
	}
	
	/**
	 * 显示更新对话框
	 * 
	 * @param activity
	 * @param merchantId 商户号
	 * @param zipEtag
	 */
	static void showAppDownloadDialog(final BaseActivity activity, String merchantId, String zipUrl, String zipEtag) {
		// A completed resource download opens the home page. On failure the user gets a toast, and
		// the process exits only under IS_NEW_LOGIN.
		WebResourceUtil.checkDownloadDialog(activity, merchantId, zipUrl, zipEtag, new StateListener() {
			@Override
			public void onSucess() {
				startMainActivity(activity);
			}
			@Override
			public void onFailure(String errorMsg) {
				activity.showToast(errorMsg);
				if(AppConfig.IS_NEW_LOGIN) {
					appExit(activity);
				}
			}
		});
	}
	
	/**
	 * 退出程序
	 * 
	 * @param context
	 */
	public static void appExit(Context context) {
		// Finishes the WebViewHostActivity instance if one exists, then kills the current process,
		// so nothing after this call runs.
		if (WebViewHostActivity.getInstance() != null) {
			WebViewHostActivity.getInstance().finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * 启动银行卡列表
	 * 
	 * @param activity
	 */
	public static void startBankCardListActivity(BaseActivity activity, boolean isFinish) {
		// Two checks must pass in this order: a connected device (DeviceUtils.hasDevice), then a
		// bind-bankcard device type. Each failure gets its own toast.
		if (DeviceUtils.hasDevice) {
			if (SystemUtil.isBindBankcardDevice()) {
				Intent intent = new Intent(activity, BankCardListActivity.class);
				activity.startActivity(intent);
				if(isFinish) {
					activity.finish();
				}
			} else {
				activity.showToast("该设备不支持查看我的银行卡列表");
			}
		} else {
			activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unconnected"));
		}
	}
	
	/**
	 * 查询余额
	 * 
	 * @param activity
	 */
	@TargetApi(10) 
	public static void queryBalance(BaseActivity activity, boolean isFinish) {
		// transMoney is cleared first so that the balance query carries no amount from an earlier
		// payment.
		PayCommonInfo.transMoney = "";
		
		// Routing by device type: 0001–0005 and 1002 need a connected device and go to
		// ReadCardActivity. 1004, 1006, 1007 and 1008 go there with no connection check. 1003 and
		// 1005 need a connection and ask swipe or insert. 0006 needs NFC. Anything else asks the
		// user to choose a device.
		if(SystemUtil.isBindBankcardDevice()|| "1002".equals(PayCommonInfo.deviceType)) {
			if (DeviceUtils.hasDevice) {
				startReadCardActivity(activity, isFinish);
			} else {
				activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unconnected"));
			}
		} else if("1004".equals(PayCommonInfo.deviceType) || 
				"1006".equals(PayCommonInfo.deviceType) ||
				"1007".equals(PayCommonInfo.deviceType) ||
				"1008".equals(PayCommonInfo.deviceType)) {
			startReadCardActivity(activity, isFinish);
		} else if("1003".equals(PayCommonInfo.deviceType) || "1005".equals(PayCommonInfo.deviceType)) {
			if (DeviceUtils.hasDevice) {
				chooseVectorType(activity, isFinish);
			}else {
				activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unconnected"));
			}
		} else if ("0006".equals(PayCommonInfo.deviceType)) {
			//判断手机是否支持NFC
			NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
	        // NFCActivity starts only when a default adapter exists and is enabled. An NFC chip
	        // that is switched off gets the same not-supported toast as a missing one.
	        NfcAdapter adapter = manager.getDefaultAdapter();
	        if(adapter != null && adapter.isEnabled()) {
	        	Intent intent = new Intent(activity, NFCActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				// The NFC screen uses request code 11, like the payment screens.
				activity.startActivityForResult(intent, 11);
	        } else {
	        	activity.showToast(ResourceUtil.getStringById(activity, "R.string.nfc_not_supported"));
	        }
		} else {
			activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unchoosed"));
		}
	}

	/**
	 * Starts ReadCardActivity with FLAG_ACTIVITY_CLEAR_TOP through plain startActivity, not for a
	 * result. isFinish decides whether the caller closes.
	 */
	private static void startReadCardActivity(BaseActivity activity,
			boolean isFinish) {
		Intent intent = new Intent(activity, ReadCardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		activity.startActivity(intent);
		if(isFinish) {
			activity.finish();
		}
	}
	
	/**
	 * 去刷卡支付订单
	 * @param activity
	 */
	public static void payOrder(BaseActivity activity) {
		// When the user pays the fee, a debit/credit choice screen is shown if cards are
		// distinguished; otherwise cardType "00" is set and the fee is queried. When the merchant
		// pays, cardType "00" is set and the order goes straight to channel routing.
		if(isNeedUserPayFee()) {// 用户付手续费
			if(PayCommonInfo.isDiffCard()) {// 是否区分借贷
				Intent intent = new Intent(activity, DebitOrCreditCardSelectActivity.class);
				activity.startActivityForResult(intent, 11);
			} else {// 直接查询手续费
				PayCommonInfo.cardType = "00";
				searchCharge(activity);
			}
		} else {// 商户付
			PayCommonInfo.cardType = "00";
			// The same channel routing appears in searchChargeSuc's confirm branch, so the two
			// must be changed together: 0003 goes to upopPay, 0007 and 0008 open their own screens
			// for request 11, and everything else goes to doPay.
			if("0003".equals(PayCommonInfo.channelType)) {
				upopPay(activity);
			} else if("0007".equals(PayCommonInfo.channelType)) {// 直连通联
				Intent intent = new Intent(activity, TransferInfoConfirmActivity.class);
				activity.startActivityForResult(intent, 11);
			} else if("0008".equals(PayCommonInfo.channelType)) {//纯圈存
                Intent intent = new Intent(activity, ElectronicCashReadCardActivity.class);
                activity.startActivityForResult(intent, 11);
            } else {
				doPay(activity);
			}
		}
	}
	
	/**
     * 是否需要用户付手续费
     * @return
     */
    private static boolean isNeedUserPayFee() {
        // All three must hold for the user to pay the fee: PayCommonInfo.isUserPayFee(),
        // ElectronicCashUtil.mIsOnlyUpload false, and a non-empty thirdOrderNo. If any one fails,
        // the merchant pays.
        return (PayCommonInfo.isUserPayFee() && !ElectronicCashUtil.mIsOnlyUpload && !TextUtils.isEmpty(PayCommonInfo.thirdOrderNo));
    }
    
    /**
     * 按预约订单号查询手续费详情
     * 
     * @param activity
     */
    public static void searchCharge(final BaseActivity activity) {
    	// On respCode "0000" the fee details go to searchChargeSuc for confirmation. Other codes
    	// are shown through toastResult. A parse exception gets a retry toast and a network error
    	// gets the generic network toast.
    	PaymentUtil.getInstance().buildSearchChargeMessage(activity, new RequestListener() {
			@Override
			public void onSuccess(String response, String requestUrl, int action) {
				activity.dismissDialog();
				try {
					Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
					if ("0000".equals(message.get("respCode"))) {// 成功
						searchChargeSuc(activity, message);
					} else {// 失败
						toastResult(activity, message);
					}

				} catch (Exception e) {
					activity.showToast("手续费查询失败，请重试。");
				}
			}

			@Override
			public void onRequest() {
				// The second argument false is passed to showDialog together with the fee-query
				// text.
				activity.showDialog("正在查询手续费，请稍候...", false);
			}

			@Override
			public void onError(String error, String requestUrl, int action) {
				activity.dismissDialog();
				activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.network_error"));
			}
		});
    }
    
    /**
     * 查询手续费成功
     * 
     * @param activity
     * @param message
     */
    private static void searchChargeSuc(final BaseActivity activity, Map<String, Object> message) {
    	// Both amounts are strings in fen and are only written to PayCommonInfo if the user
    	// confirms the dialog.
    	final String transMoney = (String) message.get("transMoney");// 预约订单金额，单位为分
		final String otherMoney = (String) message.get("otherMoney");// 手续费金额，单位为分
		
		LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceUtil.getLayoutId("R.layout.trade_detail_layout"), null);
        TextView tv_change = (TextView) view.findViewById(ResourceUtil.getId("R.id.change")); 
        TextView tv_total_amount = (TextView) view.findViewById(ResourceUtil.getId("R.id.total_amount"));//交易金额
        // ToolUtils.moneyFormatFromCent turns the fen strings into the yuan text shown between "￥"
        // and "元".
        tv_change.setText("￥" + ToolUtils.moneyFormatFromCent(otherMoney) + "元");
        tv_total_amount.setText("￥" + ToolUtils.moneyFormatFromCent(transMoney) + "元");
        
        DialogUtils.showTextDialog(activity, "交易明细确认", view, new ButtonClickListener() {
			@Override
			public void onButtonClick(int which, View v) {
				// Confirming commits the quoted amount and fee, then continues with the same
				// channel routing as payOrder.
				if(which == BaseDialog.BUTTON_CONFIRM) {
					PayCommonInfo.setTransMoney(transMoney);
					PayCommonInfo.setOtherMoney(otherMoney);
					if("0003".equals(PayCommonInfo.channelType)) {
						upopPay(activity);
					} else if("0007".equals(PayCommonInfo.channelType)) {// 直连通联
						Intent intent = new Intent(activity, TransferInfoConfirmActivity.class);
						activity.startActivityForResult(intent, 11);
					} else if("0008".equals(PayCommonInfo.channelType)) {//纯圈存
		                Intent intent = new Intent(activity, ElectronicCashReadCardActivity.class);
		                activity.startActivityForResult(intent, 11);
		            } else {
						doPay(activity);
					}
				} else if(which == BaseDialog.BUTTON_CANCEL){
					// 跳转到H5
			    	Intent intent = new Intent(activity, WebViewHostActivity.class);
					AppConfig.RESULT_CODE = AppConfig.PERFROMBACK_CODE;
					activity.startActivity(intent);
					PayCommonInfo.setTransMoney(AppConfig.mTransMoney);
					PayCommonInfo.setOtherMoney("0");
				}
			}
		});
    }
	
    
	/**
	 * 去刷卡或插卡
	 * @param activity
	 */
    @SuppressLint("NewApi")
	private static void doPay(BaseActivity activity) {
		// Unlike queryBalance, every branch here starts its screen for request code 11 so the
		// result returns to the caller. For 0001–0005, a swipe-card payment goes to
		// ReadCardActivity and otherwise the bound-card list opens.
		if(isBindBankcardDevice()) {// 银行卡拭卡设备
			if (DeviceUtils.hasDevice) {
				Intent intent;
				if(PayCommonInfo.isSwipecardPay()) {// 跳转到刷卡页面
					intent = new Intent(activity, ReadCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				} else {// 跳转到绑定卡列表页面
					intent = new Intent(activity, BankcardSelectActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				}
				activity.startActivityForResult(intent, 11);
			} else {
				activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unconnected"));
			}
		} else if("1004".equals(PayCommonInfo.deviceType) || 
				"1006".equals(PayCommonInfo.deviceType) ||
				"1007".equals(PayCommonInfo.deviceType) ||
				"1008".equals(PayCommonInfo.deviceType)) {
			Intent intent = new Intent(activity, ReadCardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			activity.startActivityForResult(intent, 11);
		} else if("1002".equals(PayCommonInfo.deviceType)) {
			if (DeviceUtils.hasDevice) {
				Intent intent = new Intent(activity, ReadCardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				activity.startActivityForResult(intent, 11);
			} else {
				activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unconnected"));
			}
		} else if("1003".equals(PayCommonInfo.deviceType) || "1005".equals(PayCommonInfo.deviceType)) {
			if (DeviceUtils.hasDevice) {
				// Passes isFinish false; the payment flow keeps the caller alive because operaType
				// 1 starts for a result.
				chooseVectorType(activity, false);
			} else {
				activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unconnected"));
			}
		} else if ("0006".equals(PayCommonInfo.deviceType)) {
			//判断手机是否支持NFC
			NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
	        NfcAdapter adapter = manager.getDefaultAdapter();
	        if(adapter != null && adapter.isEnabled()) {
	        	Intent intent = new Intent(activity, NFCActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				activity.startActivityForResult(intent, 11);
	        } else {
	        	activity.showToast(ResourceUtil.getStringById(activity, "R.string.nfc_not_supported"));
	        }
		} else {
			activity.showToast(ResourceUtil.getStringById(activity, "R.string.equipment_unchoosed"));
		}
	}
    
    /**
     * 选择刷卡或插卡
     */
    private static void chooseVectorType(final BaseActivity activity, final boolean isFinish) {
    	// Position 0 sets vector type "00" and position 1 sets "01". Any other position leaves the
    	// current vector type unchanged.
    	List<String> list = new ArrayList<String>();
        list.add("刷 卡");
        list.add("插 卡");
        SpinnerUtil.createDialog(activity).init(list, new OnSpinnerSelectListener() {
			@Override
			public void OnSpinnerSelected(int position, String option) {
				if(position == 0) {
					PayCommonInfo.setVectorType("00");// 磁条卡
				} else if(1 == position) {
					PayCommonInfo.setVectorType("01");// IC卡
				}
				
				Intent intent = new Intent(activity, ReadCardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				// operaType 0 starts ReadCardActivity plainly and may finish the caller. operaType
				// 1 starts it for request 11. Any other operaType starts nothing.
				if(PayCommonInfo.operaType == 0) { // 刷卡
					activity.startActivity(intent);
					if(isFinish) {
						activity.finish();
					}
				} else if(1 == PayCommonInfo.operaType) { // 去刷卡支付
					activity.startActivityForResult(intent, 11);
				}
			}
		}).show();
    }
	
	/**
	 * 获取设备信息
	 * 
	 * @param context
	 */
	public static void getDeviceInfo(Context context) {
		// Copies the saved device record into PayCommonInfo. Missing keys become "" through
		// optString and false through optBoolean, so a missing record clears the device fields.
		JSONObject jsonObj = DeviceUtils.getDeviceInfo(context);
		LogUtil.d("用户上次使用的设备信息", jsonObj.toString());
		PayCommonInfo.setDeviceType(jsonObj.optString("DEVICE_ID"));// 设备类型
		PayCommonInfo.setDeviceName(jsonObj.optString("DEVICE_NAME"));// 设备名称
		PayCommonInfo.setConnectMode(jsonObj.optString("CONNECT_MODE"));// 设备连接方式
		PayCommonInfo.setBluetoothMac(jsonObj.optString("BLUETOOTH_MAC"));// 蓝牙MAC
		PayCommonInfo.setBluetoothName(jsonObj.optString("BLUETOOTH_NAME"));// 蓝牙名字
		PayCommonInfo.setIsSoftKeyboard(jsonObj.optBoolean("SOFT_KEYBOARD"));// 是否有软键盘

	}
	
	/**
	 * 是否保存了设备
	 * 
	 * @return
	 */
	public static boolean hasChooseDevice() {
		boolean hasDevice = false;
		// True only for a non-empty deviceType that is also in deviceTypeList. Empty, null and
		// unlisted types all give false.
		if (TextUtils.isEmpty(PayCommonInfo.deviceType)== false) {
			if (PayCommonInfo.deviceTypeList.contains(PayCommonInfo.deviceType)) {
				hasDevice = true;
			} else {
				hasDevice = false;
			}
		} else {
			hasDevice = false;
		}
		return hasDevice;
	}
	
	
	/**
	 * 是否保存了设备
	 * 
	 * @return
	 */
	public static boolean hasChannelChooseDevice() {
		boolean hasDevice = false;
		if (TextUtils.isEmpty(PayCommonInfo.deviceType)== false) {
			// Same test against channelDeviceTypeList, which setChannelDeviceTypeList fills from
			// the current order's parameters.
			if (PayCommonInfo.channelDeviceTypeList.contains(PayCommonInfo.deviceType)) {
				hasDevice = true;
			} else {
				hasDevice = false;
			}
		} else {
			hasDevice = false;
		}
		return hasDevice;
	}
	
	/**
	 * 获取设备列表数量
	 * 
	 * @return
	 */
	public static int getDeviceListLen() {
		// Counts all known device types, whereas getChannelDeviceListLen counts only those allowed
		// for the current channel.
		return PayCommonInfo.deviceTypeList.size();
	}
	
	/**
	 * 获取设备列表数量
	 * 
	 * @return
	 */
	public static int getChannelDeviceListLen() {
		// payByOrderId uses a count of exactly 1 to skip device selection and go through
		// checkChannelDevice.
		return PayCommonInfo.channelDeviceTypeList.size();
	}
	
	
	/**
     * 调用扫描界面
     */
    public static void codeScanner(BaseActivity activity) {
		Intent intent = new Intent(activity, CaptureActivity.class);
		// The scanner screen answers on request code 16.
		activity.startActivityForResult(intent, 16);
    }
    
    /**
     * 解析打印小票的交易信息
     * 
     * @param additionData
     */
    public static Map<String, String> parsePrintTicket(String additionData) {
		// additionData holds ten fields in a fixed order, each a two-digit decimal length followed
		// by that many characters. Example: "03ABC02XY..." gives terminalNo "ABC" (iPos 0→2→5) and
		// orderNo "XY" (iPos 5→7→9). A length of "00" only skips the prefix and stores "". There
		// is no catch, so short input throws StringIndexOutOfBoundsException and a non-digit
		// length throws NumberFormatException to the caller.
		Integer len = 0;
		int iPos = 0;

		Map<String, String> printTicketResult = new HashMap<String, String>();

		// 终端号
		len = Integer.valueOf(additionData.substring(iPos, 2));
		iPos += 2;
		String terminalNo = "";
		if (len > 0) {
			terminalNo = additionData.substring(iPos, (len + iPos));
			iPos += len;
		}
		printTicketResult.put("terminalNo", terminalNo);

		// 订单号
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String orderNo = "";
		if (len > 0) {
			orderNo = additionData.substring(iPos, (len + iPos));
			iPos += len;
		}
		printTicketResult.put("orderNo", orderNo);


		// 商户号
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String merchantCode = "";
		if (len > 0) {
			merchantCode = additionData.substring(iPos, (iPos + len));
			iPos += len;
		}
		printTicketResult.put("merchantCode", merchantCode);


		// 商户名称
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String merchantName = "";
		if (len > 0) {
			merchantName = additionData.substring(iPos, (iPos + len));
			iPos += len;
		}
		printTicketResult.put("merchantName", merchantName);

		// 操作员名称
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String operateName = "";
		if (len > 0) {
			operateName = additionData.substring(iPos, (iPos + len));
			iPos += len;
		}
		printTicketResult.put("operateName", operateName);

		// 用户卡号
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String cardNo = "";
		if (len > 0) {
			cardNo = additionData.substring(iPos, (iPos + len));
			iPos += len;
		}
		printTicketResult.put("cardNo", cardNo);

		// 签购单发票号
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String certifyNo = "";
		if (len > 0) {
			certifyNo = additionData.substring(iPos, (iPos + len));
			iPos += len;
		}
		printTicketResult.put("certifyNo", certifyNo);


		// 日期
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String date = "";
		if (len > 0) {
			date = additionData.substring(iPos, (iPos + len));
			iPos += len;
		}
		printTicketResult.put("date", date);

		// 时间
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String time = "";
		if (len > 0) {
			time = additionData.substring(iPos, (iPos + len));
			iPos += len;
		}
		printTicketResult.put("time", time);

		// 交易金额
		len = Integer.valueOf(additionData.substring(iPos, (iPos + 2)));
		iPos += 2;
		String amount = "";
		if (len > 0) {
		    amount = additionData.substring(iPos, (iPos + len));
			iPos += len;
		}
		printTicketResult.put("amount", amount);
		
		return printTicketResult;
	}
    
    /**
     * 设置终端类型、SP编号和版本号参数
     * @param activity
     */
    public static void setF2Value(BaseActivity activity) {
    	// The version code and PayCommonInfo.sp are each passed to getLeftZeroNumString with width
    	// 4. The terminal type is fixed at "00". All three go to PaymentManager.setParams.
    	int versionCode = SoftwareUtils.getVersionCode(activity);
    	String version = StringUtils.getLeftZeroNumString(String.valueOf(versionCode), 4);
		String sp = StringUtils.getLeftZeroNumString( PayCommonInfo.sp, 4);
		String terminalType = "00";
		PaymentManager.getInstance(activity).setParams(terminalType, sp, version);
    }
    
    /**
	 * 根据订单号从业务平台查询订单详情
	 * 
	 * @param activity
	 * @param param
	 * @param isPlugin 是否是通过订单号凭借url调起
	 */
	public static void payByOrderId(final BaseActivity activity, String param, final boolean isPlugin) {
		// Non-JSON input is shown as toast text and, when started from a URL (isPlugin), the
		// caller finishes. Any exception below gives a parse-failure toast with the same finish
		// rule, including ones from deeper calls such as checkChannelDevice.
		try {
			LogUtil.d("Webview底座 订单支付 payByOrderId() 业务平台传给底座的值	 ", param);
			JSONObject paramJsonObj = DataToUtils.stringToJson(param);
			if(paramJsonObj == null) {
				activity.showToast(param);
				if(isPlugin) {// 通过Url调起
					activity.finish();
				}
			} else {
				// Every field is overwritten from the JSON. optString gives "" for absent keys, so
				// values left by an earlier order are replaced with empty strings instead of kept.
				String channelType = paramJsonObj.optString("channelType");
				PayCommonInfo.setOperaType(1);// 去快捷支付
				PayCommonInfo.setPayORDiscard("0");// 支付
				PayCommonInfo.setChannelType(channelType);// 渠道类型
				PayCommonInfo.setTransMoney(paramJsonObj.optString("transMoney"));// 交易金额
				PayCommonInfo.setMerchantId(paramJsonObj.optString("merchantId"));// 商户号
				PayCommonInfo.setThirdOrderNo(paramJsonObj.optString("thirdOrderNo"));// 第三方订单号
				PayCommonInfo.setMallId(paramJsonObj.optString("mallId"));// 项目编码
				PayCommonInfo.setAppCode(paramJsonObj.optString("appCode"));// 应用编码
				PayCommonInfo.setTransCode(paramJsonObj.optString("transCode"));// 交易编码
				PayCommonInfo.setAreaCode(paramJsonObj.optString("areaCode"));// 用户缴费归属地
				PayCommonInfo.setTransTime(paramJsonObj.optString("transTime"));// 交易时间
				PayCommonInfo.setPayType(paramJsonObj.optString("payType"));// 支付类型
				PayCommonInfo.setVoucherType(paramJsonObj.optString("voucherType"));// 凭证类型
				PayCommonInfo.setPrintType(paramJsonObj.optString("printType"));// 打印类型
				PayCommonInfo.setServiceId(paramJsonObj.optString("SERVICE_ID"));// 服务平台编码
				PayCommonInfo.setServiceName(paramJsonObj.optString("SERVICE_NAME"));// 服务平台名称
				PayCommonInfo.setMerchantName(paramJsonObj.optString("merchantName"));// 商户名称
				PayCommonInfo.setUserRealName(paramJsonObj.optString("userRealName"));// 用户真实姓名
				PayCommonInfo.setIsUserPayFee(paramJsonObj.optString("IS_USER_PAY_FEE"));// 是否用户付手续费
				PayCommonInfo.setIsDiffCard(paramJsonObj.optString("DEBIT_OR_CREDIT_CARD"));// 是否区分借贷标识
				PayCommonInfo.setCertType(paramJsonObj.optString("certType"));// 证件类型
				PayCommonInfo.setCertNo(paramJsonObj.optString("certNo"));// 证件号码
				PayCommonInfo.setBankcardWhiteList(paramJsonObj.optString("whiteList"));// 缴费白名单
				// mainAccount goes into receiveNo for channels 0007 and 0006, which also read
				// extra keys. For every other channel it goes into mainAccount.
				if("0007".equals(channelType)) {
					PayCommonInfo.setReceiveNo(paramJsonObj.optString("mainAccount"));
					PayCommonInfo.setPayAccount(paramJsonObj.optString("payAccount"));
					PayCommonInfo.setIcCardData(paramJsonObj.optString("track2"));
				} else if("0006".equals(channelType)) {
					PayCommonInfo.setReceiveNo(paramJsonObj.optString("mainAccount"));
					PayCommonInfo.setAdminAccount(paramJsonObj.optString("adminAccount"));// 管理员标识
				} else {
					PayCommonInfo.setMainAccount(paramJsonObj.optString("mainAccount"));
				}
				
				// The fee is reset to "0" so that a fee quoted for an earlier order is not charged
				// again.
				PayCommonInfo.setOtherMoney("0");
				// A URL launch always takes userId and userPhone from the parameters. Otherwise
				// they are only filled when the shared values are still empty.
				if(isPlugin) {// 通过订单号凭借的url调起
					PayCommonInfo.setUserId(paramJsonObj.optString("userId"));// 用户编号
					PayCommonInfo.setUserPhone(paramJsonObj.optString("userPhone"));// 用户手机号
				} else {
					if(TextUtils.isEmpty(PayCommonInfo.userId)) {
						PayCommonInfo.setUserId(paramJsonObj.optString("userId"));// 用户编号
					}
					if(TextUtils.isEmpty(PayCommonInfo.userPhone)) {
						PayCommonInfo.setUserPhone(paramJsonObj.optString("userPhone"));// 用户手机号
					}
				}
				// The original amount is kept in AppConfig.mTransMoney so that the cancel and
				// card-type-error paths can restore it.
				AppConfig.mTransMoney = paramJsonObj.optString("transMoney");
				AppConfig.isGetDeviceSNFailed = false;
				// The channel's device list must be set before the device checks below read it.
				SystemUtil.setChannelDeviceTypeList(paramJsonObj);// 获取支持该渠道的设备类型列表
				
				// Routing by channel: 0005 creates or reuses a TN order, 0003 lists bank cards,
				// and 0007 sets sp and the F2 values before validating the card. For other
				// channels, a count of exactly 1 picks that device automatically. A larger or zero
				// count uses the saved device if the channel allows it; otherwise
				// DeviceSelectActivity opens for request 11.
				if("0005".equals(channelType)) {// 银联
					// 创建订单（如果有TN值则不需要重新创建）
					createOrderUpmp(activity, isPlugin);
				} else if("0003".equals(channelType)) {
					upopSearchBankcard(activity);
				} else if("0007".equals(channelType)) {// 通联
					PayCommonInfo.setSp(AppConfig.APP_SP);
					setF2Value(activity);
					tonglianBankcardValid(activity);
				} else {
					if(1 == SystemUtil.getChannelDeviceListLen()) {// 该渠道只支持一种设备类型
						checkChannelDevice(activity);
					} else {// 该渠道支持多种设备类型
						if (SystemUtil.hasChannelChooseDevice()) {
							payOrder(activity);
						} else {
							Intent intent = new Intent(activity, DeviceSelectActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
							activity.startActivityForResult(intent, 11);
						}
					}
				}
			}
		} catch (Exception e) {
			activity.showToast("支付信息解析失败");
			if(isPlugin) {// 通过Url调起
				activity.finish();
			}
		}
	}


    /**
     * 通联银行卡合法性检验
     * 
     * @param activity
     */
    private static void tonglianBankcardValid(final BaseActivity activity) {
    	// On "0000" the payee name from the response is stored before payOrder continues the flow.
    	// Any other response stops here with a message.
    	PaymentUtil.getInstance().bankcardValid(activity, new RequestListener() {
			@Override
			public void onSuccess(String response, String requestUrl, int action) {
				activity.dismissDialog();
				try {
					Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
					if ("0000".equals(message.get("respCode"))) {// 成功
						String receiveName = (String) message.get("name");
						PayCommonInfo.setReceiveName(receiveName);// 收款方户名
						payOrder(activity);
					} else {// 失败
						toastResult(activity, message);
					}
				} catch (Exception e) {
					activity.showToast(ResourceUtil.getStringById(activity, "R.string.upmp_pay_createorder_fail"));
				}
			}

			@Override
			public void onRequest() {
				activity.showDialog();
			}

			@Override
			public void onError(String error, String requestUrl, int action) {
				activity.dismissDialog();
				activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.network_error"));
			}
		});
    }
    
    /**
     * upop查询银行卡列表
     * @param activity
     */
    private static void upopSearchBankcard(final BaseActivity activity) {
    	// On "0000" the raw longAddition string is passed to UpopBankcardListActivity as the
    	// upopBankcardList extra. That activity answers on request 11.
    	PaymentUtil.getInstance().upopSearchBankcard(activity, new RequestListener() {
			@Override
			public void onSuccess(String response, String requestUrl, int action) {
				activity.dismissDialog();
				try {
					Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
					if ("0000".equals(message.get("respCode"))) {// 成功
						String banklist = (String) message.get("longAddition");
						Intent intent = new Intent(activity, UpopBankcardListActivity.class);
						intent.putExtra("upopBankcardList", banklist);
						activity.startActivityForResult(intent, 11);
					} else {
						toastResult(activity, message);
					}
				} catch (Exception e) {
					activity.showToast(ResourceUtil.getStringById(activity, "R.string.upmp_pay_createorder_fail"));
				}
			}

			@Override
			public void onRequest() {
				activity.showDialog();
			}

			@Override
			public void onError(String error, String requestUrl, int action) {
				activity.dismissDialog();
				activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.network_error"));
			}
		});
    }
    
    /**
	 * 发送验证码
	 * 
	 * @param activity
	 * @param phone
	 */
	public static void sendMessage(final BaseActivity activity, String phone) {
		// The response only decides the toast text; no shared state changes here.
		PaymentUtil.getInstance().sendValidateSms(activity, phone, new RequestListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(String response, String requestUrl,
					int action) {
				activity.dismissDialog();
				try {
					Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
					// 是否成功返回
					if ("0000".equals(message.get("respCode"))) {// 成功
						
						activity.showToast("验证码发送成功");
					} else { // 失败
						toastResult(activity, message);
					}
				} catch (Exception e) {
					activity.showToast(ResourceUtil.getStringById(activity, "R.string.parse_network_result_error"));
				}
			}
			
			@Override
			public void onRequest() {
				activity.showDialog(ResourceUtil.getStringById(activity, "R.string.get_chkcode_toast"));
			}
			
			@Override
			public void onError(String response, String requestUrl, int action) {
				activity.dismissDialog();
				activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.network_error"));
			}
		});
	}
	
	/**
	 * upop支付
	 * 
	 * @param activity
	 */
	public static void upopPay(final BaseActivity activity) {
		// An empty response, or one that parses to null, is treated as a failure that still sets
		// RESULTOK_CODE in both AppConfig.RESULT_CODE and the activity result before finishing.
		// "0000" goes to paySuccess with typeFlag 1 and isFinish false. Any other code goes to
		// payFail with the "code：text" reason.
		PaymentUtil.getInstance().upopPay(activity, new RequestListener() {
			@Override
			public void onSuccess(String response, String requestUrl, int action) {
				activity.dismissDialog();
			    try {
					if (TextUtils.isEmpty(response)) {
						activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.pay_fail_reason"));
						AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
						activity.setResult(AppConfig.RESULTOK_CODE);
						activity.finish();
					}else {
						// 解析upop支付返回结果
						Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
						if(message == null) {
							activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.pay_fail_reason"));
							AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
							activity.setResult(AppConfig.RESULTOK_CODE);
							activity.finish();
						} else {
							String respCode = (String) message.get("respCode");
							if ("0000".equals(respCode)) {// 成功
								String orderNo = (String) message.get("orderNo");
								paySuccess(activity, orderNo, 1, false);
							} else {// 失败
								payFail(activity, 1,SystemUtil.toastResult(message),respCode);
							}
						}
					}
				} catch (Exception e) {
					activity.showToast("upop支付失败");
				}
			}
			
			@Override
			public void onRequest() {
				activity.showDialog();
			}
			
			@Override
			public void onError(String response, String requestUrl, int action) {
				activity.dismissDialog();
				activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.network_error"));
			}
		});
	}
    
    
    /**
     * 下发设备列表
     */
    public static void setChannelDeviceTypeList(JSONObject jsonObj) {
    	// Collects each element's deviceType in array order and replaces the shared channel list
    	// with it. Duplicates are kept.
    	JSONArray deviceTypeList = DataToUtils.stringToJSONArray(jsonObj.optString("deviceTypeList"));// 设备类型列表
        ArrayList<String> list = new ArrayList<String>();
        int len = deviceTypeList.length();
        for(int i = 0; i < len; i++){
        	list.add(deviceTypeList.optJSONObject(i).optString("deviceType"));// 设备类型
        }
        
        PayCommonInfo.setChannelDeviceTypeList(list);
    }
    
    /**
     * 生成打印设备列表
     */
    public static void setReplenishPrintDeviceList() {
    	// Keeps only the print-capable types (1005, 1006, 1008) in their original order. A null or
    	// empty list is left as it is instead of being replaced.
    	ArrayList<String> tempList = new ArrayList<String>();
    	if(PayCommonInfo.channelDeviceTypeList != null && PayCommonInfo.channelDeviceTypeList.size() > 0) {
    		for(int i = 0; i < PayCommonInfo.channelDeviceTypeList.size(); i++) {
    			if(isPrintDevice(PayCommonInfo.channelDeviceTypeList.get(i))) {
    				tempList.add(PayCommonInfo.channelDeviceTypeList.get(i));
    			}
    		}
    		PayCommonInfo.channelDeviceTypeList = tempList;
    	}
    }
    
    
    /**
     * 检查该渠道支持的设备是否可以连接
     * @param activity
     */
    private static void checkChannelDevice(final BaseActivity activity) {
    	// Used when the channel allows exactly one device type. It takes that type and the first
    	// entry DeviceUtils returns for it. connectMode is parsed with Integer.parseInt, so a
    	// non-numeric value throws to the caller.
    	PayCommonInfo.deviceType = PayCommonInfo.channelDeviceTypeList.get(0);
    	// 获取该渠道的初始化信息
    	List<HashMap<String, Object>> deviceList = DeviceUtils.getDeviceList(activity, PayCommonInfo.channelDeviceTypeList);
    	HashMap<String, Object> map = deviceList.get(0);
    	PayCommonInfo.deviceName = (String) map.get("NAME");// 设备名称
    	PayCommonInfo.connectMode = String.valueOf(map.get("CONNECTION_MODE"));// 设备连接方式
    	PayCommonInfo.isSoftKeyboard = (Boolean) map.get("SOFT_KEYBOARD");// 是否有软键盘
    	
    	// Mode 1 counts as Bluetooth. Payment goes ahead directly only when a saved Bluetooth name
    	// and MAC exist and the name equals DeviceUtils.getBluetoothName. Otherwise
    	// ConnectionBluetoothActivity opens for request 14 with the device type as DEVICE_ID.
    	if(1 == Integer.parseInt(PayCommonInfo.connectMode)) {
    		if(!TextUtils.isEmpty(PayCommonInfo.bluetoothName) && !TextUtils.isEmpty(PayCommonInfo.bluetoothMac) && PayCommonInfo.bluetoothName.equals(DeviceUtils.getBluetoothName(activity))) {
    			gotoPay(activity);
        	} else {
    			Intent intent = new Intent(activity, ConnectionBluetoothActivity.class);
    			intent.putExtra("DEVICE_ID", PayCommonInfo.deviceType);
    			activity.startActivityForResult(intent, 14);
    		}
    	} else {
    		gotoPay(activity);
    	}
    }
    
    
    /**
     * 获取该渠道支持的一个设备
     * 
     * @param activity
     */
    public static void replenishChannelDevice(BaseActivity activity) {
    	// deviceType is first set to the first channel type and then replaced by the entry's NUM.
    	// The "" + concatenation turns a missing map value into the text "null" instead of null.
    	PayCommonInfo.deviceType = PayCommonInfo.channelDeviceTypeList.get(0);
    	// 获取该渠道的初始化信息
    	List<HashMap<String, Object>> deviceList = DeviceUtils.getDeviceList(activity, PayCommonInfo.channelDeviceTypeList);
    	HashMap<String, Object> map = deviceList.get(0);
    	PayCommonInfo.deviceType = "" + map.get("NUM");// 设备类型
    	PayCommonInfo.deviceName = "" + map.get("NAME");// 设备名称
    	PayCommonInfo.connectMode = "" + map.get("CONNECTION_MODE");// 设备连接方式
    	PayCommonInfo.isSoftKeyboard = (Boolean) map.get("SOFT_KEYBOARD");// 是否有软键盘
    }
    
    /**
     * 判断是否为打印设备
     * 
     * @param deviceType
     * 
     * @return
     */
    public static boolean isPrintDevice(String deviceType) {
    	// Only 1005, 1006 and 1008 count as print devices. Empty or null input gives false.
    	if(!TextUtils.isEmpty(deviceType) && (deviceType.equals("1006") || deviceType.equals("1008")|| deviceType.equals("1005"))) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
	 * 支付跳转
	 * 
	 * @param activity
	 */
    private static void gotoPay(BaseActivity activity) {
    	// 保存设备信息
		DeviceUtils.saveDeviceInfo(activity, PayCommonInfo.deviceType, PayCommonInfo.deviceName, PayCommonInfo.connectMode, PayCommonInfo.bluetoothMac, PayCommonInfo.bluetoothName, PayCommonInfo.isSoftKeyboard);
		// The device is saved first and then read back, so PayCommonInfo holds exactly what
		// DeviceUtils stored before payOrder runs.
		getDeviceInfo(activity);
		payOrder(activity);
    }
    
    
    /**
	 * 获取设备健盘输入的数据
	 * 
	 * @param activity
	 * @param param
	 */
	public static void getDataFromKeyboard(final BaseActivity activity,String param) {
		// Non-JSON input is shown as toast text. With a device the channel allows, it goes
		// straight to keyboard input; otherwise DeviceSelectActivity opens with the
		// getDataFromKeyboard extra on request 22, the same code turnGetDataFromKeyboard uses.
		try {
			JSONObject paramJsonObj = DataToUtils.stringToJson(param);
			if(paramJsonObj == null) {
				activity.showToast(param);
			} else {
				AppConfig.isGetDeviceSNFailed = false;
				SystemUtil.setChannelDeviceTypeList(paramJsonObj);// 获取支持该渠道的设备类型列表
				
				if (SystemUtil.hasChannelChooseDevice()) {
					turnGetDataFromKeyboard(activity, paramJsonObj);
				} else {// 跳转到设备选择页面
					Intent intent = new Intent(activity, DeviceSelectActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					intent.putExtra("getDataFromKeyboard", true);
					activity.startActivityForResult(intent, 22);
				}
			}
		} catch (Exception e) {
			activity.showToast("获取键盘输入数据失败");// 获取键盘输入数据失败
		}
	}
	
	/**
	 * 获取卡号
	 * 
	 * @param activity
	 * @param param
	 */
	public static void getCardNo(final BaseActivity activity, String param) {
		// Same shape as getDataFromKeyboard, but it uses request code 19 and the getCardNo extra.
		// A failure is logged and reported as DATA_ERROR with the raw param attached.
		try {
			LogUtil.d("Webview底座 刷卡取号getCardNo() 业务平台传给底座的值	 ", param);
			JSONObject paramJsonObj = DataToUtils.stringToJson(param);
			if(paramJsonObj == null) {
				activity.showToast(param);
			} else {
				AppConfig.isGetDeviceSNFailed = false;
				SystemUtil.setChannelDeviceTypeList(paramJsonObj);// 获取支持该渠道的设备类型列表
				
				if (SystemUtil.hasChannelChooseDevice()) {
					turnGetCardNo(activity);
				} else {// 跳转到设备选择页面
					Intent intent = new Intent(activity, DeviceSelectActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					intent.putExtra("getCardNo", true);
					activity.startActivityForResult(intent, 19);
				}
			}
		} catch (Exception e) {
			TraceLogUtil.logException(e.toString());
			ErrorReportUtils.reportError(activity, "DATA_ERROR", "JS:swipeBankcardNoSC", "0", Thread.currentThread().getStackTrace()[2], param);
			activity.showToast("获取卡号失败");// 获取卡号失败
		}
	}
	
	/**
	 * 跳转到获取键盘输入数据页面
	 * 
	 * @param activity
	 */
	public static void turnGetDataFromKeyboard(BaseActivity activity, JSONObject paramJsonObj) {
		// Missing keys get defaults: min becomes 0 through optInt, max becomes 127 and timeOut
		// becomes 30. When a key is present, it is read with optInt.
		Intent intent = new Intent(activity, ReadCardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("IS_GET_DATA_FROM_KEYBOARD", true);
		intent.putExtra("GET_DATA_FROM_KEYBOARD_IN_STR", paramJsonObj.optString("inStr"));// 获取键盘输入数据的提示信息
		intent.putExtra("GET_DATA_FROM_KEYBOARD_MIN", paramJsonObj.optInt("min"));// 获取键盘输入数据的最小值
		if(paramJsonObj.has("max")) {
			intent.putExtra("GET_DATA_FROM_KEYBOARD_MAX", paramJsonObj.optInt("max"));// 获取键盘输入数据的最大值
		} else {
			intent.putExtra("GET_DATA_FROM_KEYBOARD_MAX", 127);// 获取键盘输入数据的最大值
		}
		if(paramJsonObj.has("timeOut")) {
			intent.putExtra("GET_DATA_FROM_KEYBOARD_TimeOut", paramJsonObj.optInt("timeOut"));// 获取键盘输入数据的超时时间
		} else {
			intent.putExtra("GET_DATA_FROM_KEYBOARD_TimeOut", 30);// 获取键盘输入数据的超时时间
		}
		
		activity.startActivityForResult(intent, 22);
	}
	

	/**
	 * 跳转到刷卡取号页面
	 * 
	 * @param activity
	 */
	public static void turnGetCardNo(BaseActivity activity) {
		// IS_GET_CARD_NO switches ReadCardActivity into card-number mode, and the result comes
		// back on request 19.
		Intent intent = new Intent(activity, ReadCardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("IS_GET_CARD_NO", true);
		activity.startActivityForResult(intent, 19);
	}
	
	/**
	 * 创建订单（如果有TN值则不需要重新创建）（银联支付）
	 */
	private static void createOrderUpmp(BaseActivity activity, final boolean isPlugin) {
		// A URL launch always creates a new order. Otherwise an order is created only when
		// AppConfig.TN is empty, and an existing TN is reused for payment.
		if (isPlugin == true) {// 聚合插件主动调起
			// 创建订单
			createOrder(activity, isPlugin);
		} else if(TextUtils.isEmpty(AppConfig.TN)) {// 刷卡完成后需要重新创建
			// 创建订单
			createOrder(activity, isPlugin);
		} else {// 用户在首页点击的时候
			// 去银联客户端支付
			upmpPay(activity,isPlugin);
		}
	}

	
	/**
	 * 创建订单
	 * 
	 * @param activity
	 * @param isPlugin 是否为插件主动调起
	 */
	private static void createOrder(final BaseActivity activity, final boolean isPlugin) {
		// On "0000" the response's additionData becomes the new AppConfig.TN and payment starts at
		// once. Every failure path finishes the caller only when isPlugin.
		PaymentUtil.getInstance().createOrder(activity, new RequestListener() {
			@Override
			public void onSuccess(String response, String requestUrl, int action) {
				activity.dismissDialog();
				try {
					Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
					if("0000".equals(message.get("respCode"))) {
						// 成功
						AppConfig.TN = (String) message.get("additionData");;// 银联支付订单号
						// 去银联客户端支付
						upmpPay(activity,isPlugin);
					} else {
						toastResult(activity, message);
						if(isPlugin) {// 聚合插件主动调起
							activity.finish();
						}
					}
				} catch (Exception e) {
					activity.showToast(ResourceUtil.getStringById(activity, "R.string.upmp_pay_createorder_fail"));
					if(isPlugin) {// 聚合插件主动调起
						activity.finish();
					}
				}
			}

			@Override
			public void onRequest() {
				activity.showDialog(ResourceUtil.getStringById(activity, "R.string.upmp_pay_createorder_ing"), false);
			}

			@Override
			public void onError(String error, String requestUrl, int action) {
				activity.dismissDialog();
				activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.network_error"));
				if(isPlugin) {// 聚合插件主动调起
					activity.finish();
				}
			}
		},true);
	}
	
	/**
	 * 去银联客户端支付
	 * 
	 * @param activity
	 * @param isPlugin 是否为插件主动调起
	 */
	private static void upmpPay(BaseActivity activity,boolean isPlugin) {
		// Starts the payment control through UPPayAssistEx.startPayByJAR with PayActivity,
		// AppConfig.TN and PayCommonInfo.upmpMode. An empty TN gives a toast and, for a URL
		// launch, finishes the caller.
		if (TextUtils.isEmpty(AppConfig.TN)==false) {
			// 以TN调起银联支付控件
			UPPayAssistEx.startPayByJAR(activity, PayActivity.class,null, null, AppConfig.TN, PayCommonInfo.upmpMode);
		} else {
			activity.showToast("缺少参数TN");
			if(isPlugin) {// 聚合插件主动调起
				activity.finish();
			}
		}
	}
	
	/**
	 * 生活服务
	 * 
	 * @param activity
	 * @param param
	 * @param isPlugin
	 */
	public static void lifeServicePay(final BaseActivity activity, String param, final boolean isPlugin) {
		// Unlike payByOrderId, only the operation, channel, order number and transaction code are
		// set here. Amount and fee fields keep whatever values they had before.
		try {
			LogUtil.d("示例钱包生活服务 订单支付 lifeServicePay() 传给底座的值	 ", param);
			JSONObject paramJsonObj = DataToUtils.stringToJson(param);
			if(paramJsonObj == null) {
				activity.showToast(param);
				if(isPlugin) {// 通过Url调起
					activity.finish();
				}
			} else {
				String channelType = paramJsonObj.optString("channelType");
				PayCommonInfo.setOperaType(1);// 去快捷支付
				PayCommonInfo.setPayORDiscard("0");// 支付
				PayCommonInfo.setChannelType(channelType);// 渠道类型
				PayCommonInfo.setOrderNo(paramJsonObj.optString("orderNo"));// 订单号
				PayCommonInfo.setTransCode(paramJsonObj.optString("transCode"));// 交易编码
				lifeServicePayCreateOrder(activity, isPlugin);
			}
		} catch (Exception e) {
			activity.showToast("支付信息解析失败");
			if(isPlugin) {// 通过Url调起
				activity.finish();
			}
		}
	}
	
	/**
	 * 生活服务创建订单
	 * 
	 * @param activity
	 * @param isPlugin
	 */
	private static void lifeServicePayCreateOrder(final BaseActivity activity, final boolean isPlugin) {
		// Same handling as createOrder: a successful response stores additionData as AppConfig.TN
		// and goes straight to upmpPay.
		PaymentUtil.getInstance().lifeServicePayCreateOrder(activity, new RequestListener() {
			@Override
			public void onSuccess(String response, String requestUrl, int action) {
				activity.dismissDialog();
				try {
					Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
					if ("0000".equals(message.get("respCode"))) {// 成功
						// 成功
						AppConfig.TN = (String) message.get("additionData");;// 银联支付订单号
						// 去银联客户端支付
						upmpPay(activity,isPlugin);
					} else {
						toastResult(activity, message);
						if(isPlugin) {// 聚合插件主动调起
							activity.finish();
						}
					}
				} catch (Exception e) {
					activity.showToast(ResourceUtil.getStringById(activity, "R.string.upmp_pay_createorder_fail"));
					if(isPlugin) {// 聚合插件主动调起
						activity.finish();
					}
				}
			}
			
			@Override
			public void onRequest() {
				activity.showDialog(false);
			}
			
			@Override
			public void onError(String error, String requestUrl, int action) {
				activity.dismissDialog();
				activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.network_error"));
				if (isPlugin) {// 聚合插件主动调起
					activity.finish();
				}
			}
		}, true);
	}
	
	
	/**
	 * 脱机联机
	 * 
	 * @param activity
	 * @param requestListener
	 */
	public static void onLineConsumeRequest(final BaseActivity activity, RequestListener requestListener) {
		// The vector type is forced to "01" before the request, which is sent with mode 0. On a
		// message error the caller finishes with AppConfig.RESULT_CODE as its result.
		PayCommonInfo.setVectorType("01");// IC卡
		PaymentUtil.getInstance().onLineConsumeRequestCommit(activity, 0, requestListener, new MessageErrorListener(){
			@Override
			public void onFailure(String errorMsg) {
				activity.dismissDialog();
				activity.showToast(errorMsg);
				activity.setResult(AppConfig.RESULT_CODE);
				activity.finish();
			}
		});
	}
	
	/**
	 * 脱机联机
	 * 
	 * @param activity
	 * @param requestListener
	 */
	public static void onLineConsumeCommit(final BaseActivity activity, RequestListener requestListener) {
		// Sends mode 1 without changing the vector type and, unlike onLineConsumeRequest, does not
		// dismiss the progress dialog before finishing.
		PaymentUtil.getInstance().onLineConsumeRequestCommit(activity, 1, requestListener, new MessageErrorListener(){
			@Override
			public void onFailure(String errorMsg) {
				activity.showToast(errorMsg);
				activity.setResult(AppConfig.RESULT_CODE);
				activity.finish();
			}
		});
	}


    /**
     * 将银行卡号保留前后四位
     * @param no
     * @return
     */
    public static String getBankNoWithStar(String no) {
    	// null is returned as null, and numbers shorter than 8 characters come back unchanged.
    	// Otherwise the first 4 and last 4 characters are kept around a fixed " **** **** ".
    	// Example: "1234567812345678" gives "1234 **** **** 5678"; an 8-character "12345678" gives
    	// "1234 **** **** 5678" as well.
    	String str = no;
		if (str == null) {
			str = null;
		} else {
			final int len = str.length();
			if (len >= 8) {
				StringBuffer temp = new StringBuffer();
				char[] source = str.toCharArray();
				for (int i = 0; i < 4; i++) {
					temp.append(source[i]);
				}
				String head = temp.toString();
	
				temp = new StringBuffer();
				for (int j = len - 4; j < len; j++) {
					temp.append(source[j]);
				}
				String tail = temp.toString();
	
				StringBuffer temp1 = new StringBuffer();
				temp1.append("**** ****");
				String center = temp1.toString();
	
				temp = new StringBuffer();
				temp.append(head);
				temp.append(" ");
				temp.append(center);
				temp.append(" ");
				temp.append(tail);
	
				str = temp.toString();
			}
		}
		return str;
    }
    
    /**
     * 将手机号四位用****显示
     * @param no
     * @return
     */
    public static String getPhoneNumberWithStar(String no) {
    	// null is returned as null, and inputs shorter than 7 characters come back unchanged.
    	// Otherwise the first 3 and last 4 characters are kept around " **** ". Example:
    	// "12345678901" gives "123 **** 8901", and "1234567" gives "123 **** 4567".
    	String str = no;
		if (str == null) {
			str = null;
		} else {
			final int len = str.length();
			if (len >= 7) {
				StringBuffer temp = new StringBuffer();
				char[] source = str.toCharArray();
				for (int i = 0; i < 3; i++) {
					temp.append(source[i]);
				}
				String head = temp.toString();
	
				temp = new StringBuffer();
				for (int j = len - 4; j < len; j++) {
					temp.append(source[j]);
				}
				String tail = temp.toString();
	
				StringBuffer temp1 = new StringBuffer();
				temp1.append("****");
				String center = temp1.toString();
	
				temp = new StringBuffer();
				temp.append(head);
				temp.append(" ");
				temp.append(center);
				temp.append(" ");
				temp.append(tail);
	
				str = temp.toString();
			}
		}
		return str;
    }
    
    
    /**
     * 得到证件类型
     * 
     * @param param
     * @return
     */
    public static String getCertifyType(String param) {
    	// Maps two-digit certificate codes to display names. Any unlisted code, or null, gives "".
    	String certify = "";
    	if("01".equals(param)) {
    		certify = "身份证";
    	} else if("02".equals(param)) {
    		certify = "军官证";
    	} else if("03".equals(param)) {
    		certify = "护照";
    	} else if("04".equals(param)) {
    		certify = "回乡证";
    	} else if("05".equals(param)) {
    		certify = "台胞证";
    	} else if("06".equals(param)) {
    		certify = "警官证";
    	} else if("07".equals(param)) {
    		certify = "士兵证";
    	} else if("99".equals(param)) {
    		certify = "其它证件";
    	}
    	
    	return certify;
    }
    
    /** 
     * 功能：检测当前网络是否可用 
     * @param cotext 
     * @return 
     */
    public static boolean isNetworkAvaliable(Context cotext) {  
    	// Checks isAvailable rather than the isConnected test used in hasNetwork.
    	// getActiveNetworkInfo is called twice, once for the null check and once for the test.
    	ConnectivityManager connectivityManager = (ConnectivityManager)cotext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager
    			.getActiveNetworkInfo().isAvailable());
    }
    
    /**
     * 支付失败
     */
	public static void payFail(BaseActivity activity,int typeFlag,String failReason, String respCode) {
		// operaType 0 shows the failure screen and finishes the caller. operaType 1 starts it for
		// request 11. Any other operaType shows nothing.
		Intent intent = new Intent(activity, PayFailActivity.class);
		intent.putExtra("typeflag", typeFlag);// 操作类型
		intent.putExtra("failreason", failReason);// 失败原因
		if(PayCommonInfo.operaType == 0) { // 刷卡
			activity.startActivity(intent);
			activity.finish();
		} else if (1 == PayCommonInfo.operaType){ // 去刷卡支付
			// For respCode "0168" the code is recorded in AppConfig, and the original amount and a
			// zero fee are restored so a new card choice starts from the order's base amount.
			if("0168".equals(respCode)) {// 设置用户选择的卡类型不符合要求
				AppConfig.cardTypeErrorResponse = "0168";
				PayCommonInfo.setTransMoney(AppConfig.mTransMoney);
				PayCommonInfo.setOtherMoney("0");
			}
			
			activity.startActivityForResult(intent, 11);
		}
	}
	
	/**
	 * Shared counter of receipt lookups for the current successful payment, reset to 1 by
	 * paySuccess. With the cap of 6, lookups run at counts 1 through 5, so there are at most five
	 * requests.
	 */
	private static int mSearchRecordTimes = 1;
	private static int mSearchRecordAllTimes = 6;
	
	/**
     * 支付成功
     * @param orderNo 订单号
     * @param typeFlag  类型标识
     * @param isFinish 是否需要结束activity
     */
    public static void paySuccess(final BaseActivity activity,final String orderNo, final int typeFlag, final boolean isFinish) {
    	// The counter is reset before the first lookup so that each payment gets its own full set
    	// of retries.
    	mSearchRecordTimes = 1;
    	// 获取小票
    	paySuccessResult(activity, orderNo, typeFlag, isFinish);
    }
	
	/**
     * 支付成功
     * 
     * @param activity
     * @param orderNo
     * @param typeFlag
     * @param isFinish
     */
    private static void paySuccessResult(final BaseActivity activity,final String orderNo, final int typeFlag, final boolean isFinish) {
    	LogUtil.d("paySuccessResult查询小票信息次数  ： ", "mSearchRecordTimes = " + mSearchRecordTimes);
    	// The order number is stored in PayCommonInfo before each lookup.
    	PayCommonInfo.setOrderNo(orderNo);// 订单号
    	RequestListener requestListener = new RequestListener() {
			
			@Override
			public void onSuccess(String response, String requestUrl, int action) {
				activity.dismissDialog();
				// The counter is raised before parsing so that the exception path below counts the
				// attempt too. Example: the first reply makes it 2, and 2 < 6 allows a retry.
				mSearchRecordTimes++;
				try {
					Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
					String respCode = (String) message.get("respCode");
					// On "0000" the additionData receipt string goes to PaySuccessActivity on
					// request 11. No further retries happen, and isFinish is not used on this
					// path.
					if ("0000".equals(respCode)) {// 成功
						String additionData = (String) message.get("additionData");
						
						Intent intent = new Intent(activity, PaySuccessActivity.class);
						intent.putExtra("typeflag", typeFlag);// 操作类型
						intent.putExtra("additionData", additionData);// 小票信息
						activity.startActivityForResult(intent, 11);
					} else {
						// After the fifth failed lookup the count reaches 6 and retries stop.
						// typeFlag 3 gets the revocation wording and every other flag gets the
						// trade wording, and the caller finishes with RESULTOK_CODE only when
						// isFinish.
						if(mSearchRecordTimes < mSearchRecordAllTimes) {
							paySuccessResult(activity, orderNo, typeFlag, isFinish);
						} else {
							if(3 == typeFlag) {
								activity.showToast("撤销成功，查询撤销记录失败，原因如下 : "+toastResult(message));
							} else {
								activity.showToast("交易成功，查询交易记录失败，原因如下 : "+toastResult(message));
							}
							if(isFinish) {
								AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
								activity.setResult(AppConfig.RESULTOK_CODE);
								activity.finish();
							}
						}
					}
				} catch (Exception e) {
					if(mSearchRecordTimes < mSearchRecordAllTimes) {
						paySuccessResult(activity, orderNo, typeFlag, isFinish);
					} else {
						if(3 == typeFlag) {
							activity.showToast("撤销成功，查询撤销记录失败，原因如下 : "+ResourceUtil.getAppStringById(activity, "R.string.network_error"));
						} else {
							activity.showToast("交易成功，查询交易记录失败，原因如下 : "+ResourceUtil.getAppStringById(activity, "R.string.network_error"));
						}
						if(isFinish) {
							AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
							activity.setResult(AppConfig.RESULTOK_CODE);
							activity.finish();
						}
					}
				}
			}
			
			@Override
			public void onRequest() {
				activity.showDialog(ResourceUtil.getAppStringById(activity, "R.string.pay_record_searching"));
			}
			
			@Override
			public void onError(String error, String requestUrl, int action) {
				activity.dismissDialog();
				// A network error counts as an attempt and follows the same retry cap as a failed
				// response code.
				mSearchRecordTimes++;
				if(mSearchRecordTimes < mSearchRecordAllTimes) {
					paySuccessResult(activity, orderNo, typeFlag, isFinish);
				} else {
					if(3 == typeFlag) {
						activity.showToast("撤销成功，查询撤销记录失败，原因如下 : "+ResourceUtil.getAppStringById(activity, "R.string.network_error"));
					} else {
						activity.showToast("交易成功，查询交易记录失败，原因如下 : "+ResourceUtil.getAppStringById(activity, "R.string.network_error"));
					}
					if(isFinish) {
						AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
						activity.setResult(AppConfig.RESULTOK_CODE);
						activity.finish();
					}
				}
			}
		};
    	
    	// The lookup is wrapped so that the first attempt runs at once on the calling thread while
    	// retries can be scheduled later.
    	Runnable lookup = new Runnable() {
			@Override
			public void run() {
				// 获取小票
				PaymentUtil.getInstance().printTicket(activity, requestListener, orderNo);
			}
		};
    	// Retry n is posted to the main looper after n*1000 ms, so the second attempt waits 2000
    	// ms and the fifth waits 5000 ms.
    	if(mSearchRecordTimes > 1) {
    		// a retry waits without holding the UI thread
    		new Handler(Looper.getMainLooper()).postDelayed(lookup, mSearchRecordTimes*1000);
    	} else {
    		lookup.run();
    	}
    }
	
	/**
	 * On "0000" the balance from transMoney goes to QueryBalanceSuccessActivity and the caller
	 * finishes. Other codes go to payFail with typeFlag 0 and the "code：text" reason. A parse
	 * exception gets the network-error toast.
	 */
	public static void queryBalanceSuccess(BaseActivity activity,String response) {
		try {
			Map<String, Object> message = MessageRequestUtil.getIntance(activity).parseResponse(response);
			String respCode = (String) message.get("respCode");
			if ("0000".equals(respCode)) {// 成功
				String transMoney = (String) message.get("transMoney");
				
				Intent intent = new Intent(activity, QueryBalanceSuccessActivity.class);
				intent.putExtra("transMoney", transMoney);// 交易金额
				activity.startActivity(intent);
				activity.finish();
			} else {
				payFail(activity, 0, toastResult(message),(String) message.get("respCode"));
			}
		} catch (Exception e) {
			activity.showToast(ResourceUtil.getAppStringById(activity, "R.string.network_error"));
		}
	}
}
