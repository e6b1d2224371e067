/*
 * Read-only holder for one appointment's user name, phone and time as strings; it has no setters,
 * so only Gson fills it.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 预约。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class Appointment {

	private String user_name;
	private String user_phone;
	private String appointment_time;

	public String getUser_name() {
		return user_name;
	}

	public String getUser_phone() {
		return user_phone;
	}

	public String getAppointment_time() {
		return appointment_time;
	}
}
