/*
 * Holds one article in a list as strings, with equality and hashing based on id alone. JsonToModel
 * sets it field by field. Lists compare items with equals, so two objects with the same id count
 * as one article however much their other fields differ.
 */
package com.landavia.westerndoctorservice.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 资讯列表的一项, filled key by key in JsonToModel.getArtList. "pics" stays empty when "pic" is a plain
 * string.
 */
public class Article {

	private String articletype;
	private String commentnum;
	private String content;
	private String id;
	private String ispraise;
	private String pic;
	/**
	 * Starts as an empty list, so getPics can be looped over at once; it becomes null only if
	 * setPics is given null.
	 */
	private ArrayList<String> pics = new ArrayList<String>();
	private String praisenum;
	private String time;
	private String title;
	private String userid;
	/**
	 * 本地缓存的图片路径
	 */
	private String picPath;

	public void setArticletype(String articletype) {
		this.articletype = articletype;
	}

	public String getCommentnum() {
		return commentnum;
	}

	public void setCommentnum(String commentnum) {
		this.commentnum = commentnum;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIspraise(String ispraise) {
		this.ispraise = ispraise;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public ArrayList<String> getPics() {
		return pics;
	}

	public void setPics(ArrayList<String> pics) {
		this.pics = pics;
	}

	public String getPraisenum() {
		return praisenum;
	}

	public void setPraisenum(String praisenum) {
		this.praisenum = praisenum;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	/**
	 * Two items are the same article when their ids match, so a page already held is
	 * recognised by containsAll.
	 */
	private Object[] keys() {
		// A null id is allowed, and two articles that both lack an id compare equal, because
		// Arrays.equals treats null elements as equal.
		return new Object[] { id };
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Article)) {
			return false;
		}
		return Arrays.equals(keys(), ((Article) o).keys());
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same id gives the same hash, so HashSet and HashMap lookups
		// agree with containsAll.
		return Arrays.hashCode(keys());
	}
}
