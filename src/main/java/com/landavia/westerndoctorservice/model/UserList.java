/*
 * Carries one user's profile as raw JSON strings between screens; after parsing, device is the
 * only field a caller can change.
 */
package com.landavia.westerndoctorservice.model;

import java.io.Serializable;

/**
 * 一个用户的资料。Filled by Gson in JsonToModel, so each field name is the JSON key. Passed between screens
 * as a Serializable extra.
 */
public class UserList implements Serializable {

	/**
	 * A fixed version id lets a serialized instance read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String real_name;
	private String gender;
	private String birthday;
	private String phone_tel;
	private String address;
	private String portrait;
	private String height;
	private String weight;
	private String measure_date;
	private String uisvip;
	private String userTypes;
	private String last_day;
	private String device;

	public String getId() {
		return id;
	}

	public String getReal_name() {
		return real_name;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getPhone_tel() {
		return phone_tel;
	}

	public String getAddress() {
		return address;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getHeight() {
		return height;
	}

	public String getWeight() {
		return weight;
	}

	public String getMeasure_date() {
		return measure_date;
	}

	public String getUisvip() {
		return uisvip;
	}

	public String getUserTypes() {
		return userTypes;
	}

	public String getLast_day() {
		return last_day;
	}

	public String getDevice() {
		return device;
	}

	/**
	 * No other field has a setter here, so after parsing the others change only through reflection
	 * such as Gson's.
	 */
	public void setDevice(String device) {
		this.device = device;
	}
}
