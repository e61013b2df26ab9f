/*
 * Shows a modal progress dialog that downloads a file while it is visible and reports the outcome.
 * setParams supplies the URL and target path, and show starts a DownloadThread that reports back
 * through the handler field. Progress messages update the percentage text and the bar, while
 * completion and failure go to the StateListener. The negative button cancels that thread before
 * running the caller's own listener, so setParams and setStateListener should be called before
 * show.
 */
package cn.com.privador.android.payment.common.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.io.File;

/**
 * 下载软件dialog工具 
 */
public class UpdateDialogUtils extends BaseDialog {
	private TextView pctText;
	private TextView msgText;
	private ProgressBar pb;
	private DownloadThread thread;
	private StateListener listener;
	
	/**
	 * Handles messages from the DownloadThread that show passes this handler to. A what of 0
	 * carries the percent as a String, e.g. "42" shows "42%" and sets the bar to 42 of 100. A what
	 * of 1 means success, and any other value is treated as failure with a String reason in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				// 更新进度条
				String pct = (String)msg.obj;
				pctText.setText(pct + "%");
				pb.setProgress(Integer.parseInt(pct));
			}else if(msg.what == 1) {
				listener.onSucess();
			}else {
				listener.onFailure((String)msg.obj);
			}
		}
		
	};
	
	public UpdateDialogUtils(Context context) {
		super(context);
		
		int layoutId = ResourceUtil.getLayoutId("R.layout.com_dialog_progress");
		View contentView = getInfater().inflate(layoutId, null);
		
		int msgTextId = ResourceUtil.getId("R.id.dialog_message");
		int pctTextId = ResourceUtil.getId("R.id.pct_message");
		int pbId = ResourceUtil.getId("R.id.progressBar1");
		msgText = (TextView)contentView.findViewById(msgTextId);
		pctText = (TextView)contentView.findViewById(pctTextId);
		pb = (ProgressBar)contentView.findViewById(pbId);
		// Matches the percent scale the handler receives, so a value of 100 fills the bar.
		pb.setMax(100);
		
		addContentView(contentView, null);
	}
	
	@Override
	protected void addContentView(View view, ViewGroup.LayoutParams params) {
		super.addContentView(view, params);
	}
	
	public void setMessage(int resid) {
		setMessage(context.getString(resid));
	}
	public void setMessage(CharSequence msg) {
		msgText.setText(msg);
	}
	
	private String downloadUrl;
	private String fileName;
	public void setParams(String url, String file) {
		this.downloadUrl = url;
		this.fileName = file;
	}
	
	@Override
	public void show() {
		super.show();
		
		// fileName comes from setParams, and every call to show starts a fresh thread.
		File file = new File(fileName);
		thread = new DownloadThread(downloadUrl, file, handler);
		thread.start();
	}
	
	//设置取消按钮及监听事件
	public void setNegativeButton(int resId, final ButtonClickListener buttonListener) {
		setNegativeButton(context.getString(resId),buttonListener);
	}
	@Override
	public void setNegativeButton(CharSequence text, final ButtonClickListener buttonListener) {
		super.setNegativeButton(text, new ButtonClickListener() {
			
			@Override
			public void onButtonClick(int btn, View v) {
				// Stops the download before handing the click on to the caller's listener; thread
				// is only set once show has run.
				thread.cancel();
				buttonListener.onButtonClick(btn, v);
			}
		});
	}
	
	public void setStateListener(StateListener listener) {
		this.listener = listener; 
	}
	
	public interface StateListener {
		void onSucess();
		void onFailure(String ret);
	}
}
