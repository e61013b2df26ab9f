/*
 * Changes the user's login password using three fields: old password, new password and
 * confirmation. A watcher on the new-password field shows a strength indicator, and submit runs
 * local checks before sending the request. The values checked are copied into mOldPsd and mNewPsd,
 * and those copies are what the request and the later save use. On success the new password goes
 * into PayCommonInfo.userPsd, and into saved info when the remember flag is set, and then the
 * screen closes. Server data errors are reported and shown as a toast.
 */
package cn.com.privador.android.payment.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.util.AccountUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;

import com.android.http.RequestManager;

import org.json.JSONObject;

/**
 * 修改密码类
 */
public class ChangePasswordActivity extends BaseActivity {

	private EditText mOldPsdEt = null;
	private EditText mNewPsdEt = null;
	private EditText mNewPsdTEt = null;
	private Button mSubmitBtn = null;
	private View mPswLevelZeroLayout = null;
	private View mPswLevelSmallLayout = null;
	private View mPswLevelMiddleLayout = null;
	private View mPswLevelHighLayout = null;

	/**
	 * These are filled only by changePsd, so the request and rememberPassword use the values that
	 * passed validation even if the fields are edited later.
	 */
	private String mOldPsd = "";
	private String mNewPsd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		this.setContentView(ResourceUtil.getLayoutId("R.layout.account_changepassword"));

		TitleBarManager
				.create(this)
				.setLeftButton()
				.setTitle(ResourceUtil.getStringById(this, "R.string.change_psw_text"))
				.show();

		mOldPsdEt = (EditText) findViewById(ResourceUtil.getId("R.id.old_psw"));
		mNewPsdEt = (EditText) findViewById(ResourceUtil.getId("R.id.new_psw"));
		mNewPsdTEt = (EditText) findViewById(ResourceUtil.getId("R.id.new_pswt"));
		mSubmitBtn = (Button) findViewById(ResourceUtil.getId("R.id.submit_btn"));

		mPswLevelZeroLayout = findViewById(ResourceUtil.getId("R.id.pswlevel_zero_layout"));
		mPswLevelSmallLayout = findViewById(ResourceUtil.getId("R.id.pswlevel_small_layout"));
		mPswLevelMiddleLayout = findViewById(ResourceUtil.getId("R.id.pswlevel_middle_layout"));
		mPswLevelHighLayout = findViewById(ResourceUtil.getId("R.id.pswlevel_high_layout"));

		// 提交点击
		mSubmitBtn.setOnClickListener(new SuperOnClickListener(ChangePasswordActivity.this) {

			@Override
			public void onClick(View v) {
				super.onClick(v);

				changePsd();

			}

		});

		// Only the new-password field drives the strength indicator; the old and confirm fields
		// have no watcher.
		mNewPsdEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				String checkStr = s.toString();

				int checkStrLen = checkStr.length();

