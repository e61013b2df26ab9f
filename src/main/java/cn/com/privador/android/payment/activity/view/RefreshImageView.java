/*
 * A spinning refresh icon. startAnim loads the rotate animation anew on each call and sets the
 * flag, stopAnim clears both, and isStartAnim reports the flag that the two keep.
 */
package cn.com.privador.android.payment.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.com.privador.android.payment.common.util.ResourceUtil;

/**
 * 旋转的刷新图标（refresh_rotate动画）
 */
public class RefreshImageView extends ImageView {
	private boolean mStartAnim = false;

	public RefreshImageView(Context context) {
		super(context);
	}

	public RefreshImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAnim() {
		mStartAnim = true;
		startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceUtil.getAnimId("R.anim.refresh_rotate")));
	}

	public void stopAnim() {
		mStartAnim = false;
		clearAnimation();
	}

	public boolean isStartAnim() {
		return mStartAnim;
	}
}
