/*
 * A horizontal pager: children sit side by side at their measured widths and touch drags scroll
 * the container. On release, snapToScreen animates a Scroller to a page boundary, and
 * computeScroll follows it frame by frame. mCurScreen changes only in snapToScreen, which is also
 * the only place that notifies the listener.
 */
package cn.com.privador.android.payment.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页滑动的引导页容器，每个子视图一页，翻页时通知OnViewChangeListener
 */
public class GuideScrollLayout extends ViewGroup {
	private Scroller mScroller;
	private int mCurScreen = 0;
	private float mLastMotionX;
	private float mDownX;
	private OnViewChangeListener mOnViewChangeListener;

	public GuideScrollLayout(Context context) {
		this(context, null);
	}

	public GuideScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Children get the parent's own specs, so with an exact width each child is one
			// container width wide. snapToScreen relies on this when it multiplies by getWidth().
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mDownX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// This is positive when the finger moved left. With a width of 800 the threshold is
			// 200: a drag from x 600 to 350 gives 250 and goes to the next page, while a drag of
			// 150 snaps back.
			int distance = (int) (mDownX - x);
			int threshold = getWidth() / 4;
			if (distance > threshold) {
				snapToScreen(mCurScreen + 1);
			} else if (distance < -threshold) {
				snapToScreen(mCurScreen - 1);
			} else {
				snapToScreen(mCurScreen);
			}
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		// Clamped to the valid pages; with no children the index becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is one millisecond per pixel; for example, 150 px left to the boundary
		// animates over 150 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	public interface OnViewChangeListener {
		void OnViewChange(int view);
	}
}
