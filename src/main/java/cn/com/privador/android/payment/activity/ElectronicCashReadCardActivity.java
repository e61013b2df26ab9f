/*
 * Card-reading screen that shows the card layout and gives ElectronicCashUtil a listener, through
 * which the utility drives toasts, the progress dialog and the final outcome. The success and
 * failure callbacks run on the UI thread, set both the static AppConfig.RESULT_CODE and this
 * activity's result, and usually close the screen. Results coming back from a child activity are
 * passed straight through as this screen's own result.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.util.ElectronicCashUtil;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;

public class ElectronicCashReadCardActivity extends BaseActivity {

	private static final String TAG = "ElectronicCashReadCardActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qpboc_card);

		ElectronicCashUtil.getInstance().connectDevice(mInstance,
				new ElectronicCashUtil.ViewHandlerListener() {
					@Override
					public void showToast(final String text) {
						// Posted with runOnUiThread so the toast runs on the UI thread whatever
						// thread the utility calls back from.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mInstance.showToast(text);
							}
						});
					}

					@Override
					public void showDialog(String text) {
						mInstance.showDialog(text);
					}

					@Override
					public void dismissDialog() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mInstance.dismissDialog();
							}
						});
					}

					@Override
					public void backSuccess(final String text) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtil.d(TAG, text);
								// Static flags on ElectronicCashUtil pick the outcome in this
								// order: upload-only returns the back code, upload hands the order
								// number to SystemUtil.paySuccess without finishing here, and
								// anything else returns OK.
								if(ElectronicCashUtil.mIsOnlyUpload){
									mInstance.showToast(text);

									AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
									setResult(AppConfig.RESULTBACK_CODE);
									finish();
								}else if(ElectronicCashUtil.mIsUpload){
									SystemUtil.paySuccess(mInstance, ElectronicCashUtil.mOrderNo, 1, true);
								}else{
									mInstance.showToast(text);

									AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
									mInstance.setResult(AppConfig.RESULTOK_CODE);
									mInstance.finish();
								}
							}
						});
					}

					@Override
					public void backFail(final String text) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtil.d(TAG, text);

								mInstance.showToast(text);

								// Every failure returns the back code, whatever the flags are.
								AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
								setResult(AppConfig.RESULTBACK_CODE);
								finish();
							}
						});
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever code the child activity returned becomes this screen's result before it closes.
		setResult(resultCode);
		finish();
	}
}
