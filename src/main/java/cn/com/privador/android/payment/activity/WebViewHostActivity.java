/*
 * Hosts a WebView that loads a business page and registers this activity as its JavaScript object
 * "QDPayWebBase", so the page can ask for native actions such as merchant switching, payment,
 * printing, keyboards, scanning, card reads and photo upload. Most bridge methods drop repeat
 * calls by comparing the current time with their own last-call timestamp. They then copy request
 * fields into the static PayCommonInfo store and either call a helper or start an activity for a
 * result. onActivityResult switches on the request code and answers the page by loading
 * "javascript:" calls such as onPayResult or codeScannerCS.
 */
package cn.com.privador.android.payment.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.privador.android.payment.Configs;
import cn.com.privador.android.payment.PaymentWebViewInterface;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.DataToUtils;
import cn.com.privador.android.payment.common.FileUtils;
import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.dialog.TextDialog;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.update.SoftwareUtils;
import cn.com.privador.android.payment.common.util.AccountUtil;
import cn.com.privador.android.payment.common.util.CompressUtil;
import cn.com.privador.android.payment.common.util.ElectronicCashUtil;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil;
import cn.com.privador.android.payment.common.util.PrintLine;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.android.http.RequestManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript interface calls arrive on a WebView background thread rather than the UI thread. That
 * is why openUrl, nativeBack and the loading-dialog methods hand their work to the UI thread
 * before touching views.
 */
@SuppressLint("NewApi")
public class WebViewHostActivity extends BaseActivity implements PaymentWebViewInterface {

	/**
	 * Set to the most recently created host in onCreate and handed out by getInstance, so other
	 * code can reach the live WebView.
	 */
	private static WebViewHostActivity instance = null;
	public WebView webView = null;
	private LinearLayout failedView = null;
	private TextView reloadText = null;
	/**
	 * Page that openEntry POSTs to. onResume compares it with latestEntryUrl and reloads by GET
	 * when the two differ.
	 */
	protected String entryUrl = "";
	/**
	 * Form-encoded body sent with the entry page. It is kept in the saved-instance bundle so a
	 * recreated activity posts the same fields.
	 */
	private String postData = "";
	/**
	 * Copy of entryUrl at the time of the last entry load. Every path that calls openEntry sets it
	 * equal to entryUrl first, so onResume does not load the page a second time.
	 */
	protected String latestEntryUrl = "";
	/**
	 * Last URL reported by onPageStarted. The reload text on the failed view retries it, and it is
	 * saved across recreation.
	 */
	private String latestLoadUrl = "";

	/**
	 * Print request JSON kept from openPrint until device selection or bluetooth connection
	 * (request 17) returns, so requestPrintInfo can reuse it.
	 */
	private String printData = "";
	/**
	 * Parameters of the last card-number or keyboard request. A result code of 1 on request 19 or
	 * 22 retries with this same data.
	 */
	private String deviceData = "";

	/**
	 * Throttle windows in milliseconds. Page-opening actions use 1000, and money actions (balance,
	 * pay, discard, no-order pay) use 5000. For example, a second payByOrderId 3000 ms after the
	 * first is dropped because 3000 < 5000. uploadTransaction uses 2 * 1000 = 2000.
	 */
	private long clickInterval = 1000;
	private long clickPayInterval = 5000;
	/**
	 * One last-accepted timestamp per action, starting at 0 so the first call always passes.
	 * changeMerchant and changeMer share one, as do openAmountKeyboard and moneyKeyboard, so
	 * calling either of a pair blocks the other for the window.
	 */
	private long lastChangeMerchantClicked = 0;
	private long lastQueryBalanceClicked = 0;
	private long lastPayByOrderIdClicked = 0;
	private long lastOpenBankcardPageClicked = 0;
	private long lastOpenSettingPageClicked = 0;
	private long lastOpenAppPageClicked = 0;
	private long lastOpenAboutPageClicked = 0;
	private long lastRecordDiscardClicked = 0;
	private long lastOpenSignClicked = 0;
	private long lastOpenPrintClicked = 0;
	private long lastOpenAmountKeyboardClicked = 0;
	private long lastCodeScannerSCClicked = 0;
	private long lastSwipeBankcardNoSCClicked = 0;
	private long lastGetNFCCardNo = 0;
	private long noOrderIdPayClicked = 0;
	private long uploadTransactionClicked = 0;

	/**
	 * File-chooser callback waiting for an image. It is answered once, by request 20, by request
	 * 21 or by the dialog's cancel listener, and then nulled so the page is not answered twice.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private PaymentWebViewInterface webInterfaceObject;
	/**
	 * Reset to true in every onResume. The sign result sets it to false when it has already sent
	 * onPayResult(0) for the back code, so onNewIntent does not send the same failure again.
	 */
	private boolean mHasperformBack = true;

