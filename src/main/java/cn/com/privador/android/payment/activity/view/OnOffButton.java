/*
 * A button that keeps an on/off flag, flips it on each click and shows one of two background
 * drawables for it. A click calls the listener with the new state, then posts the background
 * change to the handler. setChecked changes the flag and the background without calling the
 * listener.
 */
package cn.com.privador.android.payment.activity.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import cn.com.privador.android.payment.common.util.ResourceUtil;

/**
 * 开关按钮
 */
public class OnOffButton extends Button implements View.OnClickListener {

	/**
	 * Current state, false at construction. No background is set until the first click or
	 * setChecked.
	 */
	private boolean clicked = false;

	private OnOffChangeListener onOffChangeListener;

	public OnOffButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OnOffButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OnOffButton(Context context) {
		super(context);
		init();
	}

	/**
	 * 得到选中的状态
	 */
	public boolean isChecked() {
		return clicked;
	}

	private void init() {
		setOnClickListener(this);
	}

	public void setOnOffChangeListener(OnOffChangeListener listenr) {
		onOffChangeListener = listenr;
	}

	
	
	
	public void onClick(View v) {
		if (clicked == true) {
			clicked = false;
		} else {
			clicked = true;
		}

		if (onOffChangeListener != null) {
			onOffChangeListener.onOnOffChange(v, clicked);
		}

		handler.sendEmptyMessage(0);
	}

	
	
	/**
	 * 改变为开关状态
	 * @param ch
	 */
	
	public void setChecked(boolean ch) {
		clicked = ch;
		handler.sendEmptyMessage(0);
	}
	
	

	/**
	 * 更改视图状态
	 */
	private Handler handler = new Handler() {

		// Reads the flag when the message is handled, so several queued messages all draw the
		// latest state.
		public void handleMessage(Message msg) {
			if (clicked) {
				setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.yes_button"));
			} else {
				setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.no_button"));
			}
		};
	};
	
	

	/**
	 * 更改状态监听
	 * 
	 */
	public interface OnOffChangeListener {
		/**
		 * 更改监听
		 * @param v
		 * @param checked
		 */
		public void onOnOffChange(View v, boolean checked);
	}

}
