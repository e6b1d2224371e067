/*
 * Catches touches in the activity's dispatchTouchEvent before any view sees them, and tracks one
 * gesture at a time through trackingEdge, dragging, downX and downY. A down within 20dp of an
 * enabled edge starts tracking. Once the move beats both the touch slop and the vertical motion,
 * the views get a cancel and the decor's first child follows the finger. Letting go past a third
 * of the width sends a back key press through dispatchKeyEvent; otherwise, or on cancel, the
 * content snaps back.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Base of most screens. A finger that starts at the left (or right) edge of the screen and drags
 * the screen sideways past a third of its width acts as the back key.
 * Dialog id 15 is the wait dialog (showDialog(15) / removeDialog(15)).
 */
public class SwipeBackActivity extends FragmentActivity {
	/** The wait dialog's id. */
	private static final int WAIT_DIALOG = 15;
	private static final int EDGE_LEFT = 1;
	private static final int EDGE_RIGHT = 2;

	private boolean swipeBackEnable = true;
	/**
	 * A bit mask with both edges on by default; setEdgeLeft narrows it to the left edge.
	 */
	private int edges = EDGE_LEFT | EDGE_RIGHT;
	/** The edge the current gesture started at, 0 if none. */
	private int trackingEdge;
	private boolean dragging;
	private float downX, downY;

	public void setSwipeBackEnable(boolean enable) {
		swipeBackEnable = enable;
	}

	/** Only a swipe from the left edge goes back. */
	public void setEdgeLeft() {
		edges = EDGE_LEFT;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == WAIT_DIALOG) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("请稍候…");
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeBackEnable && onSwipe(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** @return true when the event belongs to a swipe back and the screen's views don't get it. */
	private boolean onSwipe(MotionEvent ev) {
		View content = ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
		if (content == null) {
			return false;
		}
		int width = getWindow().getDecorView().getWidth();
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The edge strip is 20dp, so 40px at density 2.
			int edgeSize = (int) (20 * getResources().getDisplayMetrics().density);
			trackingEdge = 0;
			dragging = false;
			if ((edges & EDGE_LEFT) != 0 && x <= edgeSize) {
				trackingEdge = EDGE_LEFT;
			} else if ((edges & EDGE_RIGHT) != 0 && x >= width - edgeSize) {
				trackingEdge = EDGE_RIGHT;
			}
			downX = x;
			downY = ev.getY();
			// The down always goes on to the views, so taps near the edges still work.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (trackingEdge == 0) {
				return false;
			}
			// dx is measured toward the screen's centre: a down at 1060 on the right edge that is
			// now at 900 gives dx 160.
			float dx = trackingEdge == EDGE_LEFT ? x - downX : downX - x;
			if (!dragging) {
				if (dx > ViewConfiguration.get(this).getScaledTouchSlop() && dx > Math.abs(ev.getY() - downY)) {
					dragging = true;
					// The views already got the down and perhaps some moves, so a cancel ends
					// their gesture before the swipe takes over.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				} else {
					return false;
				}
			}
			// Dragging back past the starting point stops at 0.
			float shift = Math.max(0, dx);
			content.setTranslationX(trackingEdge == EDGE_LEFT ? shift : -shift);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasDragging = dragging;
			dragging = false;
			trackingEdge = 0;
			if (!wasDragging) {
				return false;
			}
			// width / 3 is integer division; a width of 1080 needs more than 360px.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(content.getTranslationX()) > width / 3) {
				// Goes back the way the back key does, through the screen's own onKeyDown.
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			// If the back key finished the activity, the content keeps its shift as the screen
			// leaves; otherwise it returns to place.
			if (!isFinishing()) {
				content.setTranslationX(0);
			}
			return true;
		}
		return false;
	}
}
