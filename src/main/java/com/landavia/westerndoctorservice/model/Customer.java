/*
 * Read-only pair of a customer's uid and name, both strings filled by Gson.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 客户。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class Customer {

	private String uid;
	private String name;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}
}
