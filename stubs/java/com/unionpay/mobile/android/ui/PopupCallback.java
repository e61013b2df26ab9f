package com.unionpay.mobile.android.ui;

import android.view.View;

/** Stand-in for the UnionPay plug-in's PopupCallback: builds the bubble's content for its PopupHolder. */
public class PopupCallback {

	/** No plug-in image: PopupBubble falls back to the platform's delete icon. */
	private static final int CLOSE_ICON = 0;

	private final PopupBubble bubble;

	public PopupCallback(PopupBubble bubble) {
		this.bubble = bubble;
	}

	View createContent() {
		return bubble.createContentView(CLOSE_ICON);
	}
}
