/*
 * Drives the login screen: it fills the account and password fields from stored preferences,
 * checks the input, sends the login request, then saves the session and account data and checks a
 * resource package before opening the web host screen. Two stores are used. AccountUtil keeps the
 * last login's values under fixed keys. The private "allPhoneNum" preferences map each account
 * that has logged in to its encoded password plus a remember flag. A popup below the account field
 * lists those accounts so one can be picked or deleted. On a successful reply, control flows login
 * → requestLogin → rememberUserInfo → checkZipUpdate → startFromVisitUrl, which finishes this
 * activity.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.privador.android.payment.Configs;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.DataToUtils;
import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.update.UpdateDialogUtils;
import cn.com.privador.android.payment.common.util.AccountUtil;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SpinnerUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;
import cn.com.privador.android.payment.common.util.WebResourceUtil;
import cn.com.privador.android.payment.common.view.CheckCodeLinearLayout;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.android.http.RequestManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Minimum gap in milliseconds between the popup's last dismissal (mLastDismiss) and an arrow
	 * click that is acted on; clicks inside the gap are ignored.
	 */
	private static final long DISMISS_INTEVAL = 120;
	protected static final String TAG = "LoginActivity";
	private EditText mPhoneNumberEt;
	private EditText mPasswordEt;
	private ImageView mPullImage;
	private LinearLayout mSpinnerLayout;
	private Button mSubmitBtn;
	private CheckBox mRemberPswCheckbox;
	private CheckBox mAutoLoginCheckbox;
	/**
	 * Shows mSpinnerLayout as its content; isShowPop tracks whether it is open and is reset by the
	 * dismiss listener.
	 */
	private PopupWindow pop;
	/**
	 * Keys are account strings; values are "<encoded password>#true" or "#false", written by
	 * rememberUserInfo and split on "#" when an entry is picked.
	 */
	private SharedPreferences mPhoneNumSharedPre;
	private CheckCodeLinearLayout mCheckCodeLayout;  //验证码布局
	private String mPhoneNumber;
	private String mPassword;
	/**
	 * Holds the picked list position as a string ("0" or "1") or the stored USER_TYPE value, and
	 * is sent with the login request.
	 */
	private String mUserType = "";  //用户登录类型
	private View mUserTypeLayout;
	private TextView mUserTypeTv;

	
	/**
	 * Set in the dismiss listener and read by the arrow click to enforce DISMISS_INTEVAL.
	 */
	private long mLastDismiss = 0;
	private boolean isShowPop = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	private void initView() {
		setContentView(ResourceUtil.getLayoutId("R.layout.account_login"));
		setTitleBar();
		mPhoneNumSharedPre = getSharedPreferences("allPhoneNum", MODE_PRIVATE);
		mPhoneNumberEt = (EditText) findViewById(ResourceUtil.getId("R.id.phonenumber"));
		mPasswordEt = (EditText) findViewById(ResourceUtil.getId("R.id.password"));
		mPullImage = (ImageView) findViewById(ResourceUtil
				.getId("R.id.arrow_pull_image"));
		mSubmitBtn = (Button) findViewById(ResourceUtil.getId("R.id.submit_btn"));
		mRemberPswCheckbox = (CheckBox) findViewById(ResourceUtil
				.getId("R.id.rember_pass_checkbox"));
		mAutoLoginCheckbox = (CheckBox) findViewById(ResourceUtil
				.getId("R.id.auto_login_checkbox"));
		mCheckCodeLayout = (CheckCodeLinearLayout) findViewById(ResourceUtil
				.getId("R.id.checkcode_layout"));
		mUserTypeLayout = findViewById(ResourceUtil
				.getId("R.id.usertype_layout"));
		mUserTypeTv = (TextView) findViewById(ResourceUtil
				.getId("R.id.usertype"));
		
		if(AppConfig.IS_EHUO2_PAD){
			mUserTypeLayout.setVisibility(View.VISIBLE);
		}else{
			mUserTypeLayout.setVisibility(View.GONE);
		}
		
		// isLogin runs after every view is bound because it writes the fields, checkboxes and user
		// type text, and it may call login at once.
		setClickListener();
		isLogin();
		//包含手机号码、用户名的下拉框
		mSpinnerLayout = (LinearLayout) getLayoutInflater().inflate(
				ResourceUtil.getLayoutId("R.layout.login_spinner_layout"), null);
		// The popup wraps mSpinnerLayout, so it can only be built after the inflate above.
		initPopupWindow();
	}

	private void setClickListener() {
		mSubmitBtn.setOnClickListener(new SuperOnClickListener(this) {

			@Override
			public void onClick(View v) {
				super.onClick(v);
				// login reads these fields, not the views, so they are refreshed from the inputs
				// on each submit.
				mPhoneNumber = mPhoneNumberEt.getText().toString();
				mPassword = mPasswordEt.getText().toString();
				login();
			}
		});

		//☆☆☆☆ 历史记录 下拉按钮
		mPullImage
				.setOnClickListener(new SuperOnClickListener(LoginActivity.this, 
						getLocalClassName() + "|" + "号码历史记录下拉按钮") {
							@Override
							public void onClick(View v) {
								super.onClick(v);
								
								//两次隐藏之间的最小时间间隔
								if(System.currentTimeMillis() - mLastDismiss < DISMISS_INTEVAL){
									return;
								}
								
								
								// getAllPhoneNums returns null, not an empty list, when nothing is
								// stored, so null is the "no saved accounts" case.
								List<String> phoneNumList = getAllPhoneNums();
								if (phoneNumList == null) {
									if(AppConfig.IS_EHUO2_PAD){
										showToast("没有保存的用户账号！");
									}else{
										showToast("没有保存的手机号码！");
									}
								} else {
									
									// Toggle: the first click opens the popup with an up arrow;
									// the next click closes it, and the dismiss listener restores
									// the down arrow.
									if(! isShowPop){
										isShowPop = true;
										mPullImage.setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.arrow_up_big"));
										showPhoneNumLayout(phoneNumList);
									}else{
										isShowPop = false;
										pop.dismiss();
									}
								}
							}
						});

		//☆☆☆☆ 自动登录  
		mAutoLoginCheckbox
		.setOnClickListener(new SuperOnClickListener(LoginActivity.this, 
				getLocalClassName() + "|" + "自动登录选择框") {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						
						boolean isAutoLogin =  mAutoLoginCheckbox.isChecked();
						// AUTO_LOGIN is stored as soon as the box changes, whether or not a login
						// follows.
						AccountUtil.getInstance().rememberInfo(getContext(), "AUTO_LOGIN", isAutoLogin);
						
						//如果自动登录，则同时记住密码
						if(isAutoLogin){
							mRemberPswCheckbox.setChecked(isAutoLogin);
							AccountUtil.getInstance().rememberInfo(getContext(), "REMEMBER_PASSWORD", isAutoLogin);
							// mPassword holds the value read at startup by isLogin or copied from
							// the field on the last submit click, not necessarily the current
							// field text.
							AccountUtil.getInstance().rememberInfo(getContext(), "PASSWORD", mPassword);
						}
					}
				});
		
		//☆☆☆☆ 选择用户登录类型
		mUserTypeTv.setOnClickListener(new SuperOnClickListener(LoginActivity.this, getLocalClassName() + "|" + "选择用户登陆类型") {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// The list order fixes mUserType: picking the second entry gives position 1,
				// stored as "1".
				List<String> list = new ArrayList<String>();
				list.add(ResourceUtil.getStringById(LoginActivity.this, "R.string.user_type_account"));
				list.add(ResourceUtil.getStringById(LoginActivity.this, "R.string.user_type_admin"));
				SpinnerUtil.createDialog(mInstance).init(list, new SpinnerUtil.OnSpinnerSelectListener() {
					@Override
					public void OnSpinnerSelected(int position, String selectedItem) {
						mUserTypeTv.setText(selectedItem);
						mUserType = position + "";
					}
					
				}).show();
			}
		});
	
	}

	private void setTitleBar()
	{
		// The right side of the title bar is a separate layout whose find-password button opens
		// FindPasswordActivity.
		View accountView = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId("R.layout.account_login_rview"), null);
		Button retryPsdView = (Button)accountView.findViewById(ResourceUtil.getId("R.id.findpsw"));
		setRetryPsdListener(retryPsdView, new SuperOnClickListener(LoginActivity.this) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
			}
		});
		TitleBarManager.create(LoginActivity.this)
				.setRightView(accountView)
				.setTitle(ResourceUtil.getStringById(LoginActivity.this, "R.string.login_text"))
				.show();
		
	}
	protected void setRetryPsdListener(View view, View.OnClickListener retryListener) {
		view.setOnClickListener(retryListener);
	}

	private void initPopupWindow() {

		// Created non-focusable, so the input fields keep focus while the list is shown.
		pop = new PopupWindow(mSpinnerLayout, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable()); // ★★★必须设置背景（即使
															// 设置成透明 也要设置，否则 无法 响应
															// 外部（outside）touch事件、从而无法自动 dismiss）
		pop.setOutsideTouchable(true);

		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// The listener runs for every dismissal path (outside touch, item pick, deleting
				// the last row), so it is the single place that resets the toggle flag, arrow
				// image and timestamp.
				isShowPop = false;
				mPullImage.setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.arrow_down_big"));
				mLastDismiss = System.currentTimeMillis();
			}
		});
		
	}

	private void showPhoneNumLayout(List<String> numList) {
		// Rows are rebuilt on every opening so that deleted accounts disappear and newly saved
		// ones show.
		mSpinnerLayout.removeAllViews();
		for (int i = 0; i < numList.size(); i++) {
			final View view = getLayoutInflater().inflate(
					ResourceUtil.getLayoutId("R.layout.phone_number_item"),
					null);
			TextView phoneNumText = (TextView) view
					.findViewById(ResourceUtil.getId("R.id.phone_num_text"));
			ImageView deleteImage = (ImageView) view
					.findViewById(ResourceUtil.getId("R.id.delete_image"));
			final String phoneNumStr = numList.get(i);
			phoneNumText.setText(phoneNumStr);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPhoneNumberEt.setText(phoneNumStr);
					mPullImage
							.setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.arrow_down_big"));

					// Example: a stored value "abc#true" splits into ["abc","true"], which
					// restores the decoded password and checks the box. A value of "#false" splits
					// into ["","false"], which clears both. A value of any other length leaves the
					// fields unchanged.
					String[] keyValues = mPhoneNumSharedPre.getString(
							phoneNumStr, "").split("#");
					if (keyValues.length == 2) {
						if (Boolean.parseBoolean(keyValues[1])) {
							mPasswordEt.setText(SecurityUtil
									.decodeDefault(keyValues[0]));
							mRemberPswCheckbox.setChecked(true);
						} else {
							mPasswordEt.setText("");
							mRemberPswCheckbox.setChecked(false);
						}
					}

					pop.dismiss();
				}
			});
			deleteImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DialogUtils.showTextDialog(LoginActivity.this, "是否删除" + phoneNumStr + "登录账号?",
							new BaseDialog.ButtonClickListener() {

								public void onButtonClick(int button, View v) {
									if (button == BaseDialog.BUTTON_CONFIRM) {
										// Removing the key also drops the account from later
										// getAllPhoneNums results; the row view is removed
										// separately.
										mPhoneNumSharedPre.edit()
												.remove(phoneNumStr).commit();
										mSpinnerLayout.removeView(view);
										// When the last row is deleted, the popup closes, and the
										// next arrow click reports that no accounts are saved.
										if (mSpinnerLayout.getChildCount() == 0) {
											mPullImage
													.setBackgroundResource(ResourceUtil
															.getDrawableId("R.drawable.arrow_down_big"));
											pop.dismiss(); // 当内容被删除没有了的时候隐藏下拉框
										}
										
										//如果删除的手机号是当前输入的手机号，则清空密码，清空记住密码，取消自动登录
										if (phoneNumStr.equals(mPhoneNumberEt
														.getText().toString())) {
											mPhoneNumberEt.setText("");
											mPasswordEt.setText("");
											mRemberPswCheckbox.setChecked(false);
											mAutoLoginCheckbox.setChecked(false);
										}
									}
								}
							});
				}
			});

			mSpinnerLayout.addView(view);
		}
		// Anchored below the phone number layout, with full width as set in initPopupWindow.
		pop.showAsDropDown(findViewById(ResourceUtil
				.getId("R.id.phonenum_layout")));
	}

	/**
	 * Restores the last login from AccountUtil and may auto-login. On pads it also restores the
	 * user type code and its display text.
	 */
	private void isLogin() {
		mPhoneNumber = AccountUtil.getInstance().getInfoString(getContext(),
				"PHONE_NUMBER");
		
		mPassword = AccountUtil.getInstance().getInfoString(getContext(),
				"PASSWORD");

		if(AppConfig.IS_EHUO2_PAD){
			mUserType = AccountUtil.getInstance().getInfoString(getContext(),
				"USER_TYPE");
			mUserTypeTv.setText(AccountUtil.getInstance().getInfoString(getContext(),
				"USER_TYPE_CONTENT"));
		}
		
		boolean isRememberPsw = AccountUtil.getInstance().getInfoBoolean(
				getContext(), "REMEMBER_PASSWORD");

		boolean isRememberLogin = AccountUtil.getInstance().getInfoBoolean(
				getContext(), "AUTO_LOGIN");

		LogUtil.d("是否记住登录密码", isRememberPsw + "");
		LogUtil.d("是否自动登录", isRememberLogin + "");

		List<String> phoneNumList = getAllPhoneNums(); // 获取所有账号
		//如果输入框的手机号码是曾经存储过的
		if (phoneNumList != null && phoneNumList.contains(mPhoneNumber)) {
			mRemberPswCheckbox.setChecked(isRememberPsw);
			mAutoLoginCheckbox.setChecked(isRememberLogin);
			mPhoneNumberEt.setText(mPhoneNumber);
			if (!TextUtils.isEmpty(mPassword)) {
				mPasswordEt.setText(mPassword);
			}

			// STOP_FLAG from the starting intent blocks auto-login even when both remember flags
			// are set.
			boolean isKickOut = getIntent().getBooleanExtra(
					"STOP_FLAG", false);
			
			//如果没有STOP_FLAG，且自动登录，且记住密码，且手机号码不为空，且密码不为空==》直接登录
			if (!isKickOut && isRememberLogin && isRememberPsw
					&& !TextUtils.isEmpty(mPhoneNumber)
					&& !TextUtils.isEmpty(mPassword)) {
				if(AppConfig.IS_EHUO2_PAD &&  !TextUtils.isEmpty(mUserType) && !TextUtils.isEmpty(mUserTypeTv.getText().toString())){
					login();
				}else{
					login();
				}
			}
		}
	}

	/**
	 * Called only after a successful login reply, so a failed attempt never changes the remembered
	 * values.
	 */
	private void rememberUserInfo() {
		boolean isRemember = mRemberPswCheckbox.isChecked();
		// 保存 ：如果勾选了记住密码，则存储此前在输入框输入的密码；如果没有勾选记住密码，则清空密码
		if (isRemember) {
			AccountUtil.getInstance().rememberInfo(getContext(),
					"PASSWORD", mPassword);

			// Example: password "123456" with the box checked stores
			// "<encodeDefault("123456")>#true" under the account key.
			mPhoneNumSharedPre.edit()
					.putString(
							mPhoneNumber,
							SecurityUtil.encodeDefault(mPassword) + "#" + true)
					.commit();
		} else {
			AccountUtil.getInstance().rememberInfo(getContext(),
					"PASSWORD", "");
			// Unchecked keeps the account in the history list but stores no password, so picking
			// it clears the password field.
			mPhoneNumSharedPre
					.edit()
					.putString(
							mPhoneNumber,
							"#" + false)
					.commit();
		}
		
		//通用的存储（以当前登录用户为粒度）
		AccountUtil.getInstance().rememberInfo(getContext(),
				"PHONE_NUMBER", mPhoneNumber);
		// 通用：是否记住密码
		AccountUtil.getInstance().rememberInfo(getContext(),
				"REMEMBER_PASSWORD", isRemember);
		//记住当前用户所选的类型
		if(AppConfig.IS_EHUO2_PAD){
			AccountUtil.getInstance().rememberInfo(getContext(),
					"USER_TYPE", mUserType);
			AccountUtil.getInstance().rememberInfo(getContext(),
					"USER_TYPE_CONTENT", mUserTypeTv.getText().toString());
		}
	}
	

	private void login() {
		// Checks run in order, and the first failure shows its toast and stops: empty input,
		// password length, check code, then account format or pad user type.
		if (mPhoneNumber.equals("") || mPassword.equals("")) {
			showToastById("R.string.login_input");
		} else if (!isPwdUnValid(mPassword)) { // 密码格式不正确
			showToastById("R.string.loginpsw_error");
		} else if (!mCheckCodeLayout.isCodeRight()) { // 验证码错误
			showToastById("R.string.check_code_error");
		} else if (!ToolUtils.isAccount(mPhoneNumber)) { // 登录账号格式不对
			// A value that fails ToolUtils.isAccount is sent on IS_EHUO2 builds without the pad
			// user type check below; other builds reject it.
			if (AppConfig.IS_EHUO2) { // e货2.0允许登录账号为任意字符串
				// 登录账号不为手机号
				requestLogin();
			} else {
				showToastById("R.string.login_account_error");
			}

		} else if (AppConfig.IS_EHUO2_PAD && TextUtils.isEmpty(mUserTypeTv.getText().toString())) { //如果是平板，判断用户登录类型
			showToastById("R.string.login_type_input");
		} else {
			// 登录账号为手机号登录
			requestLogin();
		}
	}

	private boolean isPwdUnValid(String pwd) {
		boolean isValid = false;
		try {
			// Both bounds are inclusive: 6 and 20 characters pass, and 21 fails.
			if (pwd.length() >= 6 && pwd.length() <= 20) {
				isValid = true;
			}
		} catch (Exception e) {
			TraceLogUtil.logException(e.toString());
		}
		return isValid;

	}

	/**
	 * 请求登录接口
	 */
	public void requestLogin() {
		// onRequest shows the progress dialog; both onSuccess and onError dismiss it before
		// anything else.
		RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
			public void onSuccess(String response, String url, int actionId) {

				try {

					dismissDialog();
					
					JSONObject result = StringUtils.stringToJSONObject(response);
					
					if (!AppUtils.isDataError(result)) {
						
						String json = result.optString("ACTION_INFO");
						
						// ACTION_INFO holds an encoded JSON string that SecurityUtil.decode turns
						// back into JSON before parsing.
						JSONObject data = StringUtils.stringToJSONObject(SecurityUtil.decode(json));
						LogUtil.d("登录result: ", data.toString());
						String userId = data.optString("USER_ID");
						String phoneNum = data.optString("PHONE");
						String nickName = data.optString("USER_NICKNAME");
						PayCommonInfo.setUserId(userId);
						PayCommonInfo.setUserPhone(phoneNum);
						PayCommonInfo.setUserRealName(nickName);
						// The typed password, not anything from the reply, is kept in
						// PayCommonInfo.
						PayCommonInfo.setUserPsd(mPassword);

						String downloadUrl = data.optString("DOWNLOAD_URL");
						String visitUrl = data.optString("VISITOR_URL");
						String merchantInfo = data.optString("MERCHANT_INFO");
						
						// Merchant fields, the SystemUtil F2 value and the device type list are
						// set only when MERCHANT_INFO is non-empty.
						if (!TextUtils.isEmpty(merchantInfo)) {
							JSONObject merchantInfoObj = StringUtils
									.stringToJSONObject(merchantInfo);
							PayCommonInfo.setChannelType(merchantInfoObj
									.optString("channelType"));
							PayCommonInfo.setMerchantId(merchantInfoObj
									.optString("merchantId"));
							PayCommonInfo.setSubMerchantId(merchantInfoObj
									.optString("subMerchantId"));
							PayCommonInfo.setSp(merchantInfoObj
									.optString("SP"));
						
							SystemUtil.setF2Value(mInstance);
							
							// 获取商户支持的所有设备厂商
							JSONArray deviceTypeList = DataToUtils
									.stringToJSONArray(merchantInfoObj
											.optString("deviceTypeList"));
							ArrayList<String> list = new ArrayList<String>();
							int len = deviceTypeList.length();
							JSONObject deviceTypeObj = null;
							// Each element's deviceType is collected in array order; two objects
							// yield a list of two strings.
							for (int i = 0; i < len; i++) {
								deviceTypeObj = deviceTypeList.optJSONObject(i);
								list.add(deviceTypeObj.optString("deviceType"));
							}
							PayCommonInfo.setDeviceTypeList(list);
						}

						rememberUserInfo();

								
						// "qdpay_base" is passed as the merchantId argument, and both URLs from
						// the reply are passed through getBusinessServerUrl first.
						checkZipUpdate(LoginActivity.this, "qdpay_base",
								AccountUtil.getInstance()
										.getBusinessServerUrl(downloadUrl),
								AccountUtil.getInstance()
										.getBusinessServerUrl(visitUrl));
						} else {
							LogUtil.d("登录result: ", result.toString());
							// A missing code falls back to "999999". Code "100002" clears the
							// password field and the stored password and shows the check code
							// layout, so the next login must pass isCodeRight.
							String errorCode = result.optString("ACTION_RETURN_CODE", "999999");
							if (errorCode.equals("100002")) {
								//重置密码
								mPasswordEt.setText("");
								
								// 清空已记住的密码
								AccountUtil.getInstance().rememberInfo(getContext(), "PASSWORD", "");
								mCheckCodeLayout.setVisibility(View.VISIBLE);
							}
							ErrorReportUtils
									.reportError(
											LoginActivity.this,
											"DATA_ERROR",
											"USER_LOGIN", // 具体菜单
											"0", // 具体服务的序号
											Thread.currentThread().getStackTrace()[2],
											AppUtils.getCommonError(result));

							showToast(AppUtils.getCommonError(result));
						}
				} catch (Exception e) {
					TraceLogUtil.logClickBtn(e.toString());
					showToast(ResourceUtil.getAppStringById(LoginActivity.this, "R.string.parse_network_result_error"));
				}
			}
			
			public void onRequest() {
				showDialog(ResourceUtil.getAppStringById(LoginActivity.this, "R.string.login_toast"));
			}

			public void onError(String responseStr, String url, int actionId) {
				dismissDialog();
				ErrorReportUtils.reportError(LoginActivity.this,
						"NET_ERROR",
						"USER_LOGIN", // 具体菜单
						"0", // 具体服务的序号
						Thread.currentThread().getStackTrace()[2],
						ResourceUtil.getAppStringById(LoginActivity.this, "R.string.network_error"));
				showToast(ResourceUtil.getAppStringById(LoginActivity.this, "R.string.network_error"));
			}
		};
		
		
		// The returned controller is kept so that the back key can cancel a login still in flight.
		mLoadControler = AccountUtil.getInstance().requestLogin(mPhoneNumber, mPassword, mUserType, requestListener);
	}

	/**
	 * 检验更新基础包
	 */
	public void checkZipUpdate(final BaseActivity activity,
			final String merchantId, final String downloadUrl, final String visitUrl) {
		WebResourceUtil.updatePackageSourcePath(activity, new String[]{merchantId});
		String urlBase = "";
		// The "xxxxxx" marker is replaced below with the stored etag. For example, with etag "e1",
		// "D?md5=xxxxxx" becomes "D?md5=e1", and the newer WebView form also carries
		// ver=Configs.getPort().
		if (SystemUtil.isWebViewNew()) {
			urlBase = downloadUrl + "?" + "ver=" + Configs.getPort() + "&md5=xxxxxx";
		} else {
			urlBase = downloadUrl + "?" + "md5=xxxxxx";
		}

		String etag = WebResourceUtil.getSourceEtagByMerchantId(activity, merchantId);
		final String zipUrl = urlBase.replace("xxxxxx", etag);

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					URL url = new URL(zipUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(30 * 1000);
					conn.setRequestProperty("User-agent", "Mozilla/4.0");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Content-type", "application/zip");
					// 200 returns the QDEtag header, while 304 and 404 return their code as text.
					int code = conn.getResponseCode();
					if (code == 200) {
						return conn.getHeaderField("QDEtag");
					} else if (code == 304 || code == 404) {
						return code + "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any other status, or any exception, including a timeout after 30 seconds of
				// connecting, is reported as "400".
				return "400";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissDialog();
				// "400" means a network error and the activity stays on login. "404" and "304" go
				// straight to the main screen. Any other value is taken as the new etag and leads
				// to the download dialog.
				if ("400".equals(result)) {
					ErrorReportUtils.reportError(LoginActivity.this,
							"NET_ERROR",
							"DOWNLOAD_APP", // 具体菜单
							"0", // 具体服务的序号
							Thread.currentThread().getStackTrace()[2],
							ResourceUtil.getAppStringById(LoginActivity.this, "R.string.network_error"));

					showToast(ResourceUtil.getAppStringById(LoginActivity.this, "R.string.network_error"));
				}else if("404".equals(result) || "304".equals(result)){
					startMainActivity(visitUrl);
				}
				else {
					showAppDownloadDialog(activity, merchantId, visitUrl, zipUrl, result);
				}
			}
		}.execute();
	}

	private void showAppDownloadDialog(BaseActivity activity, String merchantId, final String visitUrl, final String zipUrl, final String eTag) {
		// After a successful download the main screen opens; on failure only a toast is shown, and
		// the user stays on the login screen.
		WebResourceUtil.checkDownloadDialog(activity, merchantId, zipUrl, eTag, new UpdateDialogUtils.StateListener() {
			@Override
			public void onSucess() {
				startMainActivity(visitUrl);
			}
			
			@Override
			public void onFailure(String errorMsg) {
				showToast(errorMsg);
			}
		});
	}

	private void startMainActivity(String visitUrl) {
		LogUtil.d("startFromVisitUrl..");
		startFromVisitUrl(visitUrl);
	}

	/**
	 * The entry URL is saved in PayCommonInfo and also passed in the intent. finish() removes the
	 * login screen from the back stack.
	 */
	private void startFromVisitUrl(String visitUrl) {
		LogUtil.d("entryUrl:" + visitUrl);
		PayCommonInfo.setEntryUrl(visitUrl);

		Intent intent = new Intent(LoginActivity.this,
				WebViewHostActivity.class);
		intent.putExtra("URL", visitUrl);
		intent.putExtra("USER_ID", PayCommonInfo.userId);
		if(AppConfig.IS_EHUO2_PAD){
			intent.putExtra("USER_TYPE", mUserType);
		}
		
		startActivity(intent);
		finish();
	}

	/**
	 * 获取所有手机号
	 */
	private List<String> getAllPhoneNums() {
		// Every key in allPhoneNum counts as an account; the list keeps the map's iteration order
		// with no sorting.
		Set<String> set = mPhoneNumSharedPre.getAll().keySet(); // 获取登录过的手机号
		Iterator<String> it = set.iterator();
		List<String> numsList = new ArrayList<String>();
		if (set.size() == 0) {
			numsList = null;
		} else {
			while (it.hasNext()) {
				String phoneNum = it.next();
				numsList.add(phoneNum);
				
				try {
					LogUtil.e("LoginActivity numsList >> ", phoneNum);
				} catch (Exception e) {
				}
				
			}
		}

		return numsList;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed (returns true): it cancels any pending login and shows the exit
		// dialog instead of closing the screen.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			
			//★★取消未完成的请求
			if (mLoadControler != null) {
				mLoadControler.cancel();
			}

			DialogUtils.showExitDialog(this);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
