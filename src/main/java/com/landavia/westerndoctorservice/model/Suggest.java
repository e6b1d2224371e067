/*
 * Holds one suggestion from the doctor, with its replies and view state. JsonToModel sets the
 * fields one by one and fills reList; the list then writes the row index into id and switches the
 * playing flags. equals and hashCode use six server fields and leave out id, status, reList and
 * the view state. So a suggestion fetched again with new replies or a changed status still matches
 * the one already held.
 */
package com.landavia.westerndoctorservice.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 医生发给用户的一条建议, filled key by key in JsonToModel.getDoctorSuggestList. The row index is written into
 * id when the row is drawn; the image and the playing flags are view state.
 */
public class Suggest {

	private int id;
	private String create_time;
	private String content;
	private String type;
	private String url;
	private String bigImageUrl;
	private String duration;
	private String status;
	/**
	 * Starts empty, so getReList never returns null unless setReList is given null.
	 */
	private List<Reply> reList = new ArrayList<Reply>();
	private transient Bitmap bt;
	private transient boolean playing;
	/**
	 * Kept apart from playing, so the suggestion's own clip and a reply's clip are tracked
	 * separately.
	 */
	private transient boolean replyPlaying;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<Reply> getReList() {
		return reList;
	}

	public void setReList(List<Reply> reList) {
		this.reList = reList;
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

	public boolean isReplyPlaying() {
		return replyPlaying;
	}

	public void setReplyPlaying(boolean replyPlaying) {
		this.replyPlaying = replyPlaying;
	}

	/**
	 * The list overwrites id with the row index and new replies are merged in, so equality rests on
	 * the suggestion's own server fields and a suggestion polled again is found by contains.
	 */
	private Object[] keys() {
		// status is left out, so the same suggestion read twice with two different status values
		// stays equal.
		return new Object[] { create_time, content, type, url, bigImageUrl, duration };
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Suggest)) {
			return false;
		}
		return Arrays.equals(keys(), ((Suggest) o).keys());
	}

	@Override
	public int hashCode() {
		// Uses the same array as equals, so hash-based lookups agree with contains.
		return Arrays.hashCode(keys());
	}
}
