/*
 * Logs each click with the activity's class name as tag; subclasses add their own action after
 * calling super.onClick.
 */
package cn.com.privador.android.payment.common;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.com.privador.android.payment.common.util.LogUtil;

/**
 * 点击监听的基类：记录被点击的按钮，子类在onClick中先调用super.onClick(v)
 */
public class SuperOnClickListener implements View.OnClickListener {
	private Activity mActivity;
	private String mLabel;

	public SuperOnClickListener(Activity activity) {
		this(activity, null);
	}

	public SuperOnClickListener(Activity activity, String label) {
		mActivity = activity;
		mLabel = label;
	}

	@Override
	public void onClick(View v) {
		String label = mLabel;
		// A label given to the constructor wins. Otherwise a TextView or Button supplies its text,
		// and any other view is logged as "click: null".
		if ((label == null || label.length() == 0) && v instanceof TextView) {
			label = ((TextView) v).getText().toString();
		}
		LogUtil.d(mActivity.getClass().getSimpleName(), "click: " + label);
	}
}
