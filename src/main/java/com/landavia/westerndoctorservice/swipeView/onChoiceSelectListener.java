/*
 * ChoiceListView calls this with the clicked row's position on every row click.
 */
package com.landavia.westerndoctorservice.swipeView;

public interface onChoiceSelectListener {
	void onChangeSelection(int index);
}
