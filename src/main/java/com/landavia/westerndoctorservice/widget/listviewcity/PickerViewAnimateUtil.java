/*
 * Chooses a slide animation resource from a gravity and a direction.
 */
package com.landavia.westerndoctorservice.widget.listviewcity;

import android.view.Gravity;

import com.landavia.westerndoctorservice.R;

public class PickerViewAnimateUtil {
	private static final int INVALID = -1;

	public static int getAnimationResource(int gravity, boolean isAnimatingIn) {
		// Gravity.BOTTOM is the only gravity mapped; any other value returns -1.
		int resource = -1;
		switch (gravity) {

		case Gravity.BOTTOM:
			resource = isAnimatingIn ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
			break;
		}
		return resource;
	}
}
