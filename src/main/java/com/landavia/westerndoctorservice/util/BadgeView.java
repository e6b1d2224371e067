/*
 * Styles itself only in the constructor. It uses a red rounded background and white text unless
 * the layout gave its own, then applies a fixed size, centring and padding that always override
 * the layout.
 */
package com.landavia.westerndoctorservice.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 未读数角标: a small red pill with the count in white. A background or text colour given in the
 * layout is kept.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		if (getBackground() == null) {
			GradientDrawable badge = new GradientDrawable();
			badge.setColor(Color.RED);
			// The radius is half the 20dp minimum height, so a one-digit badge is a circle and
			// longer counts stretch into a pill.
			badge.setCornerRadius(10 * density);
			setBackgroundDrawable(badge);
		}
		// Only an explicit android:textColor attribute is seen here; a colour that comes from a
		// style is replaced with white.
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor") == null) {
			setTextColor(Color.WHITE);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (20 * density));
		setMinHeight((int) (20 * density));
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
	}
}
