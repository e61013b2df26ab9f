/*
 * Wraps a second ProgressDialog, created lazily by showDialog, and sends message and key-listener
 * calls to it rather than to this object. The first showDialog creates it and shows it as
 * non-cancelable. Later calls only change the message and show it again on the UI thread.
 * dismissDialog hides it while the activity is still alive. getHandler exposes a handler that
 * turns UPLOAD_OK and UPLOAD_ERR messages into StateListener calls, so the listener must be set
 * before those messages arrive.
 */
package cn.com.privador.android.payment.common.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import cn.com.privador.android.payment.activity.BaseActivity;

/**
 *1.create
 *2.setStateListenter
 *3.showDialog
 *4.dismissDialog
 */
public class ECProgressDialog extends ProgressDialog{
	public static final int UPLOADING = 0;
	public static final int UPLOAD_OK = 1;
	public static final int UPLOAD_ERR = -1;

	private StateListener mStateListener;
	// 进度条窗口
	private ProgressDialog mProgressDialog = null;
	private BaseActivity mActivity = null;

	public ECProgressDialog(BaseActivity activity) {
		super(activity);
		mActivity = activity;
	}

	public ECProgressDialog(BaseActivity activity, int theme) {
		super(activity, theme);
		mActivity = activity;
	}

	public void showDialog(String msg) {
		// 显示进度条
		if(!mActivity.isFinishing()) {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(mActivity, "", msg);
				mProgressDialog .setCancelable(false);
				mProgressDialog .setCanceledOnTouchOutside(false);
			}else
			{
				mProgressDialog.setMessage(msg);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.show();
					}
				});
			}
		}
	}

	public void setStateListener(StateListener listener) {
		mStateListener = listener;
	}

	public void setMessage(String message)
	{
		mProgressDialog.setMessage(message);
	}

	@Override
	public void setOnKeyListener(DialogInterface.OnKeyListener l) {
		mProgressDialog.setOnKeyListener(l);
	}


	public void dismissDialog(){
		try {
			// Dismisses only a dialog that exists and is showing while the activity is alive; any
			// exception is printed and not rethrown.
			if(!mActivity.isFinishing()&&mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// UPLOADING is accepted but does nothing; UPLOAD_ERR expects a String reason in obj.
			if(msg.what == UPLOADING) {
			}else if(msg.what == UPLOAD_OK) {
				mStateListener.onSucess();
			}else if(msg.what == UPLOAD_ERR){
				mStateListener.onFailure((String)msg.obj);
			}
		}
	};

	public Handler getHandler()
	{
		return mHandler;
	}

	public interface StateListener {
		void onSucess();
		void onFailure(String ret);
	}


}
