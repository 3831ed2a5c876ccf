package com.veltevex.cloudprint.utils;

/**
 * One way of printing a web page, shown in the print-type list: download then print (page
 * capture), a PDF from the pdf service, or the URL sent directly.
 */
public class WebPagePrintService {

	public static final int WEBPAGEPRINTSERVICECACHE = 0;
	public static final int WEBPAGEPRINTSERVICEPDFMYURL = 1;
	public static final int WEBPAGEPRINTSERVICEDIRECT = 2;

	private int iconId = 0;
	private int type = WEBPAGEPRINTSERVICECACHE;
	private String name = null;
	private String description = null;

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
