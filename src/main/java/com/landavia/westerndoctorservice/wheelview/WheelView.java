/*
 * Draws a vertical picker from a WheelAdapter's strings and turns vertical drags into steps of the
 * current item. onMeasure sizes the view from the widest item and the row height. onDraw paints
 * the rows around currentItem, shifted by dragOffset. onTouchEvent changes dragOffset and
 * currentItem together, and setCurrentItem is the only place currentItem changes, so every change
 * reaches the changing listeners, while the scrolling listeners bracket each drag gesture.
 */
package com.landavia.westerndoctorservice.wheelview;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of texts: the current item in the middle line, its neighbours above and below. Dragging
 * it up or down moves the current item one step for each row's height travelled. The adapter is
 * read anew at every measure and draw, so an adapter whose items depend on another wheel shows
 * them at once.
 * <p>
 * Every change of the current item, by a drag or by setCurrentItem, calls the changing listeners
 * before it returns; setCurrentItem calls them even when the index stays the same, so wheels
 * chained through the listeners (year, month, day) are put back in step after their data changes.
 */
public class WheelView extends View {
	private WheelAdapter adapter;
	private int currentItem;
	/**
	 * Rows shown; with the default of 5 the middle row is the current item and two rows show on
	 * each side of it.
	 */
	private int visibleItems = 5;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<XOnChangedListener> changingListeners = new ArrayList<XOnChangedListener>();
	/**
	 * Each is told once when a drag starts moving, and once when the finger lifts or the gesture
	 * is cancelled.
	 */
	private List<XOnScrollListener> scrollingListeners = new ArrayList<XOnScrollListener>();

	private float lastY;
	/** How far the drag has moved the items from their places, less than a row's height. */
	private float dragOffset;
	/**
	 * True from a drag's first move until its up or cancel, so the started and finished calls fire
	 * once per gesture.
	 */
	private boolean scrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	/** @param size the text size in pixels */
	public void setTextSize(int size) {
		paint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Sets the current item, kept within the adapter's items (0 when there are none). */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getCount();
		// Clamps into 0..count-1: with 5 items, 7 becomes 4 and -2 becomes 0; with no items, min
		// gives -1 and max turns it into 0.
		index = Math.max(0, Math.min(index, count - 1));
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (XOnChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(XOnChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(XOnScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemHeight() {
		// Row height is 2.2 times the text size, truncated; a 40 px text gives 88 px rows.
		return (int) (paint.getTextSize() * 2.2f);
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = paint.measureText("0000");
		for (int i = 0; i < getCount(); i++) {
			String item = adapter.getItem(i);
			if (item != null) {
				textWidth = Math.max(textWidth, paint.measureText(item));
			}
		}
		// One row height is added to the widest text as room at the sides.
		int width = (int) textWidth + getItemHeight() + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
		// ascent is negative, so this offset puts the middle of the text on the row's centre line.
		float baseline = -(paint.descent() + paint.ascent()) / 2;
		// One row more than fills each half, so the rows that slide in during a drag are drawn
		// too; with 5 visible, i runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		int count = getCount();
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			String item = adapter.getItem(index);
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(item == null ? "" : item, centerX, centerY + i * itemHeight + dragOffset + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getCount() == 0) {
			// Returning false when there are no items or the view is disabled lets the touch go to
			// other views.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (XOnScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			int itemHeight = getItemHeight();
			// Dragging down brings the items above into the middle, dragging up those below.
			while (dragOffset > itemHeight / 2f && currentItem > 0) {
				// Every half row travelled steps one item and takes a whole row off the offset.
				// With 88 px rows, a 100 px pull down gives currentItem - 1 and leaves an offset
				// of 12. Each step calls setCurrentItem, so the listeners hear every step.
				dragOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (dragOffset < -itemHeight / 2f && currentItem < getCount() - 1) {
				dragOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			// At the first or last item the loops stop, so this clamp lets the items go at most
			// half a row past their places.
			dragOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, dragOffset));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Dropping the offset snaps the rows back onto their lines; currentItem already holds
			// the item that was reached.
			dragOffset = 0;
			invalidate();
			if (scrolling) {
				scrolling = false;
				for (XOnScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}
}
