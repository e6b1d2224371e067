/*
 * Holds one home-list entry: a nested UserList user plus status, reply, content, type and time
 * strings. Only reply_status and updateRedPoint can change after parsing.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 首页列表的一项 (新朋友, 医患消息, 我的待办)。Filled by Gson in JsonToModel, so each field name is the JSON key. The
 * red-dot flag is set by the list itself, so Gson leaves it alone.
 */
public class DoctorNewFriends {

	private UserList user;
	private String status;
	private String reply_status;
	private String content;
	private String type;
	private String create_time;
	private String treat_time;
	/**
	 * transient keeps Gson from reading or writing it, so a JSON key of the same name is ignored
	 * and the field starts null on every parsed item.
	 */
	private transient String updateRedPoint;

	public UserList getUser() {
		return user;
	}

	public String getStatus() {
		return status;
	}

	public String getReply_status() {
		return reply_status;
	}

	public void setReply_status(String reply_status) {
		this.reply_status = reply_status;
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getTreat_time() {
		return treat_time;
	}

	public void setUpdateRedPoint(String updateRedPoint) {
		this.updateRedPoint = updateRedPoint;
	}
}
