package com.veltevex.cloudprint.utils;

/**
 * A piece of shared text: a link (type 1) or plain text (type 0), with the text shown for it.
 */
public class SharedItem {

	private String name = null;
	private String fullText = null;
	private String textrepresentation = null;
	private int type = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public String getTextrepresentation() {
		return textrepresentation;
	}

	public void setTextrepresentation(String textrepresentation) {
		this.textrepresentation = textrepresentation;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
