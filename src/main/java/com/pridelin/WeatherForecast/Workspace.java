/*
 * Places the pages one width apart and shows them by scrolling the group; mCurrentScreen is the
 * settled page. Touches are intercepted only once startDragIfHorizontal sees a sideways move
 * beyond the touch slop. onTouchEvent then scrolls with the finger, clamped between the first and
 * last page. On release, snapToScreen starts a Scroller run that mScrollStep plays frame by frame.
 * When the run ends, mNextScreen becomes mCurrentScreen and the handler gets message 0.
 */
package com.pridelin.WeatherForecast;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children out side by side, each the size of the workspace, and shows one of them. A
 * horizontal drag moves the pages; on release a fling, or a drag past half a page, settles on the
 * next or previous page, and the indicator handler is told once a page has settled.
 */
public class Workspace extends ViewGroup {
	private static final int SNAP_VELOCITY = 600; // pixels per second

	private int mCurrentScreen;
	/**
	 * -1 while no snap is pending; snapToScreen sets it to the target page.
	 */
	private int mNextScreen = -1;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mDragging;
	private int mTouchSlop;
	private Handler mUpdateScreenIdicatorHandler;

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			// Each frame advances the scroll and reposts itself until the Scroller finishes. A
			// touch-down forces the Scroller finished, so the next frame commits mNextScreen at
			// once even if the scroll stopped short. setCurrentScreen clears mNextScreen, so no
			// commit or message follows.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			} else if (mNextScreen >= 0) {
				mCurrentScreen = mNextScreen;
				mNextScreen = -1;
				if (mUpdateScreenIdicatorHandler != null) {
					mUpdateScreenIdicatorHandler.sendEmptyMessage(0);
				}
			}
		}
	};

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void setCurrentScreen(int screen) {
		mScroller.forceFinished(true);
		mNextScreen = -1;
		// Clamped to 0 through children minus one; for example, screen 5 with 3 children gives 2.
		// With no children the min gives -1 and the max turns it into 0.
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(mCurrentScreen * getWidth(), 0);
	}

	public void setUpdateScreenIdicatorHandler(Handler handler) {
		mUpdateScreenIdicatorHandler = handler;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every page is forced to exactly the workspace's measured size.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Layout pins the scroll back to the current page, for example after a width change, but
		// not while a drag or a snap is moving it.
		if (!mDragging && mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch that lands during a snap is taken at once, so onTouchEvent gets the down and
			// stops the scroll under the finger.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	/** The pages take their own touches, so a drag becomes the workspace's once it is clearly sideways. */
	private void startDragIfHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mLastMotionX);
		// The sideways movement must exceed both the slop and the vertical movement. Resetting
		// mLastMotionX stops the first drag step from jumping by the slop.
		if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
			mDragging = true;
			mLastMotionX = ev.getX();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(ev);
			if (mDragging) {
				// The upper bound is the last page's offset; for example, 3 pages of 480 px give
				// 960. The max with 0 covers the case of no children.
				int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
				// Moving the finger left lowers getX, so the scroll offset grows and the next page
				// slides in.
				int x = getScrollX() + (int) (mLastMotionX - ev.getX());
				scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// Picks the nearest page by position; adding half a width rounds. For example, width
			// 480 and scroll 250 give (250+240)/480 = 1. The max guards against a zero width.
			int whichScreen = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
			// A fling faster than SNAP_VELOCITY overrides the position. Positive velocity, with
			// the finger moving right, goes one page back from mCurrentScreen; negative velocity
			// goes one page forward.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				whichScreen = mCurrentScreen - 1;
			} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				whichScreen = mCurrentScreen + 1;
			}
			snapToScreen(whichScreen);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = mNextScreen * getWidth() - getScrollX();
		// The duration is 2 ms per pixel, capped at 600 ms; for example, 200 px takes 400 ms and
		// 480 px takes 600 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
		postOnAnimation(mScrollStep);
	}
}
