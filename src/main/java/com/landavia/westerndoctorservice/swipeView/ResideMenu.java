/*
 * Stacks a background image, a left menu and a right menu, with the activity's content on top once
 * attachToActivity moves it in. openMenu and the private closeMenu only scale the content with an
 * animation, switch which menu is visible and tell the listener. dispatchTouchEvent decides at
 * each down whether the gesture will close the menu and, if so, swallows the whole gesture. Both
 * menu methods return early until attachToActivity has set content.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Slide menus behind the screen: attachToActivity puts this view in place of the activity's
 * content and keeps that content on top. openMenu shrinks the content (setScaleValue) and moves it
 * aside, showing the left (direction 0) or right (direction 1) menu behind it. A touch on the
 * shrunk content closes the menu; every other touch goes on to the views as usual.
 */
public class ResideMenu extends FrameLayout {
	private static final int DIRECTION_LEFT = 0;
	private static final int DIRECTION_RIGHT = 1;
	private static final int ANIMATION_DURATION = 250;

	public interface OnMenuListener {
		void openMenu();

		void closeMenu();
	}

	private ImageView backgroundView;
	private FrameLayout leftMenu;
	private FrameLayout rightMenu;
	private View content;
	/**
	 * By default the open content is drawn at half its size.
	 */
	private float scaleValue = 0.5f;
	private int scaleDirection = DIRECTION_LEFT;
	private boolean opened;
	/** The touch that started on the shrunk content; it closes the menu when it ends. */
	private boolean closingTouch;
	private OnMenuListener menuListener;

	public ResideMenu(Context context) {
		super(context);
		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Children draw in the order they were added: background, left menu, right menu, then the
		// content added last by attachToActivity, which is why the content covers the menus.
		addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		leftMenu = new FrameLayout(context);
		leftMenu.setVisibility(View.GONE);
		addView(leftMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rightMenu = new FrameLayout(context);
		rightMenu.setVisibility(View.GONE);
		addView(rightMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Call after the activity's setContentView. */
	public void attachToActivity(Activity activity) {
		// The decor's first child is the layout set by setContentView; moving it here and putting
		// this view into its slot keeps it on screen, now above the menus.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeViewAt(0);
		addView(content);
		decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBackground(int resId) {
		backgroundView.setImageResource(resId);
	}

	/** The content's size while a menu is open, as a part of its full size. */
	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
	}

	public void setMenuListener(OnMenuListener listener) {
		menuListener = listener;
	}

	/** Adds a view to the left (0) or right (1) menu. */
	public void addMenuItem(View view, int direction) {
		(direction == DIRECTION_LEFT ? leftMenu : rightMenu).addView(view);
	}

	/** The direction of the menu opened last: 0 left, 1 right. */
	public int getScaleDirection() {
		return scaleDirection;
	}

	/**
	 * Any direction other than 0 or 1 leaves both menus GONE and uses the right-side pivot.
	 */
	public void openMenu(int direction) {
		if (content == null) {
			return;
		}
		scaleDirection = direction;
		opened = true;
		leftMenu.setVisibility(direction == DIRECTION_LEFT ? View.VISIBLE : View.GONE);
		rightMenu.setVisibility(direction == DIRECTION_RIGHT ? View.VISIBLE : View.GONE);
		// For the right menu: with width 1000 and scale 0.5 the pivot is -500, so the content
		// spans -250 to 250 and the padding comes to 1000*(0.75-0.5)=250. Scales under 1/3 give a
		// negative value, which max turns to 0. Before the first layout the width is 0.
		int width = getWidth();
		// A pivot beyond the far side moves the shrunk content toward it, leaving the menu's side
		// free.
		content.setPivotX(direction == DIRECTION_LEFT ? width * 1.5f : width * -0.5f);
		// The right menu's rows begin where the content, shrunk toward the left, ends.
		rightMenu.setPadding(Math.max(0, (int) (width * (1.5f * scaleValue - 0.5f))), 0, 0, 0);
		// A pivot at half the height keeps the shrunk content vertically centred.
		content.setPivotY(getHeight() * 0.5f);
		// setListener(null) clears the close listener that stays on the view's animator, so a
		// close that is cut short does not hide the menus after this open.
		content.animate().scaleX(scaleValue).scaleY(scaleValue).setDuration(ANIMATION_DURATION).setListener(null)
				.start();
		if (menuListener != null) {
			menuListener.openMenu();
		}
	}

	private void closeMenu() {
		// Closing twice, or before attach, does nothing and does not tell the listener.
		if (content == null || !opened) {
			return;
		}
		opened = false;
		content.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The menus stay visible while the content grows back and are hidden only
						// at the end, unless openMenu ran in the meantime.
						if (!opened) {
							leftMenu.setVisibility(View.GONE);
							rightMenu.setVisibility(View.GONE);
						}
					}
				}).start();
		if (menuListener != null) {
			menuListener.closeMenu();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// This is decided once per gesture at the down; a gesture that starts elsewhere, such
			// as on a menu item, goes to the children as usual.
			closingTouch = opened && onContent(ev);
		}
		if (closingTouch) {
			if (action == MotionEvent.ACTION_UP) {
				closingTouch = false;
				closeMenu();
			} else if (action == MotionEvent.ACTION_CANCEL) {
				closingTouch = false;
			}
			// Every event of a closing gesture is consumed here, so the content's own views never
			// see that tap; a cancel ends the gesture without closing.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Whether the touch falls on the content as shrunk. */
	private boolean onContent(MotionEvent ev) {
		Rect r = new Rect();
		// getHitRect accounts for the view's scale, so the rectangle matches the shrunk content in
		// this view's coordinates.
		content.getHitRect(r);
		return r.contains((int) ev.getX(), (int) ev.getY());
	}
}
