/*
 * Builds its three children in code in the constructor, then reads the XML attributes and sets the
 * function button's visibility. That visibility depends on two flags, functionDisplayable and
 * hasFunctionImage. Every setter that changes either flag calls updateFunctionVisibility, so both
 * always apply. A single onClick serves both buttons and tells them apart by identity.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;

/**
 * 标题栏: a back button on the left, the title in the middle and a function button on the right.
 * <p>
 * XML attributes (namespace res-auto): toolbar_title, function_image (a drawable) and
 * function_displayable (default true). The function button shows while it is displayable and has
 * an image. Clicks go to the onBackListener and onFunctionListener set here; without a listener
 * a click does nothing.
 */
public class ToolBar extends RelativeLayout implements View.OnClickListener {
	private TextView backView;
	private TextView titleView;
	private ImageView functionView;
	private boolean functionDisplayable = true;
	private boolean hasFunctionImage;
	private onBackListener backListener;
	private onFunctionListener functionListener;

	public ToolBar(Context context) {
		this(context, null);
	}

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		int barHeight = dp(48);
		// A background given in the layout is kept; the blue is used only when there is none.
		if (getBackground() == null) {
			setBackgroundColor(Color.rgb(0x2b, 0x8c, 0xd6));
		}

		backView = new TextView(context);
		backView.setText("返回");
		backView.setTextColor(Color.WHITE);
		backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		backView.setGravity(Gravity.CENTER);
		backView.setPadding(dp(12), 0, dp(12), 0);
		backView.setOnClickListener(this);
		// Every child is barHeight (48dp) tall and centred vertically.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, barHeight);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(backView, lp);

		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setSingleLine(true);
		titleView.setGravity(Gravity.CENTER);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, barHeight);
		lp.addRule(CENTER_IN_PARENT);
		// The margins of bar height plus 16dp keep the centred title clear of the back text and
		// the 48dp button; at density 3 that is 144+48=192px on each side, and a longer
		// single-line title is cut off.
		lp.leftMargin = lp.rightMargin = barHeight + dp(16);
		addView(titleView, lp);

		functionView = new ImageView(context);
		functionView.setScaleType(ImageView.ScaleType.CENTER);
		functionView.setOnClickListener(this);
		lp = new LayoutParams(barHeight, barHeight);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		addView(functionView, lp);

		// Built from code with no attrs, the bar has an empty title and no image, so the function
		// button starts hidden.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolBar);
			titleView.setText(a.getString(R.styleable.ToolBar_toolbar_title));
			// 0 means the attribute is absent, which leaves hasFunctionImage false.
			int image = a.getResourceId(R.styleable.ToolBar_function_image, 0);
			if (image != 0) {
				functionView.setImageResource(image);
				hasFunctionImage = true;
			}
			functionDisplayable = a.getBoolean(R.styleable.ToolBar_function_displayable, true);
			// A TypedArray must be recycled after use.
			a.recycle();
		}
		updateFunctionVisibility();
	}

	/**
	 * The int cast rounds down; 48dp at density 1.5 gives 72px.
	 */
	private int dp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setFunctionImage(int resId) {
		functionView.setImageResource(resId);
		// Passing 0 marks the button as having no image, which hides it.
		hasFunctionImage = resId != 0;
		updateFunctionVisibility();
	}

	public void setFunctionDisplayable(boolean displayable) {
		functionDisplayable = displayable;
		updateFunctionVisibility();
	}

	private void updateFunctionVisibility() {
		functionView.setVisibility(functionDisplayable && hasFunctionImage ? View.VISIBLE : View.GONE);
	}

	public void setBackListener(onBackListener listener) {
		backListener = listener;
	}

	public void setFunctionListener(onFunctionListener listener) {
		functionListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v == backView) {
			if (backListener != null) {
				backListener.onToolbarBackClick();
			}
		} else if (v == functionView) {
			if (functionListener != null) {
				functionListener.onToolbarFunctionClick();
			}
		}
	}
}
