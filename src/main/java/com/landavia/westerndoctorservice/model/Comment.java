/*
 * Read-only comment record. Its only setter, setAnswer, lets code replace the answer text after
 * Gson has filled the object; every other field keeps its parsed value.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 资讯的一条评论。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class Comment {

	private String id;
	private String atid;
	private String time;
	private String reply;
	private String answer;
	private String replyIcon;

	public String getId() {
		return id;
	}

	public String getAtid() {
		return atid;
	}

	public String getTime() {
		return time;
	}

	public String getReply() {
		return reply;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getReplyIcon() {
		return replyIcon;
	}
}
