package com.landavia.westerndoctorservice.wheelview;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {

	/** Wheel items count */
	public int getCount();

	/** Wheel maximum length */
	public int getMaximumLength();

	/** Wheel adapter item */
	public String getItem(int index);

}
