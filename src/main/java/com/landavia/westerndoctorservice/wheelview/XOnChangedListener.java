package com.landavia.westerndoctorservice.wheelview;

/**
 * Wheel changed listener interface.
 * <p>
 * The onChanged() method is called whenever current wheel positions is changed.
 */
public interface XOnChangedListener {
	/**
	 * Receives the wheel whose current item changed, plus its old and new values.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
