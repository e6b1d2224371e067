/*
 * Read-only record of one of the doctor's own articles: id, url, picture, title and update time,
 * all strings from Gson.
 */
package com.landavia.westerndoctorservice.model;

/**
 * 我的文章。Filled by Gson in JsonToModel, so each field name is the JSON key.
 */
public class MyArticle {

	private String id;
	private String url;
	private String pic;
	private String title;
	private String updated_at;

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getPic() {
		return pic;
	}

	public String getTitle() {
		return title;
	}

	public String getUpdated_at() {
		return updated_at;
	}
}
