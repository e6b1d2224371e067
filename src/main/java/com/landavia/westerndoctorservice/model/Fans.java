/*
 * Read-only record of one fan's name, time and icon, all strings set only by Gson.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 粉丝。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class Fans {

	private String userName;
	private String time;
	private String userIcon;

	public String getUserName() {
		return userName;
	}

	public String getTime() {
		return time;
	}

	public String getUserIcon() {
		return userIcon;
	}
}
