/*
 * Collects a numeric password from a grid keypad and returns it to the calling activity, and ends
 * the screen after a period without key presses. Each key press updates two parallel buffers: the
 * real digits, and one ● per digit. The checkbox chooses which buffer the text view shows. A Timer
 * thread decrements a shared counter each second and posts messages to a main-thread Handler. The
 * Handler updates the seconds label or, at zero, stops the timer and shows a timeout dialog.
 */
package cn.com.privador.android.payment.activity;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.privador.android.payment.activity.view.SecretInputAdapter;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 数字密码键盘
 */
public class SecretInputActivity extends BaseActivity {

	protected static final String TAG = "SecretInput";
	
	private GridView gridView;
	private TextView inputText;
	private CheckBox showpsw;
	/**
	 * Holds the digits actually typed; hide mirrors it with one ● per digit, so both change
	 * together and keep the same length.
	 */
	private StringBuffer sbf = new StringBuffer();
	private StringBuffer hide = new StringBuffer();
	
	//密码长度
	private int len = 6;
	
	private TextView safety_seconds;
	private LinearLayout text_safety;
	private boolean isshowpsw;
	
	/**
	 * Seconds left before timeout; reset by the key listener under lock and decremented by the
	 * timer thread.
	 */
	private int num = 30;
	private Object lock = new Object();
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Message codes for mHandler: OPEN_TIMER carries the remaining seconds in arg1, and
	 * CLOSE_TIMER means the countdown reached zero.
	 */
	private static final int OPEN_TIMER = 0;
	private static final int CLOSE_TIMER = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId("R.layout.secretinput"));
		initUI();
	}

	private void initUI() {
		TitleBarManager.setTitle(this, "输入密码");
		text_safety = (LinearLayout) findViewById(ResourceUtil.getId("R.id.text_safety"));
		safety_seconds = (TextView) findViewById(ResourceUtil.getId("R.id.safety_seconds"));
		gridView = (GridView)findViewById(ResourceUtil.getId("R.id.inputkeys"));
		inputText = (TextView)findViewById(ResourceUtil.getId("R.id.inputtext"));
		showpsw = (CheckBox)findViewById(ResourceUtil.getId("R.id.showpsw"));
		
		text_safety.setVisibility(View.VISIBLE);
		String defaultPsw = "";
		if(!TextUtils.isEmpty(defaultPsw)){
			sbf.append(defaultPsw);
			for(int i=0;i<defaultPsw.length();i++){
				hide.append("●");
			}
			if(isshowpsw){
				inputText.setText(sbf.toString());
			}else{
				inputText.setText(hide.toString());
			}
			
		}
		inputText.setText("");
		/**启动安全倒计时*/
		startTimer();
		
		gridView.setScrollContainer(true);
		gridView.setSelector(new ColorDrawable(0x000000));
		//设置适配器
		gridView.setAdapter(new SecretInputAdapter(this));
		//设置数字键盘点击事件
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				//输入任意键，重置倒计时
				synchronized (lock) {
					// Set to 31, not 30, because the next tick decrements before displaying, so 31
					// becomes 30 and the label shows the full 30 seconds again.
					num = 31;
				}
				vibrator();
				
				// Positions 0 to 9 are digit keys whose adapter item is appended, 10 deletes the
				// last digit and 11 confirms.
				switch(position){
					//数字键盘
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						// Digits are ignored once len characters are stored; a len of -1 lifts the
						// limit.
						if (sbf.length() < len || len == -1) {
							sbf.append(parent.getAdapter().getItem(position));
							hide.append("●");
							
							if(isshowpsw){
								inputText.setText(sbf.toString());
							}else{
								inputText.setText(hide.toString());
							}
						}
						break;
					case 10:
						if (sbf.length() > 0) {
							sbf.deleteCharAt(sbf.length() - 1);
							hide.deleteCharAt(hide.length() - 1);
							if(isshowpsw){
								inputText.setText(sbf.toString());
							}else{
								inputText.setText(hide.toString());
							}
						}
						break;
					case 11:
						 // Confirm accepts exactly six digits; otherwise a toast is shown and the
						 // entry stays as it is.
						 if (TextUtils.isEmpty(sbf.toString())||sbf.toString().length()!=6) {
							 showToast(ResourceUtil.getStringById(SecretInputActivity.this, "R.string.six_password"));
							 return;
						 }  else {
							Intent intent = new Intent();
							intent.putExtra("psw", sbf.toString());
							// Returns result code 1 with the digits under the "psw" extra; the
							// timer is cancelled before finishing so no later tick raises the
							// timeout dialog.
							SecretInputActivity.this.setResult(1, intent);
							closeTimer();
							//关闭Activity
							SecretInputActivity.this.finish();
						}
						break;
				}
			}
		});
		gridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {  
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,  
					long id) { 
				vibrator();
				// A long press on the delete key clears the whole entry at once.
				switch (position) {
					case 10:
						if (sbf.length() > 0) {
							sbf.delete(0,sbf.length());
							hide.delete(0,hide.length());
							if(isshowpsw){
								inputText.setText(sbf.toString());
							}else{
								inputText.setText(hide.toString());
							}
						}
						
						
						break;
		
					default:
						break;
				}
				return false;  
			}  
		});  
		
		showpsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Toggling re-renders from the existing buffers, so no digits are lost.
				isshowpsw = isChecked;
				if(isshowpsw){
					inputText.setText(sbf.toString());
				}else{
					inputText.setText(hide.toString());
				}
			}
		});
	}
	
	//震动25毫秒
	private void vibrator(){
		Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(25);
	}
	
	@Override
	public void onBackPressed(){
		// Only the confirm button cancels the timer and returns AppConfig.RESULTBACK_CODE; any
		// other button keeps the screen open.
		BaseDialog.ButtonClickListener exitListener = new BaseDialog.ButtonClickListener(){
			@Override
			public void onButtonClick(int which, View buttonView){
				if(which == BaseDialog.BUTTON_CONFIRM){
					closeTimer();
					setResult(AppConfig.RESULTBACK_CODE);
					finish();
				}
			}
		};
		DialogUtils.showTextDialog(this,"密码未输入，您确定要退出吗？",exitListener);
	}
	
	/**
	 * Built on the main thread with the activity, so it handles messages there and may touch views
	 * although the TimerTask posts from the Timer's thread.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case OPEN_TIMER:
					safety_seconds.setText(msg.arg1 + "");
					break;
				case CLOSE_TIMER:
					closeTimer();
					showUnsafetyDialog();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	private void startTimer(){
		// Does nothing while a timer exists, so repeated calls never start a second countdown.
		if(mTimer == null){
			mTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					Message msg = new Message();
					if(num > 0){
						synchronized (lock) {
							num--;
						}
						
						msg.what = OPEN_TIMER;
						msg.arg1 = num;
					}else{
						msg.what = CLOSE_TIMER;
					}
					mHandler.sendMessage(msg);
				}
			};
			mTimer = new Timer();
			// First tick after one second, then every second; from 30 the label reads 29 down to
			// 0, and the following tick sends CLOSE_TIMER.
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}
	private void showUnsafetyDialog() {
		// The timeout dialog's single button ends the screen with the same result code as backing
		// out.
		BaseDialog.ButtonClickListener gestureCreateFailListener = new BaseDialog.ButtonClickListener() {
			@Override
			public void onButtonClick(int which, View view) {
				closeTimer();
				setResult(AppConfig.RESULTBACK_CODE);
				finish();
			}
		};
		DialogUtils.showTextSingleDialog(this, ResourceUtil.getStringById(this, "R.string.oper_timeout"), gestureCreateFailListener);
	}
	
	/**
	 * Null checks make repeated calls no-ops.
	 */
	private void closeTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		closeTimer();
		// Drops ticks posted before cancellation, so a late CLOSE_TIMER cannot open a dialog on a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
