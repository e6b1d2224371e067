/*
 * Implementations receive one notification that has no arguments and no result.
 */
package com.landavia.westerndoctorservice.swipeView;

/***
 * 适用于tool_bar定义的右边项目事件监听器
 */
public interface onFunctionListener {
	void onToolbarFunctionClick();
}
