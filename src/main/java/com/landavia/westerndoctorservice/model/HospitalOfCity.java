/*
 * Read-only pair of a hospital's id and name within a city, both strings set only by Gson.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 城市里的医院。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class HospitalOfCity {

	private String id;
	private String hospital_name;

	public String getId() {
		return id;
	}

	public String getHospital_name() {
		return hospital_name;
	}
}
