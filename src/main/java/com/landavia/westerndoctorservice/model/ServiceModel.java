/*
 * Holds one consultation message from Gson plus view state. equals and hashCode use seven server
 * fields and leave out id, bt and playing, so a row that was redrawn or is playing still matches
 * the same message when it is fetched again.
 */
package com.landavia.westerndoctorservice.model;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * 在线咨询的一条消息。Filled by Gson in JsonToModel, so each field name is the JSON key. The row position is
 * written into id when the row is drawn; the image and the playing flag are view state, which Gson
 * leaves alone.
 */
public class ServiceModel {

	/**
	 * Overwritten with the row position and kept out of equality, so its value never affects
	 * contains.
	 */
	private int id;
	private String from_user_id;
	private String type;
	private String content;
	private String url;
	private String bigImageUrl;
	private String duration;
	private String create_time;
	private String cid_img;
	private transient Bitmap bt;
	/**
	 * transient, so a JSON key "playing" would be ignored, and every parsed message starts with
	 * false.
	 */
	private transient boolean playing;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFrom_user_id() {
		return from_user_id;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public String getDuration() {
		return duration;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getCid_img() {
		return cid_img;
	}

	public Bitmap getBt() {
		return bt;
	}

	public void setBt(Bitmap bt) {
		this.bt = bt;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * The list overwrites id with the row position, so equality rests on the server's fields and
	 * a message polled again is found by contains.
	 */
	private Object[] keys() {
		return new Object[] { from_user_id, type, content, url, bigImageUrl, duration, create_time };
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ServiceModel)) {
			return false;
		}
		// For example, two messages equal in all seven fields but with ids 0 and 5 compare equal.
		return Arrays.equals(keys(), ((ServiceModel) o).keys());
	}

	@Override
	public int hashCode() {
		// Uses the same array as equals, so equal messages hash alike and HashSet lookups agree
		// with contains.
		return Arrays.hashCode(keys());
	}
}
