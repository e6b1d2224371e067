/*
 * Holds the doctor's own profile as the raw strings from the JSON reply. Every field has a getter
 * except certificate, which only has a setter, and only a few fields can be changed after parsing.
 * The bitmap slot is filled by callers, never by parsing.
 */
package com.landavia.westerndoctorservice.model;

import android.graphics.Bitmap;

/**
 * 医生本人的信息。Filled by Gson in JsonToModel, so each field name is the JSON key. The avatar bitmap is
 * kept here once downloaded and is not read from JSON.
 */
public class UserInfoModel {

	/**
	 * Every value, flags included, is kept as the JSON string, so callers compare or parse it
	 * themselves.
	 */
	private String userName;
	private String type;
	private String isEnable;
	private String is_private;
	private String private_status;
	private String hospital;
	private String dept;
	private String clinical;
	private String certificate;
	private String certifi;
	private String city;
	private String goodAtField;
	private String introduction;
	private String referce;
	private String is_order;
	private String avatar;
	/**
	 * Being transient keeps Gson and Java serialization off this field, so it stays null until
	 * setBt is called.
	 */
	private transient Bitmap bt;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getType() {
		return type;
	}

	public String getIsEnable() {
		return isEnable;
	}

	public String getIs_private() {
		return is_private;
	}

	public String getPrivate_status() {
		return private_status;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getDept() {
		return dept;
	}

	public void setDept(String dept) {
		this.dept = dept;
	}

	public String getClinical() {
		return clinical;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getCertifi() {
		return certifi;
	}

	public String getCity() {
		return city;
	}

	public String getGoodAtField() {
		return goodAtField;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getReferce() {
		return referce;
	}

	public String getIs_order() {
		return is_order;
	}

	public void setIs_order(String is_order) {
		this.is_order = is_order;
	}

	public String getAvatar() {
		return avatar;
	}

	/**
	 * Null until a caller stores the downloaded image through setBt.
	 */
	public Bitmap getBt() {
		return bt;
	}

	public void setBt(Bitmap bt) {
		this.bt = bt;
	}
}
