/*
 * Tracks each touch gesture in dispatchTouchEvent before handing it to ViewPager, so the flags are
 * set even when a child page consumes the event. mTouching is true from ACTION_DOWN until UP or
 * CANCEL, and canAutoScroll reads it. mDragged turns true once the finger strays past the touch
 * slop on either axis. An UP with no drag calls the listener with the current item; CANCEL only
 * clears the touch.
 */
package com.cyvelix.moment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager that does not auto scroll while a finger is on it, and reports a tap (down and up
 * without a drag) on the current page to its OnChildViewClickListener.
 */
public class ScrollingViewPager extends ViewPager {

	public interface OnChildViewClickListener {
		void onChildViewClick(int position);
	}

	private OnChildViewClickListener mOnChildViewClickListener;
	private boolean mTouching = false;
	private boolean mDragged = false;
	private float mDownX, mDownY;
	/**
	 * Scaled touch slop in pixels. With a slop of 8, a move of 9 px in x or in y counts as a drag,
	 * and the later UP is no tap.
	 */
	private final int mTouchSlop;

	public ScrollingViewPager(Context context) {
		this(context, null);
	}

	public ScrollingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnChildViewClickListener(OnChildViewClickListener listener) {
		mOnChildViewClickListener = listener;
	}

	public boolean canAutoScroll() {
		return !mTouching;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			mDragged = false;
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			mTouching = false;
			if (!mDragged && mOnChildViewClickListener != null) {
				mOnChildViewClickListener.onChildViewClick(getCurrentItem());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