	/**
	 * initView must run first because initData and openEntry need the WebView. latestEntryUrl is
	 * copied after initData fills entryUrl, so the following onResume sees equal values and leaves
	 * the POSTed entry load alone.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		initView();
		initData(savedInstanceState);
		latestEntryUrl = entryUrl;
		openEntry();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The global result code doubles as a signal from other screens. When it holds the back
		// code it is consumed (reset to 0) and the page is told the payment failed. Any other new
		// intent re-reads PayCommonInfo, because the bundle is null, and re-posts the entry page.
		if (AppConfig.RESULT_CODE == AppConfig.PERFROMBACK_CODE) {
			AppConfig.RESULT_CODE = 0;
			if (mHasperformBack) {
				LogUtil.d("onNewIntent", "javascript:onPayResult(0)");
				webView.loadUrl("javascript:onPayResult(0)");
			}
		} else {
			initData(null);
			latestEntryUrl = entryUrl;
			openEntry();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtil.i("json", "requestCode = " + requestCode);
		LogUtil.i("json", "resultCode = " + resultCode);

		// Request 14 returns a chosen bluetooth device. The device is stored and the pending
		// payment continues through gotoPay; without data nothing is reported.
		if (requestCode == 14) {
			if (data != null) {
				PayCommonInfo.setBluetoothMac(data.getStringExtra("BLUETOOTH_MAC"));
				PayCommonInfo.setBluetoothName(data.getStringExtra("BLUETOOTH_NAME"));
				gotoPay();
			}
		} else if (requestCode == 16 && data != null) {
			// Request 16 is the code scanner and is only handled when result data came back.
			codeScannerResult(requestCode, data);
		} else if (requestCode == 15) {
			// Request 15 is the amount keyboard. PARAMS_INFO is placed unquoted in the call, so it
			// must itself be a JavaScript literal; a JSON text such as {"amount":"1.00"} reaches
			// onAmountResult as an object.
			if (data != null) {
				String paramsInfo = data.getStringExtra("PARAMS_INFO");
				LogUtil.i("json", "paramsInfo = " + paramsInfo);
				LogUtil.d("WebViewHostActivity onActivityResult", "javascript:onAmountResult(" + paramsInfo + ")");
				webView.loadUrl("javascript:onAmountResult(" + data.getStringExtra("PARAMS_INFO") + ")");
			}
		} else if (requestCode == 17 && resultCode == 3) {
			if (data != null) {
				PayCommonInfo.setBluetoothMac(data.getStringExtra("BLUETOOTH_MAC"));
				PayCommonInfo.setBluetoothName(data.getStringExtra("BLUETOOTH_NAME"));
				requestPrintInfo(printData);
			}
		} else if (requestCode == 17 && resultCode == 1) {
			requestPrintInfo(printData);
		} else if (requestCode == 11) {
			// Request 11 is the signature screen. Success is accepted from either the result code
			// or the global code, and the global code is reset to 0 so a stale success cannot leak
			// into a later check.
			if (resultCode == AppConfig.RESULTOK_CODE || AppConfig.RESULT_CODE == AppConfig.RESULTOK_CODE) {
				AppConfig.RESULT_CODE = 0;
				LogUtil.d("WebViewHostActivity onActivityResult", "javascript:onPayResult(1)");
				webView.loadUrl("javascript:onPayResult(1)");
			} else if (AppConfig.RESULT_CODE == AppConfig.PERFROMBACK_CODE) {
				mHasperformBack = false;
				LogUtil.d("onActivityResult", "javascript:onPayResult(0)");
				webView.loadUrl("javascript:onPayResult(0)");
			} else {
				AppConfig.RESULT_CODE = 0;
				LogUtil.d("WebViewHostActivity onActivityResult", "javascript:onPayResult(0)");
				webView.loadUrl("javascript:onPayResult(0)");
			}
		} else if (requestCode == 19) {
			// Request 19 reads a card number. Result 1 retries with the same deviceData, and
			// result 19 carries a state and result. State "9000" passes the result text to
			// swipeBankcardNoCS; any other state sends 0 and shows a toast, except for "8E11".
			if (resultCode == 1) {
				SystemUtil.getCardNo(mInstance, deviceData);
			} else if (resultCode == 19) {
				String result = data.getStringExtra("result");
				String state = data.getStringExtra("state");
				LogUtil.e("webView", "取卡号结果: " + state);
				if (state.equals("9000")) {
					LogUtil.d("WebViewHostActivity onActivityResult", "javascript:swipeBankcardNoCS()");
					openUrl("javascript:swipeBankcardNoCS(" + jsString(result) + ")");
				} else {
					if (!state.equals("8E11")) {
						showToast(result + "(" + state + ")");
					}
					LogUtil.d("WebViewHostActivity onActivityResult", "javascript:swipeBankcardNoCS(0)");
					openUrl("javascript:swipeBankcardNoCS(0)");
				}
			}
		} else if (requestCode == 22) {
			// Request 22 mirrors request 19 for keyboard input, but a failure answers
			// getDataFromKeyboard with the string 'cancel' instead of 0.
			if (resultCode == 1) {
				SystemUtil.getDataFromKeyboard(mInstance, deviceData);
			} else if (resultCode == 22) {
				String state = data.getStringExtra("state");
				String result = data.getStringExtra("result");
				LogUtil.e("webView", "键盘输入结果: " + state);
				if (state.equals("9000")) {
					LogUtil.d("WebViewHostActivity onActivityResult", "javascript:getDataFromKeyboard()");
					webView.loadUrl("javascript:getDataFromKeyboard(" + jsString(result) + ")");
				} else {
					if (!state.equals("8E11")) {
						showToast(result + "(" + state + ")");
					}
					LogUtil.d("WebViewHostActivity onActivityResult", "javascript:getDataFromKeyboard(0)");
					webView.loadUrl("javascript:getDataFromKeyboard('cancel')");
				}
			}
		} else {
			if (requestCode == 10 && resultCode == RESULT_OK) {
				String str = data.getExtras().getString("pay_result");
				if (str.equalsIgnoreCase("success")) {
					AppConfig.TN = "";
					LogUtil.d("WebViewHostActivity onActivityResult", "javascript:onPayResult(1)");
				}
			}
			// Request 10 with RESULT_OK reports the "pay_result" extra. "success", in any letter
			// case, clears AppConfig.TN and sends onPayResult(1); any other value sends 0. Other
			// result codes send nothing.
			if (requestCode == 10 && resultCode == RESULT_OK) {
				String str = data.getExtras().getString("pay_result");
				if (str.equalsIgnoreCase("success")) {
					AppConfig.TN = "";
					LogUtil.d("WebViewHostActivity onActivityResult", "javascript:onPayResult(1)");
					webView.loadUrl("javascript:onPayResult(1)");
				} else {
					LogUtil.d("WebViewHostActivity onActivityResult", "javascript:onPayResult(0)");
					webView.loadUrl("javascript:onPayResult(0)");
				}
			}
			if (requestCode == 20) {
				// Request 20 is a gallery pick. With no chooser waiting there is nobody to answer,
				// so the method returns.
				if (mUploadMessage == null) {
					return;
				}

				Uri mImageUri = null;
				// A cancelled pick leaves the Uri null, and the page then receives null as the
				// chooser's answer.
				if (data != null && resultCode == RESULT_OK) {
					mImageUri = data.getData();
				}

				if (mImageUri != null) {
					// The file path from the MediaStore DATA column is passed to
					// CompressUtil.compressImage. Any failure shows a toast and nulls the Uri, so
					// the page still gets an answer and its chooser is released.
					try {
						String[] proj = { MediaStore.Images.Media.DATA };

						Cursor cursor = managedQuery(mImageUri, proj, // Which
																											// columns
																											// to
																											// return
								null, // WHERE clause; which rows to return (all
												// rows)
								null, // WHERE clause selection arguments (none)
								null); // Order-by clause

						int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();

						if (column_index >= 0) {
							String path = cursor.getString(column_index);
							CompressUtil.compressImage(path);
						}
					} catch (Exception e) {
						e.printStackTrace();
						showToast("图片格式不符");
						mImageUri = null;
					}

				}
				mUploadMessage.onReceiveValue(mImageUri);
				mUploadMessage = null;
			}
			// Request 21 is the camera. The photo was written to AppConfig.photographPath, which
			// choosePictureType fixed before launch; the Uri is sent only on RESULT_OK.
			if (requestCode == 21) {
				if (mUploadMessage == null) {
					return;
				}

				// 保存原图
				Uri mImageUri = resultCode != RESULT_OK ? null : Uri.fromFile(new File(AppConfig.photographPath));

				// 图片初始压缩
				CompressUtil.compressImage(AppConfig.photographPath);
				mUploadMessage.onReceiveValue(mImageUri);
				mUploadMessage = null;
			}
			// Request 99 with result 100 is the NFC card-number screen. Concatenating with ""
			// turns a missing extra into the text "null" before it is quoted for backResult.
			if (requestCode == 99 && resultCode == 100) {
				String cardno = "" + data.getCharSequenceExtra("cardno");
				openUrl("javascript:backResult(" + jsString(cardno) + ")");
			}
		}
	}

	/**
	 * Builds codeScannerCS("...") from the scanner's "result" extra through jsString and loads it
	 * directly, since onActivityResult already runs on the UI thread.
	 */
	private void codeScannerResult(int requestCode, Intent data) {

		if (requestCode == 16 && data != null) {
			String result = data.getStringExtra("result");
			StringBuffer url = new StringBuffer();
			url.append("javascript:codeScannerCS(");
			url.append(jsString(result));
			url.append(")");
			LogUtil.d("WebViewHostActivity onActivityResult codescanner", url.toString());
			webView.loadUrl(url.toString());
		}
	}

	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	/**
	 * Saves the chosen device's fields, then refreshes device info and starts the order payment,
	 * in that order.
	 */
	private void gotoPay() {
		DeviceUtils.saveDeviceInfo(mContext, PayCommonInfo.deviceType, PayCommonInfo.deviceName, PayCommonInfo.connectMode, PayCommonInfo.bluetoothMac, PayCommonInfo.bluetoothName, PayCommonInfo.isSoftKeyboard);
		SystemUtil.getDeviceInfo(mContext);
		SystemUtil.payOrder(mInstance);
	}

