/*
 * Splash screen: it sets the shared SP value and the F2 value, waits 1.5 seconds, then runs the
 * app update check. A network error shows a one-button dialog that exits the app, and a successful
 * response is passed unchanged to SystemUtil.checkAppupdateResult.
 */
package cn.com.privador.android.payment.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;

import com.android.http.RequestManager;

/**
 * 类描述： 加载页面
 */
public class LoadingPageActivity extends BaseActivity {
	//提示文本
	private TextView mNoteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId("R.layout.activity_loading"));
		mNoteText = (TextView)findViewById(ResourceUtil.getId("R.id.note_text"));
		//初始化SP
		PayCommonInfo.setSp(AppConfig.APP_SP);
		//获得F2 KEY
		SystemUtil.setF2Value(mInstance);
		// The Handler is created on the main thread, so after 1500 ms checkAppupdate runs there
		// and may set the note text.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				checkAppupdate();
			}
		}, 1500);
	}

	/**
	 * 检测更新版本
	 */
	private void checkAppupdate() {
		mNoteText.setText(ResourceUtil.getStringById(this,"R.string.app_checkupdate"));
		// The request runs with tag 0, and its returned controller is kept in mLoadControler.
		mLoadControler = SystemUtil.checkAppupdate(new RequestManager.RequestListener() {
			@Override
			public void onError(String error, String path, int tag) {
				LogUtil.d("检测版本更新", error);
				DialogUtils.showTextSingleDialog(LoadingPageActivity.this,
						ResourceUtil.getStringById(LoadingPageActivity.this, "R.string.app_network_unreachable") , new BaseDialog.ButtonClickListener() {
							@Override
							public void onButtonClick(int button, View v) {
                                // Whichever button is pressed, the app exits, because startup
                                // cannot go on without the check.
                                SystemUtil.appExit(LoadingPageActivity.this);
							}
						});
			}
			
			@Override
			public void onRequest() {
				
			}

            @Override
            public void onSuccess(String resutlt, String path, int tag) {
                // All parsing and any update prompt are left to checkAppupdateResult.
                SystemUtil.checkAppupdateResult(LoadingPageActivity.this,resutlt);
            }
        },0);
	}

}
