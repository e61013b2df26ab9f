/*
 * Adds a title bar above an activity's content and configures it through chained setters. The
 * constructor finds the bar by its tag or, the first time, inserts it, so every create on the same
 * activity works on the same bar. It takes the content's first child as the screen, so it must run
 * after setContentView.
 */
package cn.com.privador.android.payment.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.privador.android.payment.common.util.ResourceUtil;

/**
 * 标题栏：把title_bar_layout放在界面顶部
 * create(activity).setTitle(..).setLeftButton(..).setRightView(..).show()
 */
public class TitleBarManager {
	private static final String TAG = "TitleBarManager";
	private Activity mActivity;
	private View mTitleBar;
	private View mLeftView;
	private TextView mTitleText;
	private ViewGroup mRightView;

	private TitleBarManager(Activity activity) {
		mActivity = activity;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// findViewWithTag also searches descendants, so a bar inserted by an earlier create is
		// found and not added twice.
		mTitleBar = content.findViewWithTag(TAG);
		if (mTitleBar == null) {
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			// inflated against the new parent so the bar keeps its own height (48dp)
			mTitleBar = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId("R.layout.title_bar_layout"), layout, false);
			mTitleBar.setTag(TAG);
			View root = content.getChildAt(0);
			layout.addView(mTitleBar);
			// Before setContentView there is no root, and the wrapper holds only the bar.
			if (root != null) {
				content.removeView(root);
				// A height of 0 with weight 1 lets the screen take all the height left below the
				// bar.
				layout.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			}
			content.addView(layout);
		}
		mLeftView = mTitleBar.findViewById(ResourceUtil.getId("R.id.app_left_view"));
		mTitleText = (TextView) mTitleBar.findViewById(ResourceUtil.getId("R.id.app_title_text"));
		mRightView = (ViewGroup) mTitleBar.findViewById(ResourceUtil.getId("R.id.app_right_view"));
	}

	public static TitleBarManager create(Activity activity) {
		return new TitleBarManager(activity);
	}

	public static void setTitle(Activity activity, String title) {
		// Builds a new manager on each call; this stays cheap because the bar itself is reused.
		create(activity).setTitle(title);
	}

	public TitleBarManager setTitle(String title) {
		mTitleText.setText(title);
		return this;
	}

	public TitleBarManager setTitle(int resId) {
		mTitleText.setText(resId);
		return this;
	}

	/**
	 * 左边返回按钮，点击关闭界面
	 */
	public TitleBarManager setLeftButton() {
		return setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
	}

	public TitleBarManager setLeftButton(View.OnClickListener listener) {
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(listener);
		return this;
	}

	public TitleBarManager setRightView(View view) {
		// Any earlier right view is removed, so the last call wins.
		mRightView.removeAllViews();
		mRightView.addView(view);
		mRightView.setVisibility(View.VISIBLE);
		return this;
	}

	public void show() {
		mTitleBar.setVisibility(View.VISIBLE);
	}
}
