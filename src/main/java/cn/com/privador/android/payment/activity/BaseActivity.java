/*
 * Gives every screen a shared progress dialog, toasts and a slot for one pending request. The show
 * and dismiss calls may come from any thread. They set the flags at once on the caller's thread
 * and post the dialog work to the UI thread, so isDialogShowing reports the last request rather
 * than what is on screen. A cancelable dialog closed with Back also cancels mLoadControler, and
 * onDestroy closes the dialog and cancels the request.
 */
package cn.com.privador.android.payment.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.com.privador.android.payment.PaymentBase;
import cn.com.privador.android.payment.common.util.ECProgressDialog;
import cn.com.privador.android.payment.common.util.ResourceUtil;

import com.android.http.LoadControler;

/**
 * 界面基类：自身引用、当前请求（界面关闭时取消）、进度对话框和提示
 */
public class BaseActivity extends PaymentBase {
	public BaseActivity mInstance;
	public Context mContext;
	/** 当前未完成的请求，界面销毁时取消 */
	public LoadControler mLoadControler;

	private ECProgressDialog mProgressDialog;
	private boolean mDialogShowing = false;
	private boolean mDialogCancelable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		mContext = this;
		ResourceUtil.init(this);
	}

	public Context getContext() {
		return mContext;
	}

	public void showDialog() {
		showDialog(ResourceUtil.getStringById(this, "R.string.data_loading"), false);
	}

	public void showDialog(boolean cancelable) {
		showDialog(ResourceUtil.getStringById(this, "R.string.data_loading"), cancelable);
	}

	public void showDialog(String msg) {
		showDialog(msg, false);
	}

	/**
	 * @param cancelable 为true时可按返回键关闭，并取消当前请求
	 */
	public void showDialog(final String msg, boolean cancelable) {
		mDialogShowing = true;
		mDialogCancelable = cancelable;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped once the activity is finishing, so a late call from a background thread
				// does nothing.
				if (isFinishing()) {
					return;
				}
				// The dialog is built once and reused. Its key listener reads mDialogCancelable
				// when Back is pressed, so the latest showDialog call decides whether Back may
				// close it.
				if (mProgressDialog == null) {
					mProgressDialog = new ECProgressDialog(BaseActivity.this);
					mProgressDialog.showDialog(msg);
					mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Only the key-up of Back acts, so one press closes the dialog and
							// cancels the request once.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
									&& mDialogCancelable) {
								dismissDialog();
								cancelRequest();
								return true;
							}
							return false;
						}
					});
				} else {
					mProgressDialog.showDialog(msg);
				}
			}
		});
	}

	public void dismissDialog() {
		mDialogShowing = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismissDialog();
				}
			}
		});
	}

	public boolean isDialogShowing() {
		return mDialogShowing;
	}

	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * @param name 字符串资源名，如"R.string.network_error"
	 */
	public void showToastById(String name) {
		showToast(ResourceUtil.getStringById(this, name));
	}

	/**
	 * Clearing the field makes a second call do nothing, for example Back followed by onDestroy.
	 */
	private void cancelRequest() {
		if (mLoadControler != null) {
			mLoadControler.cancel();
			mLoadControler = null;
		}
	}

	@Override
	protected void onDestroy() {
		// This already runs on the UI thread, so the dialog is closed directly instead of through
		// runOnUiThread.
		if (mProgressDialog != null) {
			mProgressDialog.dismissDialog();
		}
		mDialogShowing = false;
		cancelRequest();
		super.onDestroy();
	}
}
