/*
 * Shows the outcome of a transfer using the "response" string extra. initData classifies the
 * response as success or failure, tips switches the texts, colour and icon to match, and the order
 * fields are filled from the shared static PayCommonInfo values. initView must run before initData
 * because initData and tips write into the views that initView looks up. The screen reports
 * RESULTOK_CODE for either outcome, both through setResult and through the shared
 * AppConfig.RESULT_CODE, which UpopBankcardListActivity checks in its onActivityResult.
 */
package cn.com.privador.android.payment.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import java.util.Map;

/**
 * 转账结果页面
 */
public class TransferPayResultActivity extends BaseActivity {
	/**
	 * Each view is looked up once in initView and then written by initData and tips.
	 */
	private TextView orderId, receiveCardNo, payCardNo, money, successTips, description;
	private ImageView imageView;
	private Button button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();

	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		// The layout and the ids below are resolved by name through ResourceUtil, so every
		// looked-up name must exist in this layout.
		setContentView(ResourceUtil.getLayoutId("R.layout.transfer_pay_result"));
		orderId = (TextView) findViewById(ResourceUtil.getId("order_id"));
		receiveCardNo = (TextView) findViewById(ResourceUtil.getId("receive_bankcard_no"));
		payCardNo = (TextView) findViewById(ResourceUtil.getId("pay_bankcard_no"));
		money = (TextView) findViewById(ResourceUtil.getId("money"));
		successTips = (TextView) findViewById(ResourceUtil.getId("success_tips"));
		imageView = (ImageView) findViewById(ResourceUtil.getId("imageView"));
		description = (TextView) findViewById(ResourceUtil.getId("description"));
		button = (Button) findViewById(ResourceUtil.getId("submit_btn"));
		// The button only closes the screen, because the result is already set in initData.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Success needs every step to pass. A missing or empty response fails, and any text
		// containing "ERROR" fails without being parsed. Otherwise the parsed map must be non-null
		// and its respCode must equal "0000" exactly. For example, a parsed respCode of "0001"
		// shows the failure texts.
		String response = getIntent().getStringExtra("response");
		if (!TextUtils.isEmpty(response)) {
			if (response.contains("ERROR")) {
				tips(false);

			} else {
				Map<String, Object> result = MessageRequestUtil.getIntance(this).parseResponse(response);
				if (result == null) {
					tips(false);
				} else {
					String respCode = (String) result.get("respCode");
					if ("0000".equals(respCode)) {
						tips(true);
					} else {
						tips(false);
					}
				}
			}
		} else {
			tips(false);
		}
		// The order details come from shared PayCommonInfo, not from the response, and are shown
		// for both outcomes.
		orderId.setText(PayCommonInfo.thirdOrderNo);
		// transMoney is formatted by moneyFormatFromCent, so it is held in cents, and a yuan sign
		// is prefixed.
		money.setText("￥ "+ToolUtils.moneyFormatFromCent(PayCommonInfo.transMoney));
		receiveCardNo.setText(SystemUtil.getBankNoWithStar(PayCommonInfo.receiveNo));
		payCardNo.setText(SystemUtil.getBankNoWithStar(PayCommonInfo.payAccount));
		
		// This runs after either branch, so a failed transfer also reports the OK code.
		AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
		setResult(AppConfig.RESULTOK_CODE);
	}

	/**
	 * 
	 * 设置提示
	 * @param isSuccess
	 *            是否交易成功
	 */
	private void tips(boolean isSuccess) {
		// Only the texts, the colour and the icon change; the icon drawables are looked up by
		// name.
		if (isSuccess) {
			successTips.setText("转账受理成功");
			successTips.setTextColor(Color.parseColor("#319A31"));
			description.setText("您的转账受理已成功");
			button.setText("支付完成，返回首页");
			imageView.setBackgroundResource(ResourceUtil.getDrawableId("icon_msg_true"));
		} else {
			successTips.setText("转账操作失败");
			successTips.setTextColor(Color.parseColor("#FF6500"));
			description.setText("具体原因请联系客户");
			button.setText("返回支付界面，重新支付");
			imageView.setBackgroundResource(ResourceUtil.getDrawableId("icon_msg_false"));
		}

	}

}
