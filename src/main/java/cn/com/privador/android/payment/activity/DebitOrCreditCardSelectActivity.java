/*
 * Lets the user declare the card as debit or credit before payment continues. Each button stores a
 * code in PayCommonInfo.cardType ("01" debit, "02" credit) and starts the fee lookup through
 * SystemUtil.searchCharge. The result of that flow comes back through onActivityResult. There this
 * screen either stays open for another choice or passes the result code on and closes.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;

/**
 * 类名
 * DebitOrCreditCardSelectActivity
 * 
 * 类描述
 * 
 * 选择借贷记调转界面
 *
 */
public class DebitOrCreditCardSelectActivity extends BaseActivity {

	private Button mDebitBtn;
	private Button mCreditBtn;
	/**
	 * Used as the context by the anonymous click listeners and by the title bar.
	 */
	private final DebitOrCreditCardSelectActivity mInstance = this;

	private RelativeLayout titleBarLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		setClickListener();
	}
	
	private void initView() {
		setContentView(ResourceUtil
				.getLayoutId("R.layout.debitorcreditcard_select_layout"));
		TitleBarManager.create(mInstance).setTitle("选择卡类型").setLeftButton();
		mDebitBtn = (Button)findViewById(ResourceUtil.getId("R.id.debit_card_btn"));
		mCreditBtn = (Button)findViewById(ResourceUtil.getId("R.id.credit_card_btn"));
		
		// With this flag set, both buttons get the same selector background and white text in
		// place of the layout's styling.
		if(AppConfig.IS_E_ISTICS){
			mDebitBtn.setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.debitor_card_button_selector"));
			mDebitBtn.setTextColor(Color.WHITE);
			mCreditBtn.setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.debitor_card_button_selector"));
			mCreditBtn.setTextColor(Color.WHITE);
		}
	}
	
	private void setClickListener() {
		mDebitBtn.setOnClickListener(new SuperOnClickListener(mInstance){
			@Override
			public void onClick(View v) {
				super.onClick(v);
				PayCommonInfo.cardType = "01";
				//查询费率
				SystemUtil.searchCharge(mInstance);
			}
		});
		
		mCreditBtn.setOnClickListener(new SuperOnClickListener(mInstance){
			@Override
			public void onClick(View v) {
				super.onClick(v);
				PayCommonInfo.cardType = "02";
				//查询费率
				SystemUtil.searchCharge(mInstance);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int mResultCode, Intent data) {
		super.onActivityResult(requestCode, mResultCode, data);
		// The returned code is passed to this screen's caller whether or not the screen closes.
		setResult(mResultCode);
		// The screen stays open only when the returned code and AppConfig.RESULT_CODE both differ
		// from RESULTOK_CODE and the error code is "0168", so the user can pick again. The error
		// code is cleared on both paths so a stale value cannot keep a later return open.
		if (mResultCode != AppConfig.RESULTOK_CODE && AppConfig.RESULT_CODE != AppConfig.RESULTOK_CODE
				&& "0168".equals(AppConfig.cardTypeErrorResponse)) {//卡号所属卡类型与用户所选类型不符
			AppConfig.cardTypeErrorResponse = "";
		}else{
			AppConfig.cardTypeErrorResponse = "";
			finish();
		}
	}
}
