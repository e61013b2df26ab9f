/*
 * Lets the user pick a saved card and pay with it. onCreate gets device info and then requests the
 * card list. If the list is empty, it goes straight to binding a new card; otherwise it fills the
 * gallery and reveals the gallery, the password field and the new-card button. Tapping the
 * password field opens the secret input screen, whose result fills the field and starts
 * bindcardPay. bindcardPay uses the card most recently reported by the gallery listener, then
 * routes a "0000" response to the success handler and any other code to the failure handler.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.privador.android.payment.activity.view.BankCardGallery;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.BankCardInfo;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.util.BankcardManagerUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;

import com.android.http.RequestManager;

import java.util.Map;

import org.json.JSONObject;

public class BankcardSelectActivity extends BaseActivity {
	private BankCardGallery mBankCardGallery;
	private View mPasswordLayout;
	private EditText mPasswordEdit;
	private Button mNewBankcardReadBtn;

	/**
	 * Lets anonymous listeners reach the activity as Context and result target.
	 */
	private final BankcardSelectActivity mInstance = this;

	/**
	 * Set only by the gallery listener and read by bindcardPay for the card number.
	 */
	private BankCardInfo mCurrentBankCardInfo;

	private GetSnAndPnListener getSnAndPnListener = new GetSnAndPnListener() {

		@Override
		public void onGetSnAndPnResult(JSONObject jsonObject) {
			dismissDialog();
			// A parsed device result containing "ERROR" stops the flow before any card list
			// request.
			if (PaymentUtil.getInstance().parseDeviceInfo(jsonObject).contains("ERROR")) {
				PaymentUtil.getInstance().parseDeviceInfoFailed(mInstance);
			} else {
				buildSearchCardlistMessage();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		setClickListener();
		PaymentUtil.getInstance().getDeviceInfo(mInstance, getSnAndPnListener);

	}

	private void initView() {
		setContentView(ResourceUtil.getLayoutId("R.layout.bankcard_select_layout"));
		TitleBarManager.create(mInstance).setTitle(ResourceUtil.getStringId("bankcard_select")).setLeftButton();
		mBankCardGallery = (BankCardGallery) findViewById(ResourceUtil.getId("R.id.bankcard_gallery"));
		mPasswordLayout = findViewById(ResourceUtil.getId("R.id.bankpass_layout"));
		mPasswordEdit = (EditText) findViewById(ResourceUtil.getId("R.id.bankpass_edit"));
		mNewBankcardReadBtn = (Button) findViewById(ResourceUtil.getId("R.id.new_bankcard_read_button"));
		// The widgets stay hidden until the card list arrives.
		invisibleView();

	}

	private void setClickListener() {
		mPasswordEdit.setOnClickListener(new SuperOnClickListener(mInstance, "输入密码") {

			@Override
			public void onClick(View v) {
				super.onClick(v);
				Intent intent = new Intent(mInstance, SecretInputActivity.class);
				// Request code 10; its result supplies the password and triggers payment.
				startActivityForResult(intent, 10);
			}

		});

		mNewBankcardReadBtn.setOnClickListener(new SuperOnClickListener(mInstance) {

			@Override
			public void onClick(View v) {
				super.onClick(v);
				bindCard();
			}
		});
	}

	/**
	 * Opens the reader for binding and paying with a new card; the request 12 result is forwarded
	 * and this screen closes.
	 */
	private void bindCard() {
		Intent intent = new Intent(mInstance, ReadCardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("bankcardManager", true);
		intent.putExtra("bindBankcardPay", true);
		startActivityForResult(intent, 12);
	}

	private void buildSearchCardlistMessage() {
		RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String result, String method, int nextPageFlag) {
				dismissDialog();
				// The flag is true here, where the list screen passes false.
				BankcardManagerUtil.getInstance().addList( mInstance, result, true);
				try {
					// With no saved cards, selection is skipped and binding starts at once.
					if (BankcardManagerUtil.getInstance().getBankcardListLen() == 0) {
						bindCard();
					} else {
						mBankCardGallery.setBankCardGallery(BankcardManagerUtil.getInstance().getBankcardList(), listener, true);
						visibleView();
					}
				} catch (Exception e) {
					// Any failure while filling the gallery shows a toast and closes the screen.
					showToast("未知错误，请稍候再试");
					finish();
				}
			}

			@Override
			public void onError(String resultCode, String method, int nextPageFlag) {
				dismissDialog();
				showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
				// Unlike the list screen, a network error closes this screen.
				finish();
			}

			@Override
			public void onRequest() {
				showDialog(ResourceUtil.getStringById(mInstance, "R.string.loading_bankcard_list"));
			}
		};

		mLoadControler = PaymentUtil.getInstance().buildSearchCardlistMessage(mInstance, requestListener);
	}

	private BankCardGallery.OnBankCardSelectListener listener = new BankCardGallery.OnBankCardSelectListener() {

		@Override
		public void onBankcardSelect(int position, BankCardInfo bankCardInfo) {
			mCurrentBankCardInfo = bankCardInfo;
		}
	};

	private void bindcardPay() {
		RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String result, String method, int nextPageFlag) {
				dismissDialog();
				// An empty or unparseable response shows the failure reason, stores RESULTOK_CODE
				// both globally and as this screen's result, then finishes.
				if (TextUtils.isEmpty(result)) {
					showToast(ResourceUtil.getAppStringById(mInstance, "R.string.pay_fail_reason"));
					AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
					setResult(AppConfig.RESULTOK_CODE);
					finish();
					return;
				}
				Map<String, Object> dataList = MessageRequestUtil.getIntance(mInstance).parseResponse(result);
				if (dataList == null) {
					showToast(ResourceUtil.getAppStringById(mInstance, "R.string.pay_fail_reason"));
					AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
					setResult(AppConfig.RESULTOK_CODE);
					finish();
					return;
				}

				String respCode = (String) dataList.get("respCode");
				// "0000" means paid, and the order number goes to the success handler; any other
				// code goes to payFail along with the toast text.
				if ("0000".equals(respCode)) {
					SystemUtil.paySuccess(mInstance, (String) dataList.get("orderNo"), 1, true);
				} else {
					SystemUtil.payFail(mInstance, 1, SystemUtil.toastResult(dataList), respCode);
				}

			}

			@Override
			public void onError(String resultCode, String method, int nextPageFlag) {
				dismissDialog();
				// A network error here leaves the screen open with the entered password intact.
				showToast(ResourceUtil.getAppStringById(mInstance, "R.string.network_error"));
			}

			@Override
			public void onRequest() {
				showDialog(ResourceUtil.getAppStringById(getContext(), "R.string.paying"));

			}
		};
		// The password is read from the field that onActivityResult just filled.
		mLoadControler = PaymentUtil.getInstance().bindcardPay(mInstance, mCurrentBankCardInfo.getCardNo(), mPasswordEdit.getText().toString(), requestListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null data means no password came back, so the screen closes; non-null data starts
		// payment even when psw is empty, and the field keeps its earlier text.
		if (requestCode == 10) {
			if (null != data) {
				String psw = data.getStringExtra("psw");
				if (!TextUtils.isEmpty(psw)) {
					mPasswordEdit.setText(psw);
				}
				bindcardPay();
			} else {
				showToast(ResourceUtil.getStringById(mInstance, "R.string.get_bankcard_psw_failed"));
				finish();
			}
		} else if (requestCode == 11) {
			// Clears the password and forwards the result code; the screen closes if that code,
			// the global RESULT_CODE, or the device SN failure flag signals completion.
			mPasswordEdit.setText("");
			setResult(resultCode);
			if (resultCode == AppConfig.RESULTOK_CODE || AppConfig.RESULT_CODE == AppConfig.RESULTOK_CODE || AppConfig.isGetDeviceSNFailed) {
				finish();
			}
		} else if (requestCode == 12) {
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the layout's space reserved while the list loads.
	 */
	private void invisibleView() {
		mBankCardGallery.setVisibility(View.INVISIBLE);
		mPasswordLayout.setVisibility(View.INVISIBLE);
		mNewBankcardReadBtn.setVisibility(View.INVISIBLE);
	}

	private void visibleView() {
		mBankCardGallery.setVisibility(View.VISIBLE);
		mPasswordLayout.setVisibility(View.VISIBLE);
		mNewBankcardReadBtn.setVisibility(View.VISIBLE);
	}

}
