/*
 * Wraps the doctor list response. Gson fills data with Doctor entries, each an id and a name, and
 * data stays null if the response has no such key.
 */
package com.landavia.westerndoctorservice.model;

import java.util.ArrayList;

/**
 * 医生列表, read by Gson from the whole response, so each field name is the JSON key; the list sits
 * under "data".
 */
public class ChooseDoctor {

	/**
	 * 可选择的医生
	 */
	public static class Doctor {

		private String id;
		private String name;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	private ArrayList<Doctor> data;

	public ArrayList<Doctor> getData() {
		return data;
	}
}
