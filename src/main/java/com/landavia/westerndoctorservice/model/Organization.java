/*
 * Holds one organization's name, grade, area, private flag and logo address, plus a logo bitmap
 * that code sets after loading.
 */
package com.landavia.westerndoctorservice.model;

import android.graphics.Bitmap;

/**
 * 机构。Filled by Gson in JsonToModel, so each field name is the JSON key. The downloaded logo is kept
 * on the item and is not read from JSON.
 */
public class Organization {

	private String name;
	private String grade;
	private String area;
	private String isPrivate;
	private String logo;
	/**
	 * transient, so Gson leaves it null when parsing and the bitmap never goes into JSON.
	 */
	private transient Bitmap bt;

	public String getName() {
		return name;
	}

	public String getGrade() {
		return grade;
	}

	public String getArea() {
		return area;
	}

	public String getIsPrivate() {
		return isPrivate;
	}

	public String getLogo() {
		return logo;
	}

	public Bitmap getBt() {
		return bt;
	}

	public void setBt(Bitmap bt) {
		this.bt = bt;
	}
}
