/*
 * Read-only private message: a type, an atid, the content and a time, all kept as strings and set
 * only by Gson.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 私信。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class Message {

	private String msgtype;
	private String atid;
	private String content;
	private String time;

	public String getMsgtype() {
		return msgtype;
	}

	public String getAtid() {
		return atid;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
