package com.unionpay.mobile.android.ui;

import android.view.View;

/** Stand-in for the UnionPay plug-in's CloseClickListener: the close icon dismisses its bubble. */
public class CloseClickListener implements View.OnClickListener {

	private final PopupBubble bubble;

	public CloseClickListener(PopupBubble bubble) {
		this.bubble = bubble;
	}

	@Override
	public void onClick(View v) {
		bubble.dismiss();
	}
}
