/*
 * Generic item source: count, access by index and reverse lookup.
 */
package com.landavia.westerndoctorservice.widget.listviewcity;

public abstract interface WheelAdapter<T> {
	public abstract int getItemsCount();

	public abstract T getItem(int index);

	public abstract int indexOf(T item);
}
