/*
 * Read-only pair of a department's id and name, both strings set only by Gson.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 科室。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class Department {

	private String id;
	private String title_name;

	public String getId() {
		return id;
	}

	public String getTitle_name() {
		return title_name;
	}
}
