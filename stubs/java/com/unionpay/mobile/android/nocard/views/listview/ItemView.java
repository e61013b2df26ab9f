package com.unionpay.mobile.android.nocard.views.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the UnionPay plug-in's ItemView: one card row, icon and title, and a delete button that
 * hands on to its RowActionListener.
 */
public class ItemView extends LinearLayout {

	private final TextView text;
	private final ImageView action;
	private int position;

	public ItemView(Context context, Drawable defaultDrawable, Drawable icon, Drawable selectedDrawable) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		ImageView iconView = new ImageView(context);
		iconView.setImageDrawable(icon != null ? icon : defaultDrawable);
		addView(iconView);
		text = new TextView(context);
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		action = new ImageView(context);
		action.setImageDrawable(selectedDrawable != null ? selectedDrawable
				: context.getResources().getDrawable(android.R.drawable.ic_delete));
		addView(action);
	}

	public void setText(String title) {
		text.setText(title);
	}

	public void setActionListener(RowActionListener listener) {
		action.setTag(this);
		action.setOnClickListener(listener);
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
