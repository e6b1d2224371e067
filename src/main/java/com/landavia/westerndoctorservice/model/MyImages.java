/*
 * Both getters return null when the JSON leaves that size out.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 回复里的一张图片: small and middle size URLs。Filled by Gson in JsonToModel, so each field name is the
 * JSON key.
 */
public class MyImages {

	private String s;
	private String m;

	public String getS() {
		return s;
	}

	public String getM() {
		return m;
	}
}
