/*
 * Mutable holder of one user-list entry as six strings. The setters take values as given, with no
 * defaults, so any field whose key is missing stays null.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 用户列表的一项, filled key by key in JsonToModel.getUserList.
 */
public class MyUser {

	private String id;
	private String measure_msg;
	private String portrait;
	private String real_name;
	/**
	 * Kept as the server's string; any date parsing is left to the code that reads it.
	 */
	private String expire_time;
	private String userType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMeasure_msg() {
		return measure_msg;
	}

	public void setMeasure_msg(String measure_msg) {
		this.measure_msg = measure_msg;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getReal_name() {
		return real_name;
	}

	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}

	public String getExpire_time() {
		return expire_time;
	}

	public void setExpire_time(String expire_time) {
		this.expire_time = expire_time;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
