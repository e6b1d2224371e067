/*
 * Holds one article's full content as strings, its list of picture strings and its comments. It
 * has no equals of its own, so two instances compare by identity.
 */
package com.landavia.westerndoctorservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯详情, filled key by key in JsonToModel.getArtDetails.
 */
public class ArticleDetails {

	private String articletype;
	private String commentnum;
	private String content;
	private String id;
	private String ispraise;
	private String pic;
	/**
	 * Starts empty, so getPics is never null before setPics is called.
	 */
	private List<String> pics = new ArrayList<String>();
	private String praisenum;
	private String time;
	private String title;
	private String userid;
	/**
	 * Unlike pics, this stays null until setComments, so getComments returns null for details
	 * built without comments.
	 */
	private List<Comment> comments;

	public String getArticletype() {
		return articletype;
	}

	public void setArticletype(String articletype) {
		this.articletype = articletype;
	}

	public void setCommentnum(String commentnum) {
		this.commentnum = commentnum;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIspraise() {
		return ispraise;
	}

	public void setIspraise(String ispraise) {
		this.ispraise = ispraise;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public List<String> getPics() {
		return pics;
	}

	public void setPics(List<String> pics) {
		this.pics = pics;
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

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}
}
