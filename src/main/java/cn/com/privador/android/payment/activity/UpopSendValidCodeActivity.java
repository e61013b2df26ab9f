/*
 * The last card-payment step shows the masked card number and reserved phone taken from the
 * intent, and lets the user request an SMS code and submit it. The send button passes the stored
 * phone to SystemUtil.sendMessage. Submit requires a non-empty code, stores it in PayCommonInfo,
 * then calls SystemUtil.payOrder. Whatever result later comes back to onActivityResult is
 * forwarded with setResult and the screen closes, so UpopBankcardListActivity decides what happens
 * next.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.SystemUtil;

public class UpopSendValidCodeActivity extends BaseActivity {

	private EditText mCheckCodeEdit;
	private Button mCheckCodeButton, mSubmitButton;
	private TextView mBankcardNoView, mPhoneNumberView;
	/**
	 * Kept in a field because the send-code click needs it later; the card number is only
	 * displayed.
	 */
	private String mPhoneNumber; // 银行卡预留手机号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first, since initData writes into the views it finds.
		initView();
		initData();

	}

	private void initView() {
		setContentView(R.layout.upop_send_validcode_activity);
		TitleBarManager.create(mInstance).setLeftButton().setTitle("付 款");
		mBankcardNoView = (TextView) findViewById(R.id.bankcard_no);
		mPhoneNumberView = (TextView) findViewById(R.id.phone_number);
		mCheckCodeEdit = (EditText) findViewById(R.id.checkcode_et);
		mCheckCodeButton = (Button) findViewById(R.id.checkcode_btn);
		mSubmitButton = (Button) findViewById(R.id.submit_btn);
		setClickListener();
	}

	private void initData() {
		Intent intent = getIntent();
		mPhoneNumber = intent.getStringExtra("phone");
		mBankcardNoView.setText(SystemUtil.getBankNoWithStar(intent.getStringExtra("cardNo")));
		mPhoneNumberView.setText(SystemUtil.getPhoneNumberWithStar(mPhoneNumber));
	}

	private void setClickListener() {
		mCheckCodeButton.setOnClickListener(new SuperOnClickListener(this) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				SystemUtil.sendMessage(mInstance, mPhoneNumber);
			}
		});
		mSubmitButton.setOnClickListener(new SuperOnClickListener(this) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				String checkCode = mCheckCodeEdit.getText().toString();
				// An empty code only shows a toast; nothing is stored and no payment starts.
				if (TextUtils.isEmpty(checkCode)) {
					showToast("请输入验证码");
				} else {
					// The code is placed in shared PayCommonInfo before payOrder is called.
					PayCommonInfo.setPhoneValidCode(checkCode);
					SystemUtil.payOrder(mInstance);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code is forwarded, including cancellation, and requestCode is ignored.
		setResult(resultCode);
		finish();
	}



}
