/*
 * Shows a swipeable guide in a window without a title bar and closes it half a second after the
 * close button is tapped. The page-change callback is empty, so switching pages triggers no extra
 * work.
 */
package cn.com.privador.android.payment.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.activity.view.GuideScrollLayout;
import cn.com.privador.android.payment.common.util.ResourceUtil;

/**
* 应用主界面使用说明
*/
public class UserGuideActivity extends Activity implements View.OnClickListener {

    private GuideScrollLayout mScrollLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this call before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("R.layout.activity_appintro"));

        init();

    }

    private void init() {
        mScrollLayout = (GuideScrollLayout) findViewById(ResourceUtil.getId("R.id.guide_layout"));
        // The listener ignores the page index it receives.
        mScrollLayout.SetOnViewChangeListener(new GuideScrollLayout.OnViewChangeListener() {
            public void OnViewChange(int view) {

            }
        });
        // Only close_button1 is routed to this activity's onClick.
        findViewById(R.id.close_button1).setOnClickListener(this);
    }
    

	@Override
	public void onClick(View v) {	
		// finish runs 500 ms later on the main thread; each tap posts another delayed finish.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 500);
	}


}
