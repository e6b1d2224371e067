/*
 * Callback that reports a dismissal and passes one object along.
 */
package com.landavia.westerndoctorservice.widget.listviewcity;

public abstract interface OnDismissListener {
	public abstract void onDismiss(Object o);
}
