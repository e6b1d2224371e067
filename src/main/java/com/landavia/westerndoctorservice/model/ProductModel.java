/*
 * Read-only device record. A box is told apart from a single device by boxNumber, and status is an
 * int that stays 0 when the JSON leaves it out.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 已购设备记录: a single device, or a box when boxNumber is not empty。Filled by Gson in JsonToModel, so
 * each field name is the JSON key.
 */
public class ProductModel {

	private String boxNumber;
	private String deviceNO;
	private String lastTime;
	private int status;

	public String getBoxNumber() {
		return boxNumber;
	}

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
