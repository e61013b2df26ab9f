/*
 * Starts a payment session for a calling app and turns the results of later screens into the
 * extras returned to that caller. onCreate starts the PaymentManager, then either passes a "DINFO"
 * string to the keyboard data flow or runs the order payment with "INFO". onActivityResult then
 * handles request codes 10, 11, 14 and 22. It returns "pay_result" or "out_result" extras and
 * finishes, except where it continues with a Bluetooth device or retries the keyboard read.
 */
package cn.com.privador.android.payment.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.privador.android.payment.PaymentManager;
import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

public class QDPaymentActivity extends BaseActivity {
	private PaymentManager mPaymentManager;

	/**
	 * Kept in a field so that request code 22 with result 1 can retry the keyboard read with the
	 * same data.
	 */
	private String dInfo = "";
	private String info = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qdpayment_activity);
		// The manager is started before the extras are handled, so the payment calls find it
		// running.
		getPaymentManager1();
		dealWithExtras();
	}

	private void dealWithExtras() {
		Intent intent = getIntent();
		dInfo = intent.getStringExtra("DINFO");
		// A non-empty "DINFO" selects the keyboard data flow and skips payment entirely.
		if (!TextUtils.isEmpty(dInfo)) {
			SystemUtil.getDataFromKeyboard(mInstance, dInfo);
		} else {
			pay(intent);
		}
	}

	private void pay(Intent intent) {
		// 获得支付码
		info = intent.getStringExtra("INFO");
		String sp = intent.getStringExtra("SP");
		// With no "SP" extra, the shared value defaults to "98".
		if (!TextUtils.isEmpty(sp)) {
			PayCommonInfo.sp = sp;
		} else {
			PayCommonInfo.sp = "98";
		}
		String mode = intent.getStringExtra("UPMP_MODE");
		// The UPMP mode is changed only when one is supplied; otherwise the existing PayCommonInfo
		// value stays.
		if (!TextUtils.isEmpty(mode)) {
			PayCommonInfo.setUpmpMode(mode);
		}
		SystemUtil.setF2Value(mInstance);
		SystemUtil.payByOrderId(mInstance, info, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes "pay_result" through unchanged and finishes; data.getExtras() must be non-null
		// when data is present.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			// 向商户返回支付结果信息
			Intent newIntent = new Intent();
			if (data != null) {
				newIntent.putExtra("pay_result", data.getExtras().getString(
						"pay_result"));
			}
			// Result code 0 equals Activity.RESULT_CANCELED, so callers must read the "pay_result"
			// extra rather than the code.
			setResult(0, newIntent);
			finish();
		}
		if (requestCode == 11) {
			// 向商户返回支付结果信息
			Intent newIntent = new Intent();
			if (resultCode == AppConfig.RESULTOK_CODE) {
				// An OK result that still carries a "msg" text is reported as "failure" together
				// with that message.
				if (data != null && !TextUtils.isEmpty(data.getStringExtra("msg"))) {
					newIntent.putExtra("pay_result", "failure");
					newIntent.putExtra("msg", data.getStringExtra("msg"));
				} else {
					newIntent.putExtra("pay_result", "success");
				}
			} else {
				newIntent.putExtra("pay_result", "failure");
			}
			setResult(0, newIntent);
			finish();
		}
		// Cancel reports failure; result 3 with data means a Bluetooth device was chosen, so it is
		// saved and the order payment continues.
		if (requestCode == 14) {
			if (resultCode == Activity.RESULT_CANCELED) {

				Intent newIntent = new Intent();
				newIntent.putExtra("pay_result", "failure");
				setResult(0, newIntent);
				finish();
			}
			if (resultCode == 3 && data != null) {
				PayCommonInfo.setBluetoothMac(data.getStringExtra("BLUETOOTH_MAC"));
				PayCommonInfo.setBluetoothName(data.getStringExtra("BLUETOOTH_NAME"));
				DeviceUtils.saveDeviceInfo(mContext,PayCommonInfo.deviceType,
						PayCommonInfo.deviceName,PayCommonInfo.connectMode,PayCommonInfo.bluetoothMac,
						PayCommonInfo.bluetoothName,PayCommonInfo.isSoftKeyboard);
				SystemUtil.getDeviceInfo(mContext);
				SystemUtil.payOrder(mInstance);
			}
		} else if (requestCode == 22) {
			if (resultCode == 1) {
				SystemUtil.getDataFromKeyboard(mInstance, dInfo);
			} else if (resultCode == 22) {
				String state = data.getStringExtra("state");
				String result = data.getStringExtra("result");
				Intent newIntent = new Intent();
				if (state.contentEquals("9000")) {
					newIntent.putExtra("out_result", result);
					setResult(Activity.RESULT_OK, newIntent);
				} else if (state.contentEquals("8E11")) {
					setResult(0, newIntent);
				} else {
					newIntent.putExtra("out_result", state + result);
					setResult(2, newIntent);
				}
				finish();
			}
		}
	}

	/**
	 * Creates the manager only on first use; the returned value is not used in this class.
	 */
	private PaymentManager getPaymentManager1() {
		if (mPaymentManager == null) {
			initPaymentManager();
		}
		return mPaymentManager;
	}

	private void initPaymentManager() {
		mPaymentManager = PaymentManager.getInstance(this);
		mPaymentManager.start();
	}
}
