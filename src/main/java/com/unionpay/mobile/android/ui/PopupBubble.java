/*
 * A dismissible text bubble shown next to an anchor view. The constructor measures the text to
 * size the close icon and builds a PopupHolder that receives a PopupCallback for this bubble.
 * createContentView builds the layout and creates the TextView that show later fills in. dismiss
 * and isShowing check for a null holder or window before touching it.
 */
package com.unionpay.mobile.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unionpay.mobile.android.global.UiConstants;
import com.unionpay.mobile.android.resource.ResourceManager;

public final class PopupBubble {
	Context context = null;
	PopupHolder popup = null;

	TextView textView = null;
	int iconSize;

	public PopupBubble(Context ctx, String text) {
		context = ctx;
		// The close icon is a square twice the text height; text whose bounds are 20 px tall gives
		// a 40 px icon.
		iconSize = measureTextHeight(text) * 2;
		PopupCallback callback = new PopupCallback(this);

		TextView tv = createTextView();
		TextPaint paint = tv.getPaint();

		int minWidth = 0;
		if (paint != null && text != null) {
			Rect rect = new Rect();
			paint.getTextBounds(text, 0, text.length(), rect);
			minWidth = rect.width();
		}

		int minHeight = measureTextHeight(text);
		popup = new PopupHolder(minHeight, callback);
	}

	/**
	 * Measures with a throwaway TextView so the size matches the style from createTextView; null
	 * text gives 0.
	 */
	private int measureTextHeight(String text) {
		TextView tv = createTextView();
		TextPaint paint = tv.getPaint();
		int height = 0;
		if (paint != null && text != null) {
			Rect rect = new Rect();
			paint.getTextBounds(text, 0, text.length(), rect);
			height = rect.height();
		}
		return height;
	}

	// Builds the bubble content: a close icon on the right and the scrollable text on its left.
	final View createContentView(int iconId) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(-503584328);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Drawable icon = ResourceManager.getInstance(context).getDrawable(iconId);
		ImageView close = new ImageView(context);
		// An id is needed so the text's LEFT_OF rule can refer to the icon.
		close.setId(close.hashCode());
		if (icon != null) {
			close.setBackgroundDrawable(icon);
		} else {
			// Falls back to the platform delete icon when the resource is missing.
			close.setBackgroundResource(android.R.drawable.ic_delete);
		}
		close.setOnClickListener(new CloseClickListener(this));
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layout.addView(close, iconParams);

		textView = createTextView();
		ScrollView scroll = new ScrollView(context);
		// The ScrollView keeps long text inside the bubble instead of growing it.
		scroll.addView(textView);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		textParams.addRule(RelativeLayout.LEFT_OF, close.getId());
		textParams.leftMargin = UiConstants.MARGIN;
		layout.addView(scroll, textParams);
		return layout;
	}

	final TextView createTextView() {
		TextView tv = new TextView(context);
		tv.setTextColor(0xFF604A0F);
		tv.setTextSize(14);
		return tv;
	}

	public final void dismiss() {
		if (popup != null) {
			if (popup.getWindow() != null) {
				if (popup.getWindow().isShowing()) {
					popup.getWindow().dismiss();
				}
			}
		}
	}

	/**
	 * A null text keeps the previous message, and text is set only after createContentView has
	 * created textView.
	 */
	public final void show(View anchor, String text) {
		if (text != null) {
			if (textView != null)
				textView.setText(text);
		}
		popup.show(anchor);
	}

	public final boolean isShowing() {
		if (popup != null) {
			if (popup.getWindow() != null) {
				return popup.getWindow().isShowing();
			}
		}
		return false;
	}
}
