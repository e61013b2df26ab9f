package com.unionpay.mobile.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Stand-in for the UnionPay plug-in's PopupHolder: the bubble's PopupWindow, made at the first show
 * (none before), shown under its anchor.
 */
public class PopupHolder {

	private final int minHeight;
	private final PopupCallback callback;
	private PopupWindow window;

	public PopupHolder(int minHeight, PopupCallback callback) {
		this.minHeight = minHeight;
		this.callback = callback;
	}

	public PopupWindow getWindow() {
		return window;
	}

	public void show(View anchor) {
		if (window == null) {
			View content = callback.createContent();
			content.setMinimumHeight(minHeight);
			window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		window.showAsDropDown(anchor);
	}
}
