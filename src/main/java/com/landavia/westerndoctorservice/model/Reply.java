/*
 * Holds one reply with its text, voice clip, duration and images, set field by field. equals and
 * hashCode use the five scalar fields and leave out images, so two replies that differ only in
 * their images count as equal.
 */
package com.landavia.westerndoctorservice.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用户对一条医生建议的回复, filled key by key in JsonToModel.getDoctorSuggestList.
 */
public class Reply {

	private String content;
	private String user_id;
	private String add_time;
	private String voice;
	private String duration;
	/**
	 * Starts empty, so getImages is never null until setImages replaces the list.
	 */
	private List<MyImages> images = new ArrayList<MyImages>();

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public List<MyImages> getImages() {
		return images;
	}

	public void setImages(List<MyImages> images) {
		this.images = images;
	}

	/**
	 * A reply polled again is the same reply, so the server's fields decide equality.
	 */
	private Object[] keys() {
		// Nulls are allowed: two replies with no voice and the same other fields compare equal.
		return new Object[] { content, user_id, add_time, voice, duration };
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Reply)) {
			return false;
		}
		return Arrays.equals(keys(), ((Reply) o).keys());
	}

	@Override
	public int hashCode() {
		// Built from the same array as equals, so equal replies always hash alike.
		return Arrays.hashCode(keys());
	}
}
