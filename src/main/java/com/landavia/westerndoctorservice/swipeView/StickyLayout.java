/*
 * Watches drags as they pass through onInterceptTouchEvent and switches the header between shown
 * and gone by visibility alone, with no animation. An upward vertical drag past the touch slop
 * collapses it without taking the gesture from the list. A downward drag while collapsed, with the
 * content's list at its top, shows the header again and takes the rest of that gesture. status
 * holds the state, and setStatus is the only place that changes the header.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * A header over a content area (a vertical LinearLayout of two children: the header first, then
 * the content, which should take the rest of the height). Dragging up over it folds the header
 * away (status 2); dragging down while the content's list shows its top, or open(), brings it
 * back (status 1).
 */
public class StickyLayout extends LinearLayout {
	private static final int STATUS_EXPANDED = 1;
	private static final int STATUS_COLLAPSED = 2;

	private int status = STATUS_EXPANDED;
	private int touchSlop;
	private float downX, downY;

	public StickyLayout(Context context) {
		this(context, null);
	}

	public StickyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The slop keeps taps and small jitters from counting as drags.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getStatus() {
		return status;
	}

	/** Shows the header again. */
	public void open() {
		setStatus(STATUS_EXPANDED);
	}

	private void setStatus(int status) {
		this.status = status;
		if (getChildCount() > 1) {
			getChildAt(0).setVisibility(status == STATUS_EXPANDED ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// Moves that are mostly sideways are ignored; for example dy 30 with dx 40 changes
			// nothing.
			if (Math.abs(dy) <= touchSlop || Math.abs(dy) < Math.abs(ev.getX() - downX)) {
				break;
			}
			if (dy < 0 && status == STATUS_EXPANDED) {
				// The list under the finger goes on scrolling with the header folded away.
				setStatus(STATUS_COLLAPSED);
			} else if (dy > 0 && status == STATUS_COLLAPSED && getChildCount() > 1
					&& !canScrollUp(getChildAt(1))) {
				open();
				// This drag only opened the header; it does not also pull the list.
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// After an intercept the remaining moves land here and are consumed, so the list stays
		// still. A down that reaches here returns false, which leaves a touch no child took to the
		// parents.
		return ev.getActionMasked() != MotionEvent.ACTION_DOWN;
	}

	/** Whether a shown list inside the view can still scroll toward its top. */
	private static boolean canScrollUp(View view) {
		// A hidden view counts as already at its top.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof AbsListView) {
			return view.canScrollVertically(-1);
		}
		// Searches nested groups so the list can sit anywhere inside the content; views that are
		// not lists, ScrollView included, count as unable to scroll.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i).getVisibility() == View.VISIBLE && canScrollUp(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
