/*
 * Holds the unread count exactly as it arrives, a string that is returned unparsed.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 未读消息数。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class MessageCount {

	private String no_read_num;

	public String getNo_read_num() {
		return no_read_num;
	}
}
