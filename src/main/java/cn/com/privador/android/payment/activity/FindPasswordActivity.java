/*
 * Password-reset screen where the user enters a phone number, requests a verification code, then
 * submits a new password twice together with a 6-digit code. findPsw and getCheckCode validate
 * input locally before AccountUtil sends the requests. Each request listener shows a dialog when
 * the request starts, dismisses it when the reply arrives, and reports network or data errors
 * through ErrorReportUtils. mPhoneNumber and mCheckCode are read from the fields on each click, so
 * the request methods send the values that were just validated. A watcher on the first password
 * field switches between four strength indicators.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.util.AccountUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.android.http.RequestManager;

import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity {
	private EditText mPhoneNumberEt;
	private EditText mNewPsdEt = null;
	private EditText mNewPsdTEt = null;
	/**
	 * Strength indicators for levels 0 (empty) through 3; afterTextChanged makes one visible and
	 * hides the others.
	 */
	private View mPswLevelZeroLayout = null;
	private View mPswLevelSmallLayout = null;
	private View mPswLevelMiddleLayout = null;
	private View mPswLevelHighLayout = null;
	private EditText mCheckCodeEt;
	private Button mCheckCodeBtn;
	private Button mSubmitBtn;
	/**
	 * Captured from the fields at click time and read later by requestFindPassword and
	 * requestCheckCode.
	 */
	private String mPhoneNumber;
	private String mCheckCode;

	private TextView mPhoneNumberTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		// The layout and view ids are looked up by name string through ResourceUtil, not through
		// generated R constants.
		setContentView(ResourceUtil.getLayoutId("R.layout.account_findpassword"));
		TitleBarManager.create(this).setLeftButton()
				.setTitle(ResourceUtil.getStringById(this, "R.string.find_psw_text")).show();
		mPhoneNumberEt = (EditText) findViewById(ResourceUtil.getId("R.id.phonenumber"));
		mNewPsdEt = (EditText) findViewById(ResourceUtil.getId("R.id.new_psw"));
		mNewPsdTEt = (EditText) findViewById(ResourceUtil.getId("R.id.new_pswt"));

		mPhoneNumberTip = (TextView) findViewById(ResourceUtil.getId("R.id.phonenumber_tip"));

		mPswLevelZeroLayout = (View) findViewById(ResourceUtil.getId("R.id.pswlevel_zero_layout"));
		mPswLevelSmallLayout = (View) findViewById(ResourceUtil.getId("R.id.pswlevel_small_layout"));
		mPswLevelMiddleLayout = (View) findViewById(ResourceUtil.getId("R.id.pswlevel_middle_layout"));
		mPswLevelHighLayout = (View) findViewById(ResourceUtil.getId("R.id.pswlevel_high_layout"));
		mCheckCodeEt = (EditText) findViewById(ResourceUtil.getId("R.id.checkcode_et"));
		mCheckCodeBtn = (Button) findViewById(ResourceUtil.getId("R.id.checkcode_btn"));
		mSubmitBtn = (Button) findViewById(ResourceUtil.getId("R.id.submit_btn"));
		mNewPsdEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int l = s.toString().length();
				if (l == 0) {
					mPswLevelZeroLayout.setVisibility(View.VISIBLE);
					mPswLevelSmallLayout.setVisibility(View.GONE);
					mPswLevelMiddleLayout.setVisibility(View.GONE);
					mPswLevelHighLayout.setVisibility(View.GONE);

				} else {
					mPswLevelZeroLayout.setVisibility(View.GONE);

					int ret = AppUtils.getPswLevel(s.toString());
					// Any non-empty password under 6 characters shows level 1 whatever its
					// content, so "Ab1!" shows the small indicator. Longer input takes
					// AppUtils.getPswLevel's value; a value outside 1–3 leaves the three level
					// views as they were.
					ret = l < 6 ? 1 : AppUtils.getPswLevel(s.toString());

					if (ret == 1) {
						mPswLevelSmallLayout.setVisibility(View.VISIBLE);
						mPswLevelMiddleLayout.setVisibility(View.GONE);
						mPswLevelHighLayout.setVisibility(View.GONE);

					} else if (ret == 2) {
						mPswLevelSmallLayout.setVisibility(View.GONE);
						mPswLevelMiddleLayout.setVisibility(View.VISIBLE);
						mPswLevelHighLayout.setVisibility(View.GONE);

					} else if (ret == 3) {
						mPswLevelSmallLayout.setVisibility(View.GONE);
						mPswLevelMiddleLayout.setVisibility(View.GONE);
						mPswLevelHighLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		setClickListener();

		// 客服电话显示
		TextView noteTv = (TextView) findViewById(ResourceUtil.getId("R.id.note"));
		String note = initNote();
		final String tel = ResourceUtil.getStringById(this,
				"R.string.app_offcial_tel");
		// The span covers the telephone text inside the note, which initNote builds from the same
		// string. For example, a 12-character number starting at index 10 gives the span [10, 22).
		int start = note.indexOf(tel);
		int end = start + tel.length();
		SpannableString sp = new SpannableString(note);
		sp.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + tel.replace("-", "")));
				startActivity(callIntent);
			}
		}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Colours the same range with an opaque ARGB colour so the number stands out as a link.
		sp.setSpan(new ForegroundColorSpan(0xffff8800), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noteTv.setText(sp);
		// Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
		noteTv.setMovementMethod(LinkMovementMethod.getInstance());
		noteTv.setVisibility(View.GONE);
	}

	/**
	 * Joins note1, the telephone number and note2; if any lookup throws, an empty string is
	 * returned instead.
	 */
	private String initNote() {
		String note = "";
		try {
			StringBuffer sbf = new StringBuffer();
			sbf.append(ResourceUtil.getStringById(this,
					"R.string.find_psw_note1"));
			sbf.append(ResourceUtil.getStringById(this,
					"R.string.app_offcial_tel"));
			sbf.append(ResourceUtil.getStringById(this,
					"R.string.find_psw_note2"));
			note = sbf.toString();
		} catch (Exception ex) {
		}
		return note;
	}

	private void setClickListener() {
		mSubmitBtn.setOnClickListener(new SuperOnClickListener(this) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				findPsw();
			}
		});
		mCheckCodeBtn.setOnClickListener(new SuperOnClickListener(this) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				getCheckCode();
			}
		});
	}

	private void findPsw() {
		mPhoneNumber = mPhoneNumberEt.getText().toString();
		mCheckCode = mCheckCodeEt.getText().toString();
		String psw = mNewPsdEt.getText().toString();
		String pswt = mNewPsdTEt.getText().toString();
		// All four fields must be non-empty before any other check; otherwise only the generic
		// prompt is shown.
		if (!TextUtils.isEmpty(mPhoneNumber) && !TextUtils.isEmpty(psw)
				&& !TextUtils.isEmpty(pswt)
				&& !TextUtils.isEmpty(mCheckCode)) {
			// isPwdUnValid returns true for an acceptable length, so this branch handles a length
			// outside 6–20. The checks run in order: length, match, code length, then phone
			// format.
			if (!isPwdUnValid(psw)) {
				showToastById("R.string.loginpsw_error");
			} else if (!psw.equals(pswt)) {
				showToastById("R.string.login_psw_repeat_error");
			} else if (mCheckCode.length() != 6) {
				showToast("请输入6位验证码！");
			} else {
				// If the phone format check fails, the request still goes ahead when
				// AppConfig.IS_EHUO2 is set.
				if (ToolUtils.isPhoneValid(mPhoneNumber)) {
					requestFindPassword(psw);
				} else {
					if (AppConfig.IS_EHUO2) {
						requestFindPassword(psw);
					} else {
						showToastById("R.string.login_number_error");
					}
				}
			}

		} else {
			showToastById("R.string.find_password_input");
		}
	}

	/**
	 * Returns true only for lengths 6 to 20 inclusive: 5 gives false, 20 gives true, 21 gives
	 * false. Any exception is logged and treated as false.
	 */
	private boolean isPwdUnValid(String pwd) {
		try {
			if (pwd.length() < 6 || pwd.length() > 20) {
				return false;
			}
			return true;
		} catch (Exception e) {
			TraceLogUtil.logException(e.toString());
			return false;
		}
	}

	/**
	 * Only the phone field is checked here; the message for an empty field depends on
	 * AppConfig.IS_EHUO2.
	 */
	private void getCheckCode() {
		mPhoneNumber = mPhoneNumberEt.getText().toString();
		if (TextUtils.isEmpty(mPhoneNumber)) {
			if (AppConfig.IS_EHUO2) {
				showToastById("R.string.login_account_error");
			} else {
				showToastById("R.string.login_number_input");
			}
		} else {
			if (ToolUtils.isPhoneValid(mPhoneNumber)) {
				requestCheckCode();
			} else {
				if (AppConfig.IS_EHUO2) {
					requestCheckCode();
				} else {
					showToastById("R.string.login_number_error");
				}
			}
		}
	}

	/**
	 * 找回密码
	 */
	private void requestFindPassword(String psw) {
		// onRequest opens the progress dialog, and both onSuccess and onError dismiss it before
		// showing any message.
		RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

			@Override
			public void onError(String message, String url, int actionId) {
				// 异常报错
				ErrorReportUtils.reportError(FindPasswordActivity.this, "NET_ERROR", "USER_FORGETPWD", "0",
						Thread.currentThread().getStackTrace()[2],
						"网络连接失败");
				dismissDialog();
				showToast(ResourceUtil.getAppStringById(FindPasswordActivity.this,
						"R.string.network_error"));
			}

			@Override
			public void onRequest() {
				showDialog(ResourceUtil.getStringById(FindPasswordActivity.this,
						"R.string.find_psw_toast"));
			}

			@Override
			public void onSuccess(String response, String url, int actionId) {
				dismissDialog();
				try {
					JSONObject result = StringUtils
							.stringToJSONObject(response);
					// A reply that AppUtils.isDataError does not flag counts as success; the
					// screen then closes. Otherwise the server's common error text is reported and
					// shown.
					boolean isSuccess = !AppUtils.isDataError(result);
					if (isSuccess) {
						showToastById("R.string.find_psw_success");
						finish();
					} else {
						// 数据返回错误报错
						ErrorReportUtils.reportError(FindPasswordActivity.this, "DATA_ERROR", "USER_FORGETPWD", "0",
								Thread.currentThread().getStackTrace()[2],
								AppUtils.getCommonError(result));

						showToast(AppUtils.getCommonError(result));
					}
				} catch (Exception e) {
					// A reply that cannot be parsed is logged and shows a parse-error toast; the
					// dialog has already been dismissed above.
					TraceLogUtil.logClickBtn(e.toString());
					showToast(ResourceUtil.getAppStringById(FindPasswordActivity.this,
							"R.string.parse_network_result_error"));

				}
			}
		};
		// The handle returned by AccountUtil is stored in mLoadControler.
		mLoadControler = AccountUtil.getInstance().requestFindPassword(
				mPhoneNumber, mCheckCode, psw, requestListener, 0);
	}

	/**
	 * 获取验证码
	 */
	private void requestCheckCode() {
		RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

			@Override
			public void onError(String message, String url, int actionId) {
				// 异常报错
				ErrorReportUtils.reportError(FindPasswordActivity.this, "NET_ERROR", "USER_VERIFY", "0",
						Thread.currentThread().getStackTrace()[2],
						"网络连接失败");
				
				dismissDialog();
				showToast(ResourceUtil.getAppStringById(FindPasswordActivity.this,
						"R.string.network_error"));
			}

			@Override
			public void onRequest() {
				showDialog(ResourceUtil.getStringById(FindPasswordActivity.this,
						"R.string.get_chkcode_toast"));
			}

			@Override
			public void onSuccess(String response, String url, int actionId) {
				dismissDialog();
				try {
					JSONObject result = StringUtils
							.stringToJSONObject(response);

					// On success the screen stays open so the user can type in the code they
					// received.
					boolean isSuccess = !AppUtils.isDataError(result);
					if (isSuccess) {
						showToastById("R.string.get_chkcode_success");
					} else {
						// 数据返回错误报错
						ErrorReportUtils.reportError(FindPasswordActivity.this, "DATA_ERROR", "USER_VERIFY", "0",
								Thread.currentThread().getStackTrace()[2],
								AppUtils.getCommonError(result));
						
						showToast(AppUtils.getCommonError(result));
					}
				} catch (Exception e) {
					showToast(ResourceUtil.getAppStringById(FindPasswordActivity.this,
							"R.string.parse_network_result_error"));
				}
			}
		};

		// Sends the mPhoneNumber that getCheckCode has just read and checked.
		mLoadControler = AccountUtil.getInstance().requestCheckCode(
				mPhoneNumber, requestListener, 0);
	}
}
