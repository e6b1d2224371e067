/*
 * Plain mutable holder that ties an emoji id to the text standing for it in a message and to its
 * drawable name; the setters take values as given, with no checks.
 */
package com.landavia.westerndoctorservice.model;

/**
 * One emoji of the chat face panel: its id, the text that stands for it in a message, and the name
 * of its drawable.
 */
public class ChatEmoji {

	private int id;
	private String character;
	private String faceName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public String getFaceName() {
		return faceName;
	}

	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}
}
