/*
 * Supplies the row count and the row texts that ChoiceListView displays.
 */
package com.landavia.westerndoctorservice.swipeView;

/***
 * 弹出选择框的数据适配器。实现此适配器为你想要显示的数据设置列表。
 */
public interface ChoiceAdapter {
	int getCount();

	String getItem(int position);
}
