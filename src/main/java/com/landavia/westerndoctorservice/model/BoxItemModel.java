/*
 * Read-only record of one device in a box: its number, its last time, and an int status that stays
 * 0 when the JSON leaves it out.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 箱内的一台设备。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class BoxItemModel {

	private String deviceNO;
	private String lastTime;
	private int status;

	public String getDeviceNO() {
		return deviceNO;
	}

	public String getLastTime() {
		return lastTime;
	}

	public int getStatus() {
		return status;
	}
}
