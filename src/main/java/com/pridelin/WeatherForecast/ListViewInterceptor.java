/*
 * Intercepts a press on a row's handle, moves that row with the finger by translation and, on
 * release, finds the row under the finger and reports the move through the DropListener. The state
 * of one drag is held in mDragPos, mDragView and mDownY. While mDragPos is INVALID_POSITION no
 * drag is running, and onTouchEvent hands events to ListView.
 */
package com.pridelin.WeatherForecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by their handle (R.id.icon) and dropped on another row;
 * the DropListener then gets both adapter positions.
 */
public class ListViewInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;
	private View mDragView;
	private int mDownY;

	public ListViewInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// pointToPosition gives an adapter position; subtracting the first visible
				// position turns it into a child index.
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.icon);
				// The handle's bounds are relative to its row, so the row's offset is added to
				// compare them with the touch point in list coordinates.
				if (handle != null && handle.getVisibility() == VISIBLE
						&& x >= row.getLeft() + handle.getLeft() && x < row.getLeft() + handle.getRight()
						&& y >= row.getTop() + handle.getTop() && y < row.getTop() + handle.getBottom()) {
					mDragPos = position;
					mDragView = row;
					mDownY = y;
					// Returning true takes the gesture away from the rows, so the following moves
					// reach onTouchEvent.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Only the view is shifted; the adapter order stays as it is until the drop.
			mDragView.setTranslationY(y - mDownY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragView.setTranslationY(0);
			// the row under the finger; above the list is the first row, below it the last
			int to = getLastVisiblePosition();
			for (int i = 0; i < getChildCount(); i++) {
				// Children run from top to bottom, so the first child whose bottom lies below y is
				// the target row.
				if (y < getChildAt(i).getBottom()) {
					to = getFirstVisiblePosition() + i;
					break;
				}
			}
			int from = mDragPos;
			mDragPos = INVALID_POSITION;
			// A cancel, or a drop on the same row, ends the drag without calling the listener.
			if (ev.getAction() == MotionEvent.ACTION_UP && to != from) {
				mDropListener.drop(from, to);
			}
			break;
		}
		return true;
	}
}
