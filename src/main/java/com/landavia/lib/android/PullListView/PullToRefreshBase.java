/*
 * Stacks an indicator header above a FrameLayout holding the wrapped view, inside a vertical
 * LinearLayout, and grows the header as the user drags down. onInterceptTouchEvent records where
 * the touch went down and, on moves, asks checkPullStart whether a pull has begun. Once it has,
 * the gesture is taken from the child, and onTouchEvent sizes the header and moves state between
 * pulling and release-to-refresh. On release, setState either opens the header for a refresh or
 * closes it. The touch methods share downX, downY, pulling and state, and subclasses supply the
 * wrapped view and the at-top test.
 */
package com.landavia.lib.android.PullListView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A view that can be pulled down to refresh. The refresh indicator sits above the wrapped view,
 * outside it, so it never counts as one of the wrapped view's items. Pulling the wrapped view down
 * while it shows its top opens the indicator; letting go past the indicator's height starts a
 * refresh, which calls OnRefreshListener.onRefresh; noticeRefreshComplete closes the indicator.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/**
	 * Indicator states. RESET collapses the header. PULLING and RELEASE_TO_REFRESH only change its
	 * text while its height follows the finger. REFRESHING holds it open at headerHeight with the
	 * progress bar shown.
	 */
	private static final int STATE_RESET = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private T refreshableView;
	private FrameLayout refreshableViewWrapper;
	private LinearLayout header;
	private ProgressBar headerProgress;
	private TextView headerText;
	/**
	 * Header height in pixels while refreshing (60dp), and also the pull distance past which a
	 * release starts a refresh; at density 2 that is 120 px.
	 */
	private int headerHeight;
	private int state = STATE_RESET;
	private OnRefreshListener<T> onRefreshListener;
	/**
	 * Bound to the main looper, so the callback posted by aotoRefresh always runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Minimum finger travel before a move can count as a pull.
	 */
	private int touchSlop;
	/**
	 * Position of the last ACTION_DOWN; pull distance is measured from it.
	 */
	private float downX, downY;
	/**
	 * True from the move that passes checkPullStart until UP or CANCEL; while true, this view
	 * rather than its child receives the gesture.
	 */
	private boolean pulling;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());

		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		header.addView(headerProgress);
		headerText = new TextView(context);
		headerText.setPadding(headerHeight / 6, 0, 0, 0);
		header.addView(headerText);
		// The header starts at height 0 and so is hidden; setHeaderHeight later resizes it through
		// these layout params.
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		// Runs inside the base constructor, before a subclass's own field initializers, so
		// implementations must not rely on subclass fields.
		refreshableView = createRefreshableView(context, attrs);
		refreshableViewWrapper = new FrameLayout(context);
		refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Height 0 with weight 1 gives the wrapper all the space the header leaves, so a growing
		// header pushes the list down rather than covering it.
		addView(refreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** Makes the wrapped view; called from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its very top, so a pull down may start. */
	protected abstract boolean isReadyForPull();

	protected T getRefreshableView() {
		return refreshableView;
	}

	/** Holds views shown over the wrapped view, e.g. a list's empty view. */
	protected FrameLayout getRefreshableViewWrapper() {
		return refreshableViewWrapper;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Shows the indicator as refreshing and calls the OnRefreshListener afterwards, from the main
	 * thread's queue, so a listener set right after this call still gets it.
	 */
	public void aotoRefresh() {
		// The header opens right away, but the listener is called on a later turn of the main
		// queue.
		setState(STATE_REFRESHING);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(PullToRefreshBase.this);
				}
			}
		});
	}

	/** Closes the indicator after a refresh. */
	public void noticeRefreshComplete() {
		setState(STATE_RESET);
	}

	boolean isRefreshing() {
		return state == STATE_REFRESHING;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkPullStart(ev);
			break;
		}
		// Returning true takes the rest of the gesture from the child, which gets a CANCEL; later
		// events then go to onTouchEvent.
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch (e.g. an empty list's empty view): keep
			// the gesture, it may become a pull.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Checked here too: when no child took the down, onInterceptTouchEvent is not called
			// for the following moves.
			checkPullStart(ev);
			if (pulling) {
				// Half the finger's travel, so the pull feels heavy.
				int pull = Math.max(0, (int) ((ev.getY() - downY - touchSlop) / 2));
				setHeaderHeight(pull);
				// Example: downY 100, touchSlop 16, y 356 gives (356 - 100 - 16) / 2 = 120; with
				// headerHeight 120, the state becomes RELEASE_TO_REFRESH.
				setState(pull >= headerHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULLING);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				// Only a real UP starts a refresh; a CANCEL past the threshold just closes the
				// header.
				if (state == STATE_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(STATE_REFRESHING);
					if (onRefreshListener != null) {
						// The listener is called synchronously on the UI thread here, unlike in
						// aotoRefresh.
						onRefreshListener.onRefresh(this);
					}
				} else {
					setState(STATE_RESET);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void checkPullStart(MotionEvent ev) {
		float dy = ev.getY() - downY;
		// A pull needs a downward move beyond the slop that is more vertical than horizontal, no
		// refresh under way, and the view at its top. For example, dy 30 with dx 40 does not start
		// one.
		if (!pulling && state != STATE_REFRESHING && dy > touchSlop && dy > Math.abs(ev.getX() - downX)
				&& isReadyForPull()) {
			pulling = true;
		}
	}

	private void setState(int newState) {
		state = newState;
		switch (newState) {
		case STATE_RESET:
			setHeaderHeight(0);
			break;
		case STATE_PULLING:
			headerText.setText("下拉刷新");
			break;
		case STATE_RELEASE_TO_REFRESH:
			headerText.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			headerText.setText("正在刷新…");
			// Whatever the pull distance was, the header snaps to its full height while
			// refreshing.
			setHeaderHeight(headerHeight);
			break;
		}
		// The progress bar shows in the REFRESHING state only.
		headerProgress.setVisibility(newState == STATE_REFRESHING ? View.VISIBLE : View.GONE);
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		// Skipping unchanged heights avoids requesting a layout on every move event.
		if (lp.height != height) {
			lp.height = height;
			header.setLayoutParams(lp);
		}
	}
}
