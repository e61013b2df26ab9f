/*
 * Turns every fling into one D-pad key press, so the gallery moves exactly one card per swipe
 * whatever the speed.
 */
package cn.com.privador.android.payment.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 每次滑动只移动一张银行卡的Gallery
 */
public class BankcardStepGallery extends Gallery {

	public BankcardStepGallery(Context context) {
		super(context);
	}

	public BankcardStepGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A finger moving right means the previous card (DPAD_LEFT). Any other fling, even a
		// straight vertical one, goes to the next card.
		int keyCode = e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
		return true;
	}
}
