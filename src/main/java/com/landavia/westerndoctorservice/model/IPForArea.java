/*
 * Read-only record of the province, city and city id that an IP address maps to, all strings set
 * only by Gson.
 */
package com.landavia.westerndoctorservice.model;

/**
 * IP所在区域。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class IPForArea {

	private String province_name;
	private String city_name;
	private String city_id;

	public String getProvince_name() {
		return province_name;
	}

	public String getCity_name() {
		return city_name;
	}

	public String getCity_id() {
		return city_id;
	}
}