	public static WebViewHostActivity getInstance() {
		return instance;
	}

	/**
	 * Layout and view ids are looked up by name through ResourceUtil. setupWebview runs last
	 * because it configures the WebView found here.
	 */
	protected void initView() {
		setContentView(ResourceUtil.getLayoutId("R.layout.activity_webhost"));
		webView = (WebView) findViewById(ResourceUtil.getId("R.id.webView"));

		failedView = (LinearLayout) findViewById(ResourceUtil.getId("R.id.failed_view"));
		reloadText = (TextView) findViewById(ResourceUtil.getId("R.id.reload_text"));
		reloadText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadErrorPage();
			}
		});

		setupWebview();
	}

	/**
	 * With a saved bundle, the three values come back unchanged. Otherwise the entry URL comes
	 * from PayCommonInfo and the body is built as userId=...&sp=...&ver=<getCallAddress()>. The
	 * IS_EHUO2_PAD variant appends USER_TYPE from the launch intent, which reads "null" if that
	 * extra is absent.
	 */
	protected void initData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			latestLoadUrl = savedInstanceState.getString("LATEST_URL");
			entryUrl = savedInstanceState.getString("ENTRY_URL");
			postData = savedInstanceState.getString("POST_DATA");
		} else {
			entryUrl = PayCommonInfo.entryUrl;
		
			if(AppConfig.IS_EHUO2_PAD){
				postData = "userId=" + PayCommonInfo.userId + "&sp=" + AppConfig.APP_SP +"&ver=" + getCallAddress()
				+ "&USER_TYPE="+ getIntent().getStringExtra("USER_TYPE");
			}else{
				postData = "userId=" + PayCommonInfo.userId + "&sp=" + AppConfig.APP_SP +"&ver=" + getCallAddress();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putString("LATEST_URL", latestLoadUrl);
			outState.putString("ENTRY_URL", entryUrl);
			outState.putString("POST_DATA", postData);
		}
	}

	/**
	 * Posted to the WebView's queue so the load happens on the UI thread after current work. The
	 * body is sent as UTF-8 bytes, and an encoding failure is only printed.
	 */
	protected void openEntry() {

		webView.post(new Runnable() {
			@Override
			public void run() {
				try {
					webView.postUrl(entryUrl, postData.getBytes("UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 构建通讯地址
	 * 
	 * @return
	 */
	private String getCallAddress() {
		String contentDomain = ResourceUtil.getStringById(mContext, "R.string.provider_authorities");
		StringBuilder sb = new StringBuilder();
		sb.append("content://").append(contentDomain).append("/src");
		if (SystemUtil.isWebViewNew()) {
			// the local server's root is the bundles' folder "src"
			sb = new StringBuilder();
			sb.append("http://localhost:").append(Configs.getPort());
		}
		sb.append("/qdpay_base/");
		return sb.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mHasperformBack = true;

		// Reloads only when entryUrl was changed without syncing latestEntryUrl, and then only by
		// GET, without the POST body. Both values must be non-empty.
		if (!TextUtils.isEmpty(entryUrl) && !TextUtils.isEmpty(latestEntryUrl) && !latestEntryUrl.equals(entryUrl)) {
			latestEntryUrl = entryUrl;
			LogUtil.d("Main entry:", latestEntryUrl);
			webView.loadUrl(entryUrl);
		}
	}

	/**
	 * Zoom is allowed but the built-in zoom controls are hidden. The cache is bypassed so every
	 * page comes from the network, and this activity is the JavaScript object named QDPayWebBase.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebview() {
		webInterfaceObject = this;

		// 滚动条样式
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus();

		WebSettings webSet = webView.getSettings();

		webSet.setSupportZoom(true); // 是否支持缩放，默认为true。
		webSet.setBuiltInZoomControls(false); // 设置是否应该使用其内置的缩放机制。
		webSet.setJavaScriptEnabled(true); // js
		webSet.setJavaScriptCanOpenWindowsAutomatically(true);

		// 设置webview不使用本地缓存,从网络读取
		webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);

		try {
			// 设置和Js交互
			webView.addJavascriptInterface(webInterfaceObject, "QDPayWebBase");
		} catch (Exception e) {
			e.printStackTrace();
		}

		webView.getSettings().supportMultipleWindows();

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new WapWebViewClient());
		// The three openFileChooser overloads carry no @Override because older WebView versions
		// find them by name. All routes lead to choosePictureType.
		webView.setWebChromeClient(new WebChromeClient() {
			// For Android 4.1+

			public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
				LogUtil.e("webViewHost", "version > 4.1.1");
				choosePictureType(uploadMsg);
			}

			// For 3.0+ Devices
			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				LogUtil.e("webViewHost", "version 3.0 +");
				choosePictureType(uploadMsg);

			}

			// For Android < 3.0
			public void openFileChooser(ValueCallback uploadMsg) {
				LogUtil.e("webViewHost", "version < 3.0");
				choosePictureType(uploadMsg);
			}

			// For Android 5.0+, which calls only this one
			@Override
			public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Adapts the single-Uri answer to the array form that onShowFileChooser expects,
				// keeping null as null so a cancel still reaches the page. Returning true tells
				// the WebView this activity owns the callback.
				choosePictureType(new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				});
				return true;
			}
		});
	}

	/**
	 * The callback is stored before the dialog appears, and the cancel listener answers null.
	 * setContentView comes after show because an AlertDialog installs its own layout when first
	 * shown, which would replace a view set earlier.
	 */
	private void choosePictureType(ValueCallback uploadMsg) {
		setUploadMessage(uploadMsg);
		View view = getLayoutInflater().inflate(ResourceUtil.getLayoutId("R.layout.dialog_upload_pic"), null);

		final AlertDialog picChoiceDialog = new AlertDialog.Builder(mInstance).create();
		picChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}
		});
		picChoiceDialog.show();
		picChoiceDialog.setCancelable(true);
		picChoiceDialog.setCanceledOnTouchOutside(true);
		picChoiceDialog.setContentView(view);

		// 拍照
		picChoiceDialog.findViewById(ResourceUtil.getId("take_photo_layout")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The photo file is named by the current millisecond in the cache directory. Its
				// path goes into AppConfig.photographPath before launch so request 21 can find it.
				// dismiss does not fire the cancel listener, so the callback stays pending for the
				// result.
				File file = new File(FileUtils.getCacheDirectory(), System.currentTimeMillis() + ".jpg");
				try {

					Intent intent = new Intent();
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

					AppConfig.photographPath = file.getPath();

					WebViewHostActivity.this.startActivityForResult(Intent.createChooser(intent, null), 21);
				} catch (Exception e) {
					e.printStackTrace();
				}
				picChoiceDialog.dismiss();
			}
		});

		// 选择照片
		picChoiceDialog.findViewById(ResourceUtil.getId("local_album_layout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选择图片
				try {
					// Opens any app offering openable images. The pick returns as request 20.
					Intent intent = new Intent();
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					WebViewHostActivity.this.startActivityForResult(Intent.createChooser(intent, null), 20);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				picChoiceDialog.dismiss();
			}
		});
	}

	@Override
	public void onDestroy() {
		// The WebView is detached from its parent and stripped of child views before destroy, then
		// the activity's own teardown runs.
		if (webView != null) {
			ViewGroup parent = (ViewGroup) webView.getParent();
			if (parent != null)
				parent.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Replaces the pending callback; a null value is logged but still stored.
	 */
	public void setUploadMessage(ValueCallback uploadMessage) {
		if (uploadMessage == null) {
			LogUtil.e("webViewHost", "uploadMessage is null");
		}
		mUploadMessage = uploadMessage;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here. On the error screen it asks to quit the app; otherwise the
		// page decides what happens through its performBack() function.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (failedView.getVisibility() == View.VISIBLE) {
				showExitDialog();
			} else {
				openUrl("javascript:performBack()");
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 重新加载失败页面
	 */
	protected void reloadErrorPage() {
		// latestLoadUrl is the URL whose load last started, normally the page that failed. It is
		// reloaded by GET.
		if (!TextUtils.isEmpty(latestLoadUrl)) {
			webView.loadUrl(latestLoadUrl);
		}
	}

	/**
	 * 打开URL
	 * 
	 * @param url
	 */
	@Override
	public void openUrl(final String url) {
		// Posts the load to the WebView's queue so bridge methods running off the UI thread can
		// call it.
		try {
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(url);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 弹出提示
	 * 
	 * @param text
	 */
	@Override
	public void showToast(String text) {
		LogUtil.d("showToast");
		try {
			// Null or empty text is replaced by a fixed message so the toast always appears.
			if (!TextUtils.isEmpty(text)) {
				super.showToast(text);
			} else {
				super.showToast("业务平台传给底座的值为: null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出应用的提示
	 */
	@Override
	public void showExitDialog() {
		LogUtil.d("showExitDialog");
		// Only drops this activity's reference to the current request controller before asking.
		// Confirming quits the app, and the negative button has no listener.
		if (mLoadControler != null) {
			mLoadControler = null;
		}
		BaseDialog.ButtonClickListener confirmListener = new BaseDialog.ButtonClickListener() {

			@Override
			public void onButtonClick(int button, View v) {
				// 退出应用
				AppUtils.appExit();
			}
		};

		TextDialog.createDialog(mContext).setMessage("确定退出应用？").setCancelable(false).setPositiveButton(confirmListener).setNegativeButton(null).show();
	}

	/**
	 * 1.0 接口 切换商户，并重新打开入口页
	 * */
	@Override
	public void changeMerchant(String merchantInfo) {
		// Throttled for 1 s. Parsed fields go into PayCommonInfo, and the device list is rebuilt
		// from each entry's "deviceType". innerUrl is mapped to a server URL that becomes the new
		// entry page and is POSTed. If parsing returns null the raw input is shown; a thrown
		// exception shows a parse-failure toast.
		long now = System.currentTimeMillis();
		if (now - lastChangeMerchantClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastChangeMerchantClicked = now;

			JSONObject result;
			try {
				LogUtil.d("Webview底座 切换商户 changeMerchant() 业务平台传给底座的值	 ", merchantInfo);
				result = DataToUtils.stringToJson(merchantInfo);
				if (result != null) {

					PayCommonInfo.setChannelType(result.optString("channelType"));
					PayCommonInfo.setMerchantId(result.optString("merchantId"));
					PayCommonInfo.setSubMerchantId(result.optString("subMerchantId"));
					PayCommonInfo.setSp(result.optString("SP"));
					SystemUtil.setF2Value(mInstance);

					JSONArray deviceTypeList = DataToUtils.stringToJSONArray(result.optString("deviceTypeList"));
					ArrayList<String> list = new ArrayList<String>();
					int len = deviceTypeList.length();
					for (int i = 0; i < len; i++) {
						list.add(deviceTypeList.optJSONObject(i).optString("deviceType"));
					}
					PayCommonInfo.setDeviceTypeList(list);

					String innerUrl = result.optString("innerUrl");

					// 根据内网外网地址获取对应的URL
					entryUrl = AccountUtil.getInstance().getBusinessServerUrl(innerUrl);
					latestEntryUrl = entryUrl;
					openEntry();
				} else {
					showToast(merchantInfo);
				}
			} catch (Exception e) {
				showToast("切换商户信息解析失败");
			}
		}
	}
	
	/**
	 * 切换商户，不重新打开入口页
	 * */
	public void changeMer(String merchantInfo) {
		// Same parsing and storage as changeMerchant but keeps the current page. It shares
		// lastChangeMerchantClicked, so calling one within 1 s after the other is dropped.
		long now = System.currentTimeMillis();
		if (now - lastChangeMerchantClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastChangeMerchantClicked = now;

			JSONObject result;
			try {
				LogUtil.d("Webview底座 切换商户 changeMerchant() 业务平台传给底座的值	 ", merchantInfo);
				result = DataToUtils.stringToJson(merchantInfo);
				if (result != null) {

					PayCommonInfo.setChannelType(result.optString("channelType"));
					PayCommonInfo.setMerchantId(result.optString("merchantId"));
					PayCommonInfo.setSubMerchantId(result.optString("subMerchantId"));
					PayCommonInfo.setSp(result.optString("SP"));
					SystemUtil.setF2Value(mInstance);

					JSONArray deviceTypeList = DataToUtils.stringToJSONArray(result.optString("deviceTypeList"));
					ArrayList<String> list = new ArrayList<String>();
					int len = deviceTypeList.length();
					for (int i = 0; i < len; i++) {
						list.add(deviceTypeList.optJSONObject(i).optString("deviceType"));
					}
					PayCommonInfo.setDeviceTypeList(list);
				} else {
					showToast(merchantInfo);
				}
			} catch (Exception e) {
				showToast("切换商户信息解析失败");
			}
		}
	}

	/**
	 * 1.0 接口 会话超时重新登录
	 * */
	@Override
	public void reLogin() {
		LogUtil.d("Webview底座	", "会话超时重新登录   reLogin");
		SystemUtil.startLoginActivity(mInstance, true, false);
	}

	/**
	 * 1.0 接口 查询余额
	 * */
	@Override
	public void queryBalance(String queryBalanceInfo) {
		// Operation type 0 marks a balance query. The device list is only replaced when it has
		// entries. With a device already chosen the query runs at once; otherwise the device
		// picker opens.
		long now = System.currentTimeMillis();
		if (now - lastQueryBalanceClicked < clickPayInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastQueryBalanceClicked = now;

			JSONObject result;
			try {
				LogUtil.d("Webview底座 查余额 queryBalanceo() 业务平台传给底座的值	 ", queryBalanceInfo);
				result = DataToUtils.stringToJson(queryBalanceInfo);
				if (result != null) {

					PayCommonInfo.setOperaType(0);
					PayCommonInfo.setChannelType(result.optString("channelType"));
					PayCommonInfo.setMerchantId(result.optString("merchantId"));

					JSONArray deviceTypeList = DataToUtils.stringToJSONArray(result.optString("deviceTypeList"));
					ArrayList<String> list = new ArrayList<String>();
					int len = deviceTypeList.length();
					for (int i = 0; i < len; i++) {
						list.add(deviceTypeList.optJSONObject(i).optString("deviceType"));
					}
					if (list.size() != 0) {
						PayCommonInfo.setDeviceTypeList(list);
					}

					if (SystemUtil.hasChooseDevice()) {
						SystemUtil.queryBalance(this, false);
					} else {
						Intent intent = new Intent(this, DeviceSelectActivity.class);
						startActivity(intent);
					}
				} else {
					showToast(queryBalanceInfo);
				}
			} catch (Exception e) {
				showToast("查询余额信息解析失败");
			}
		}
	}

	/**
	 * 1.0 接口 按订单号支付
	 * */
	@Override
	public void payByOrderId(String orderInfo) {
		// mIsOnlyUpload is set false so the shared payByOrderId path pays instead of only
		// uploading. orderInfo is passed on unparsed.
		long now = System.currentTimeMillis();

		if (now - lastPayByOrderIdClicked < clickPayInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastPayByOrderIdClicked = now;
			ElectronicCashUtil.mIsOnlyUpload = false;
			SystemUtil.payByOrderId(mInstance, orderInfo, false);
		}
	}

	/**
	 * 1.0 接口 银行卡管理
	 * */
	@Override
	public void openBankcardPage() {
		// The device check comes before the throttle, so a missing device shows a toast every
		// time. The "bankcardManager" extra tells the picker where to continue.
		if (DeviceUtils.hasDevice) {
			long now = System.currentTimeMillis();
			if (now - lastOpenBankcardPageClicked < clickInterval) {
				LogUtil.d("isBusy：true");
			} else {
				LogUtil.d("isBusy：false");
				lastOpenBankcardPageClicked = now;
				try {
					LogUtil.d("Webview底座 银行卡管理 openBankcardPage() ", "没有参数");
					if (SystemUtil.hasChooseDevice()) {
						SystemUtil.startBankCardListActivity(this, false);
					} else {
						Intent intent = new Intent(this, DeviceSelectActivity.class);
						intent.putExtra("bankcardManager", true);
						startActivity(intent);
					}
				} catch (Exception e) {
				}
			}
		} else {
			showToast("请插入设备！");
		}
	}

	@Override
	public void openPersonalPage(int tab) {

	}

	/**
	 * 1.0 接口 打开设置(更多页面)
	 * */
	@Override
	public void openSettingPage() {
		// Opens the settings screen; launch errors are only printed.
		long now = System.currentTimeMillis();
		if (now - lastOpenSettingPageClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastOpenSettingPageClicked = now;
			LogUtil.d("openSettingPage");
			try {
				LogUtil.d("Webview底座 打开设置(更多页面) openSettingPage()	 ", "没有参数");
				Intent intent = new Intent(this, UserSettingActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 1.0 接口 打开生活服务
	 * */
	@Override
	public void openAppPage() {
		// Available only when PayCommonInfo.sp equals AppConfig.APP_TONGFUBAO_SP. The target
		// activity is named by string from this app's package name.
		long now = System.currentTimeMillis();
		if (now - lastOpenAppPageClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastOpenAppPageClicked = now;
			LogUtil.d("Webview底座 打开生活服务 openAppPage()	 ", "没有参数");
			try {

				if (AppConfig.APP_TONGFUBAO_SP.equals(PayCommonInfo.sp)) {
					Intent intent = new Intent();
					intent.setClassName(mContext, getPackageName() + ".activity.LifeServiceActivity");
					startActivity(intent);
				} else {
					showToast("暂无此功能");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 打开关于页面
	 * */
	public void startToAboutActivity() {
		// Opens AppIntroActivity with the 1 s throttle.
		long now = System.currentTimeMillis();
		if (now - lastOpenAboutPageClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastOpenAboutPageClicked = now;
			LogUtil.d("openAboutPage");
			try {
				LogUtil.d("Webview底座 打开关于页面 openAboutPage()	 ", "没有参数");
				startActivity(new Intent(this, AppIntroActivity.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 1.0 接口 消费撤销
	 * */
	@Override
	public void recordDiscard(String recordDiscardInfo) {
		// Throttled for 5 s. PAY_OR_DISCARD "1" and the order fields are set and channelType is
		// cleared before PaymentUtil sends the request. The listener shows the dialog on onRequest
		// and dismisses it on either outcome. respCode "0000" or "0198" counts as success and goes
		// to paySuccess with type 3; other codes go to toastResult.
		long now = System.currentTimeMillis();
		if (now - lastRecordDiscardClicked < clickPayInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastRecordDiscardClicked = now;

			try {
				LogUtil.d("Webview底座 消费撤销 recordDiscard() 业务平台传给底座的值	 ", recordDiscardInfo);
				PayCommonInfo.setPayORDiscard("1");

				JSONObject result = DataToUtils.stringToJson(recordDiscardInfo);
				if (result == null) {
					showToast(recordDiscardInfo);
				} else {
					PayCommonInfo.setThirdOrderNo(result.optString("thirdOrderNo"));
					PayCommonInfo.setMallId(result.optString("mallId"));
					PayCommonInfo.setUserRealName(result.optString("userRealName"));
					PayCommonInfo.setUserPhone(result.optString("userPhone"));
					PayCommonInfo.setChannelType("");
					RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

						@Override
						public void onSuccess(String response, String url, int actionId) {
							dismissDialog();
							try {
								if (TextUtils.isEmpty(response)) {
									showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
								} else {
									Map<String, Object> message = MessageRequestUtil.getIntance(mInstance).parseResponse(response);
									if (message == null) {
										showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
									} else {
										String respCode = (String) message.get("respCode");
										if ("0000".equals(respCode) || "0198".equals(respCode)) {
											SystemUtil.paySuccess(mInstance, (String) message.get("orderNo"), 3, false);
										} else {
											SystemUtil.toastResult(mInstance, message);
										}
									}
								}
							} catch (Exception e) {
								showToast("撤销交易失败");
							}
						}

						@Override
						public void onError(String message, String url, int actionId) {
							dismissDialog();
							// An empty error message shows the generic undo failure; any other
							// message shows the network-error string instead.
							if (TextUtils.isEmpty(message)) {
								showToast("撤销交易失败");
							} else {
								showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
							}
						}

						@Override
						public void onRequest() {
							showDialog("正在撤销，请稍候。。。");
						}

					};

					mLoadControler = PaymentUtil.getInstance().recordDiscard(this, requestListener);

				}
			} catch (Exception e) {
				TraceLogUtil.logException(e.toString());
				showToast("消费撤销信息解析失败");
			}
		}

	}

	/**
	 * 1.0 接口 打开签名
	 * */
	@Override
	public void openSign(String signInfo) {
		// The signature screen returns as request 11, which reports onPayResult to the page.
		long now = System.currentTimeMillis();
		if (now - lastOpenSignClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastOpenSignClicked = now;
			try {
				LogUtil.d("Webview底座 打开签名  openSign() 业务平台传给底座的值	 ", signInfo);
				Intent intent = new Intent(this, SignActivity.class);
				intent.putExtra("SIGN_INFO", signInfo);
				startActivityForResult(intent, 11);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 1.0 接口 开启打印
	 * */
	@Override
	public void openPrint(String printInfo) {
		// printData is saved before parsing so the request 17 path can reuse it. Operation type 2
		// marks printing. With a device already chosen, its saved fields are loaded and the ticket
		// is requested. With exactly one channel device, that device is filled in and goPrint
		// decides the connection. Otherwise the picker opens as request 17.
		long now = System.currentTimeMillis();

		if (now - lastOpenPrintClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastOpenPrintClicked = now;
			printData = printInfo;
			try {
				LogUtil.d("Webview底座 开启打印  openPrint() 业务平台传给底座的值	 ", printInfo);
				PayCommonInfo.setOperaType(2);
				JSONObject result = DataToUtils.stringToJson(printData);
				if (result == null) {
					showToast(printData);
				} else {
					SystemUtil.setChannelDeviceTypeList(result);
					SystemUtil.setReplenishPrintDeviceList();
					if (PayCommonInfo.channelDeviceTypeList == null || PayCommonInfo.channelDeviceTypeList.size() < 1) {
						showToast("暂无支持打印的设备");
					} else {
						LogUtil.e("webHost", PayCommonInfo.channelDeviceTypeList.toString());
						PayCommonInfo.deviceType = DeviceUtils.getDeviceInfo(mInstance).optString("DEVICE_ID");
						if (SystemUtil.hasChannelChooseDevice()) {
							PayCommonInfo.deviceName = DeviceUtils.getDeviceInfo(mInstance).optString("DEVICE_NAME");
							PayCommonInfo.connectMode = DeviceUtils.getDeviceInfo(mInstance).optString("CONNECT_MODE");
							PayCommonInfo.bluetoothMac = DeviceUtils.getDeviceInfo(mInstance).optString("BLUETOOTH_MAC");
							PayCommonInfo.bluetoothName = DeviceUtils.getDeviceInfo(mInstance).optString("BLUETOOTH_NAME");
							PayCommonInfo.isSoftKeyboard = DeviceUtils.getDeviceInfo(mInstance).optBoolean("SOFT_KEYBOARD");
							requestPrintInfo(printData);
						} else if (1 == SystemUtil.getChannelDeviceListLen()) {
							SystemUtil.replenishChannelDevice(mInstance);
							goPrint();
						} else {
							Intent intent = new Intent(this, DeviceSelectActivity.class);
							startActivityForResult(intent, 17);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				TraceLogUtil.logException(e.toString());
				showToast("解析打印信息失败");
			}

		}
	}

	/**
	 * Connect mode "0" requests the ticket directly. Any other value, including empty, first
	 * connects over bluetooth as request 17, whose result resumes printing.
	 */
	private void goPrint() {
		if (!TextUtils.isEmpty(PayCommonInfo.connectMode) && PayCommonInfo.connectMode.equals("0")) {
			requestPrintInfo(printData);
		} else {// 1
			Intent intent = new Intent();
			intent.setClass(this, ConnectionBluetoothActivity.class);
			intent.putExtra("DEVICE_ID", PayCommonInfo.deviceType);
			startActivityForResult(intent, 17);
		}
	}

	/**
	 * respCode "0000" means additionData holds the ticket. It is parsed into a map, tagged with
	 * transType and shown in PrintBillsActivity; other codes are toasted.
	 */
	private void requestReplenishPrint(BaseActivity activity, String payOrderId, final String transType) {
		RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String response, String url, int actionId) {
				dismissDialog();
				try {
					Map<String, Object> message = MessageRequestUtil.getIntance(WebViewHostActivity.this).parseResponse(response);
					if ("0000".equals((String) message.get("respCode"))) {
						String additionData = (String) message.get("additionData");
						Map<String, String> result = SystemUtil.parsePrintTicket(additionData);
						result.put("transType", transType);
						goReplenishPrint(result);
					} else {
						SystemUtil.toastResult(WebViewHostActivity.this, message);
					}
				} catch (Exception e) {
					TraceLogUtil.logException(e.toString());
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String message, String url, int actionId) {
				dismissDialog();
			}

			@Override
			public void onRequest() {
				showDialog();
			}

		};

		mLoadControler = PaymentUtil.getInstance().printTicket(this, requestListener, payOrderId);
	}

	/**
	 * PAY_ORDER_ID names the order to reprint, and PAY_OR_DISCARD becomes the ticket's transType.
	 */
	private void requestPrintInfo(String printInfo) {
		JSONObject data = null;
		try {
			data = new JSONObject(printInfo);
		} catch (JSONException e) {
			TraceLogUtil.logException(e.toString());
			e.printStackTrace();
		}
		requestReplenishPrint(this, data.optString("PAY_ORDER_ID"), data.optString("PAY_OR_DISCARD"));
	}

	/**
	 * The map is passed as a Serializable extra under "PRINT_INFO".
	 */
	private void goReplenishPrint(Map<String, String> data) {
		Intent intent = new Intent(this, PrintBillsActivity.class);
		intent.putExtra("PRINT_INFO", (Serializable) data);
		startActivity(intent);
	}

	/**
	 * 1.0 接口 数字键盘
	 * */
	@Override
	public void openAmountKeyboard(String paramsInfo) {
		// Both keyboards use request 15, so either one answers through onAmountResult. They share
		// one throttle timestamp.
		long now = System.currentTimeMillis();
		if (now - lastOpenAmountKeyboardClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastOpenAmountKeyboardClicked = now;
			try {
				LogUtil.d("Webview底座 数字键盘  openAmountKeyboard() 业务平台传给底座的值	 ", paramsInfo);
				Intent intent = new Intent(this, AmountKeyboardActivity.class);
				intent.putExtra("PARAMS_INFO", paramsInfo);
				startActivityForResult(intent, 15);
			} catch (Exception e) {
				TraceLogUtil.logException(e.toString());
				e.printStackTrace();
			}

		}
	}

	/**
	 * 1.0 接口 金额键盘
	 * */
	@Override
	public void moneyKeyboard(String paramsInfo) {
		// Same flow as openAmountKeyboard with the AmountKeyboardActivity_new screen.
		long now = System.currentTimeMillis();
		if (now - lastOpenAmountKeyboardClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastOpenAmountKeyboardClicked = now;
			try {
				LogUtil.d("Webview底座 金额键盘  moneyKeyboard() 业务平台传给底座的值	 ", paramsInfo);
				Intent intent = new Intent(this, AmountKeyboardActivity_new.class);
				intent.putExtra("PARAMS_INFO", paramsInfo);
				startActivityForResult(intent, 15);
			} catch (Exception e) {
				TraceLogUtil.logException(e.toString());
				e.printStackTrace();
			}
		}

	}

	/**
	 * 作用：测试1.0接口 testAPI()
	 * */
	@Override
	public void testAPI() {
		// Fills PayCommonInfo with fixed sample payment values and a random order number, then
		// opens the device picker.
		try {
			Intent intent = new Intent(this, DeviceSelectActivity.class);
			PayCommonInfo.setChannelType("0000");
			PayCommonInfo.setTransMoney("1");
			PayCommonInfo.setMerchantId("800272014041898");
			PayCommonInfo.setThirdOrderNo(randomNo());
			PayCommonInfo.setMallId("000000");
			PayCommonInfo.setAppCode("107");
			PayCommonInfo.setTransCode("0");
			PayCommonInfo.setAreaCode("");
			PayCommonInfo.setTransTime("201408211414");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Eight independent digits 0–9 with leading zeros kept, for example "04719362".
	 */
	private String randomNo() {
		StringBuffer sb = new StringBuffer();
		Random r = new Random();
		for (int i = 0; i < 8; i++) {
			sb.append(r.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * 1.0 接口 条形码扫描
	 * */
	@Override
	public void codeScannerSC() {
		// Throttled for 1 s; any exception from the scanner call is swallowed.
		long now = System.currentTimeMillis();
		if (now - lastCodeScannerSCClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastCodeScannerSCClicked = now;
			try {
				LogUtil.d("Webview底座 条形码扫描  codeScannerSC()	 ", "没有参数");
				SystemUtil.codeScanner(this);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 1.0 接口 刷卡获取卡号
	 * */
	@Override
	public void swipeBankcardNoSC(String info) {
		// deviceData is kept so a result code of 1 on request 19 can retry with the same request.
		long now = System.currentTimeMillis();
		if (now - lastSwipeBankcardNoSCClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			lastSwipeBankcardNoSCClicked = now;
			deviceData = info;
			SystemUtil.getCardNo(mInstance, deviceData);
		}
	}

	@Override
	public void getDataFromKeyboard(String info) {
		// Reads the swipe timestamp without updating it, so only calls within 1 s after
		// swipeBankcardNoSC are dropped.
		long now = System.currentTimeMillis();
		if (now - lastSwipeBankcardNoSCClicked < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			deviceData = info;
			SystemUtil.getDataFromKeyboard(mInstance, deviceData);
		}
	}

	/**
	 * 作用：1.0接口 makeCall(number) 调用示例：makeCall(number)
	 * */
	@Override
	public void makeCall(String number) {
		// ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
		Uri uri = Uri.parse("tel:" + number);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(intent);
	}

	/**
	 * 1.0 接口 设置支付相关信息
	 * */
	@Override
	public void eLogisticsGetPayInfo(String paramsInfo) {
		// Invalid JSON shows a toast and returns before any PayCommonInfo field changes. Missing
		// keys are stored as empty strings by optString.
		JSONObject data;
		try {
			LogUtil.e("webViewHost", "Webview底座 数字键盘  openAmountKeyboard() 业务平台传给底座的值:" + paramsInfo);
			data = new JSONObject(paramsInfo);
			LogUtil.e("webViewHost", "getLoc: " + data.toString());
		} catch (JSONException e) {
			TraceLogUtil.logException(e.toString());
			e.printStackTrace();
			showToast("服务器参数有误");
			return;
		}

		PayCommonInfo.setUserId(data.optString("USER_ID"));
		PayCommonInfo.setUserPhone(data.optString("PHONE"));
		PayCommonInfo.setChannelType(data.optString("channelType"));
		PayCommonInfo.setMerchantId(data.optString("merchantId"));
		PayCommonInfo.setSubMerchantId(data.optString("subMerchantId"));
		PayCommonInfo.setSp(data.optString("SP"));
		SystemUtil.setF2Value(mInstance);
	}

	/**
	 * 1.0 接口 无订单号支付，清空交易金额和外部订单号后发起支付
	 * */
	@Override
	public void noOrderIdPay(String info) {
		// Clears the amount and external order number, then takes the same payment path as
		// payByOrderId, under its own 5 s throttle.
		long now = System.currentTimeMillis();
		if (now - noOrderIdPayClicked < clickPayInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			noOrderIdPayClicked = now;
			ElectronicCashUtil.mIsOnlyUpload = false;

			PayCommonInfo.setTransMoney("");
			PayCommonInfo.setThirdOrderNo("");

			SystemUtil.payByOrderId(mInstance, info, false);
		}
	}

	@Override
	/**
	 *  1.0 接口 上传交易信息
	 */
	public void uploadTransaction(String info) {
		// Same path as noOrderIdPay with mIsOnlyUpload true, throttled at 2 * clickInterval = 2000
		// ms.
		long now = System.currentTimeMillis();
		if (now - uploadTransactionClicked < 2 * clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");
			uploadTransactionClicked = now;
			ElectronicCashUtil.mIsOnlyUpload = true;
			PayCommonInfo.setTransMoney("");
			PayCommonInfo.setThirdOrderNo("");
			SystemUtil.payByOrderId(mInstance, info, false);
		}

	}

	/**
	 * 1.0 接口 获取版本号
	 */
	@Override
	public void getVersionCode() {
		// Sends "V" plus the app's version name to getVersionCodeHC, placed between single quotes.
		String versionCode = "V" + SoftwareUtils.getVersionName(this);
		openUrl("javascript:getVersionCodeHC('" + versionCode + "')");
	}

	/**
	 * 1.0 接口 获取关于页相关信息
	 */
	@Override
	public String getVersion() {
		// Returned straight to the calling script as the app name, "V" and the version name, then
		// a newline and the intro text.
		String version = AppUtils.getApplicationName(this) + "V" + SoftwareUtils.getVersionName(this) + "\n" + ResourceUtil.getStringById(this, "R.string.app_intro_string");
		return version;
	}

	/**
	 * 1.0 接口 获取经纬度信息
	 */
	@Override
	public void getLoc() {
		// Copies six fields from Configs.getLocHm() into JSON. The JSON text is then quoted by
		// jsString, so getLocHC receives a string to parse rather than an object. A failed put is
		// only printed.
		JSONObject jo = new JSONObject();
		try {
			jo.put("Radius", Configs.getLocHm().get("Radius"));
			jo.put("Latitude", Configs.getLocHm().get("Latitude"));
			jo.put("Longitude", Configs.getLocHm().get("Longitude"));
			jo.put("AddrStr", Configs.getLocHm().get("AddrStr"));
			jo.put("Province", Configs.getLocHm().get("Province"));
			jo.put("City", Configs.getLocHm().get("City"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LogUtil.e("LOC", "LOC:" + jo.toString());

		openUrl("javascript:getLocHC(" + jsString(jo.toString()) + ")");
	}

	@Override
	public void exitMain() {
		AppUtils.appExit();
	}

	@Override
	public void payByQuickOrderId(String orderInfo) {

	}

	@Override
	public void nativeBack() {

		// Runs on the UI thread; does nothing when the WebView has no history.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
	}

	@Override
	public void nativeNewActivity(String url) {
		// The path is mapped through getBusinessServerUrl before opening WebViewHostActivity2;
		// openAgreementUrl passes its URL unchanged instead.
		Intent intent = new Intent();
		intent.setClass(mInstance, WebViewHostActivity2.class);
		intent.putExtra("url", AccountUtil.getInstance().getBusinessServerUrl(url));
		startActivity(intent);
	}

	public void nativeCloseActivity() {
		finish();		
	}	

	/**
	 * Moved to the UI thread because bridge calls arrive on another thread.
	 */
	public void showLoadingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog();
			}
		});
	}

	public void dismissLoadingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
			}
		});
	}	
	
	/**
	 * 1.0 接口 wifi打印
	 */
	@Override
	public void wifiPrint(final String printParams) {
		// Bad JSON or an empty "printData" stops with a toast. The printer address is read here,
		// and the socket work runs on a new thread because network I/O may not run on the main
		// thread. A connection failure posts its toast back to the UI thread. This local printData
		// hides the field of the same name.
		JSONObject object;
		try {
			object = new JSONObject(printParams);
		}catch (JSONException e) {
			LogUtil.e("打印数据格式错误" + e.toString());
			showToast("打印数据格式错误");
			return;
		}
		
		final String printData = object.optString("printData");
		if (!TextUtils.isEmpty(printData)) {
			LogUtil.e("打印的数据:" + printData);
			final String ip = AccountUtil.getInstance().getWifiPrinterIp(this);
			final int port =  AccountUtil.getInstance().getWifiPrinterPort(this);
			
			LogUtil.e("打印机Ip:" + ip);
			LogUtil.e("打印机端口:" + port);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
					 PrintLine print = new PrintLine(ip, port);
					 print.print(printData);
					}catch (IOException e) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showToast("打印机连接失败");
								
							}
						});
						
						e.printStackTrace();
						LogUtil.e("打印机连接失败" + e.toString());
					}
				}
			}).start();
		}else {
			showToast("打印数据为空");
			LogUtil.e("打印数据为空");
		}
		
		
	}
	
	/**
	 * 1.0 接口 获取NFC卡号
	 * @param amountParams 
	 */
	@SuppressLint("NewApi")
	@Override
	public void getNFCCardNo(String amountParams) {
		// NFC support is checked before parsing. A missing "amount" or bad JSON leaves a null
		// extra. The screen opens with CLEAR_TOP as request 99, and its result 100 sends the card
		// number to backResult.
		LogUtil.d("GetNFCCardNo");
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastGetNFCCardNo < clickInterval) {
			LogUtil.d("isBusy：true");
		} else {
			LogUtil.d("isBusy：false");

			lastGetNFCCardNo = nowTime;

			// 没有NFC或未开启
			NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
			NfcAdapter adapter = nfcManager.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled()) {
				showToast(ResourceUtil.getStringById(this, "R.string.nfc_not_supported"));
				return;
			}

			String amount = null;
			try {
				JSONObject data = new JSONObject(amountParams);
				amount = data.getString("amount");
			} catch (JSONException e) {
			}

			Intent intent = new Intent(this, NFCGetCardNoActivity.class);
			intent.putExtra("amount", amount);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 99);
		}
	}

	/**
	 * 底座系统-检测更新
	 */
	@Override
	public void checkUpdate() {
		// An update is offered only when the server's verCode is newer and an SD card is present.
		// The confirm button downloads the file as update.apk. The "date" field is read into the
		// variable named data for the dialog text.
		mLoadControler = SystemUtil.checkAppupdate(new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String response, String url, int actionId) {
				dismissDialog();
				JSONObject result = StringUtils.stringToJSONObject(response);
				final int verCode = result.optInt("verCode", 0);
				final String verName = result.optString("verName", "");
				final String size = result.optString("size", "");
				String data = result.optString("date", "");
				final String updateUrl = result.optString("updateUrl", "");
				if (!SoftwareUtils.hasNewVersion(WebViewHostActivity.this, verCode)) {
					showToast("未发现更新版本");
				} else {
					if (!SoftwareUtils.hasSDCard(WebViewHostActivity.this)) {
						showToast("没有SD卡");
					} else {
						BaseDialog.ButtonClickListener buttonlistener = new BaseDialog.ButtonClickListener() {
							@Override
							public void onButtonClick(int button, View v) {
								if (button == BaseDialog.BUTTON_CONFIRM) {
									SoftwareUtils.downloadApk(WebViewHostActivity.this, updateUrl, "update.apk");
								}
							}
						};
						DialogUtils.showTextDialog(WebViewHostActivity.this, "发现新版本，是否立即更新？\n版本：" + verName + "\n大小：" + size + "\n发布日期:" + data, 3, buttonlistener);
					}
				}
			}

			@Override
			public void onError(String message, String url, int actionId) {
				dismissDialog();
				showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
			}

			@Override
			public void onRequest() {
				showDialog(true);
			}
		}, 0);
	}

	/* 清除设备连接记录 */
	@Override
	public void clearDeviceConnect() {

		// Shows whether clearing the saved device info succeeded.
		if (DeviceUtils.clearDeviceInfo(mContext)) {
			showToast("清除完毕");
		} else {
			showToast("清除失败");
		}
	}
	
	/* 带地址参数的打开其他链接页 */
	public void openAgreementUrl(String urlStr) {
		Intent intent = new Intent();
		intent.setClass(mInstance, WebViewHostActivity2.class);
		intent.putExtra("url", urlStr);
		startActivity(intent);		
	}
	
	/**
	 * Drives the loading dialog and the failed view. errorTime records the last load error so
	 * onPageFinished can tell an error page from a good one.
	 */
	private class WapWebViewClient extends WebViewClient {
		private long errorTime = 0;

		public WapWebViewClient() {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogUtil.d("onPageStarted", url);
			// Recorded before loading so the failed view's reload text retries this URL.
			latestLoadUrl = url;
			showDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.d("onPageFinished", url);
			dismissDialog();

			// onPageFinished also fires after an error. An error within 600 ms keeps the failed
			// view and stops loading: error at t and finish at t+200 keeps it shown, while finish
			// at t+800 hides it.
			if (System.currentTimeMillis() - errorTime > 600) {
				failedView.setVisibility(View.GONE);
			} else {
				view.stopLoading();
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.d("shouldOverrideUrlLoading", url);
			// Each navigation clears AppConfig.TN.
			AppConfig.TN = "";
			// Only the business server's pages and the local bundle load beside the native bridge; a
			// page of any other host opens in the browser.
			String host = Uri.parse(url).getHost();
			if (host != null && url.startsWith("http") && !"localhost".equals(host)
					&& !host.equals(Uri.parse(RequestUrls.BUSINESS_SERVER).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogUtil.d("onReceivedError", "errorCode" + errorCode + "," + failingUrl);

			// 关闭等待框
			dismissDialog();
			errorTime = System.currentTimeMillis();
			failedView.setVisibility(View.VISIBLE);
		}

	}
	
}