				// Empty text shows only the zero-level layout and hides the other three.
				if (checkStrLen == 0) {
					mPswLevelZeroLayout.setVisibility(View.VISIBLE);
					mPswLevelSmallLayout.setVisibility(View.GONE);
					mPswLevelMiddleLayout.setVisibility(View.GONE);
					mPswLevelHighLayout.setVisibility(View.GONE);
				} else {
					mPswLevelZeroLayout.setVisibility(View.GONE);

					AppUtils.getPswLevel(checkStr);
					int psdLevel = 1;
					// Text shorter than 6 characters is always rated level 1; for example "ab1"
					// shows the small layout whatever it contains.
					if (checkStrLen < 6) {
						psdLevel = 1;
					}
					else{
						psdLevel = AppUtils.getPswLevel(checkStr);
					}

					// A level other than 1, 2 or 3 leaves the three level layouts as they were,
					// with only the zero layout hidden.
					if (psdLevel == 1) {
						mPswLevelSmallLayout.setVisibility(View.VISIBLE);
						mPswLevelMiddleLayout.setVisibility(View.GONE);
						mPswLevelHighLayout.setVisibility(View.GONE);
					} else if (psdLevel == 2) {
						mPswLevelSmallLayout.setVisibility(View.GONE);
						mPswLevelMiddleLayout.setVisibility(View.VISIBLE);
						mPswLevelHighLayout.setVisibility(View.GONE);
					} else if (psdLevel == 3) {
						mPswLevelSmallLayout.setVisibility(View.GONE);
						mPswLevelMiddleLayout.setVisibility(View.GONE);
						mPswLevelHighLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * 更换密码
	 */
	private void changePsd() {

		mOldPsd = mOldPsdEt.getText().toString();
		mNewPsd = mNewPsdEt.getText().toString();

		String newPsdT = mNewPsdTEt.getText().toString();

		// The empty-field check comes first, so a blank field gets its own message rather than a
		// length error.
		if (TextUtils.isEmpty(mOldPsd) || TextUtils.isEmpty(mNewPsd)
				|| TextUtils.isEmpty(newPsdT)) {
			showToastById("R.string.change_password_input");
			return;
		}

		// isPwdUnValid returns true for an acceptable length, so the negation rejects an old
		// password that is out of range.
		if (!isPwdUnValid(mOldPsd)) {
			showToastById("R.string.login_oldpsw_error");
			return;
		}

		if (!isPwdUnValid(mNewPsd)) {
			showToastById("R.string.loginpsw_error");
			return;
		}

		// The confirmation must match exactly; it is compared only after the new password has
		// passed the length check.
		if (!mNewPsd.equals(newPsdT)) {
			showToastById("R.string.login_psw_repeat_error");
			return;
		}

		requestChangePassword();
	}

	/**
	 * 密码格式验证
	 * 
	 * @param pwd 待验证的密码
	 * @return 长度在6到20位之间时返回true
	 */
	private boolean isPwdUnValid(String pwd) {

		try {
			// The bounds are inclusive: 6 and 20 characters pass, while 5 or 21 fail; a null value
			// throws, is logged and gives false.
			if (pwd.length() >= 6 && pwd.length() <= 20) {
				return true;
			}
		} catch (Exception e) {
			TraceLogUtil.logException(e.toString());
		}

		return false;
	}

	private void requestChangePassword() {

		RequestManager.RequestListener listener = new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String result, String tag, int tagId) {

				dismissDialog();
				try {
					JSONObject returnJson = StringUtils.stringToJSONObject(result);

					if (!AppUtils.isDataError(returnJson)) {
						setRequestResult(returnJson);
					} else {
						// A missing code defaults to "999999", which matches no special case.
						String actionCode = returnJson.optString("ACTION_RETURN_CODE",
								"999999");
						// For code "100010" all three fields are cleared, so the user must type
						// everything again.
						if (actionCode.equals("100010")) {
							mOldPsdEt.setText("");
							mNewPsdEt.setText("");
							mNewPsdTEt.setText("");
						}

						ErrorReportUtils.reportError(ChangePasswordActivity.this, "DATA_ERROR",
								"USER_CHANGEPWD", "0", Thread.currentThread().getStackTrace()[2],
								AppUtils.getCommonError(returnJson));
						showToast(AppUtils.getCommonError(returnJson));
					}

				} catch (Exception e) {
					// A response that cannot be parsed or handled shows a parse-error toast; no
					// error report is sent for it.
					showToast(ResourceUtil.getAppStringById(ChangePasswordActivity.this,
							"R.string.parse_network_result_error"));
				}
			}

			@Override
			public void onRequest() {
				showDialog("正在修改密码，请稍候...");
			}

			@Override
			public void onError(String error, String tag, int tagId) {

				// Network failures are reported with a fixed network-error message before the
				// dialog is dismissed.
				ErrorReportUtils.reportError(ChangePasswordActivity.this, "NET_ERROR",
						"USER_CHANGEPWD", "0", Thread.currentThread().getStackTrace()[2],
						ResourceUtil.getAppStringById(ChangePasswordActivity.this,
								"R.string.network_error"));
				dismissDialog();
				showToast(ResourceUtil.getAppStringById(ChangePasswordActivity.this,
						"R.string.network_error"));
			}
		};

		// The handle is stored in mLoadControler, the same field that BankcardUpdateActivity
		// cancels on back.
		mLoadControler = AccountUtil.getInstance().requestChangePassword(mOldPsd, mNewPsd, listener);
	}

	/**
	 * 修改成功后的处理
	 * 
	 * @param returnJson 服务器返回结果
	 */
	private void setRequestResult(JSONObject returnJson) {
		// The password is saved before the toast and finish, so it is in place when this screen
		// closes.
		rememberPassword();
		showToastById("R.string.change_psw_success");

		finish();
	}

	private void rememberPassword() {

		// 当页面成功返回后，判断用户选择是否记住密码
		boolean isRemember = AccountUtil.getInstance().getInfoBoolean(this, "REMEMBER_PASSWORD");
		// The in-memory password is always updated; the saved "PASSWORD" entry changes only when
		// REMEMBER_PASSWORD is true.
		PayCommonInfo.userPsd = mNewPsd;
		if (isRemember) {
			AccountUtil.getInstance().rememberInfo(ChangePasswordActivity.this, "PASSWORD",
					mNewPsd);
		}
	}

}
