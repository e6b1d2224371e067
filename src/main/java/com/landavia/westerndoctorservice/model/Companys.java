/*
 * Holds one courier company's name, a single string set only by Gson.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 快递公司。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class Companys {

	private String company;

	public String getCompany() {
		return company;
	}
}
