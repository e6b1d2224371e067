/*
 * Callback that gets the index of the selected item.
 */
package com.landavia.westerndoctorservice.widget.listviewcity;

public abstract interface OnItemSelectedListener {
	public abstract void onItemSelected(int index);
}
