package com.veltevex.cloudprint.utils;

import android.net.Uri;

/**
 * An item another app shared: its URI, name, content type and size in bytes (-1 when unknown).
 */
public class ItemSharedFromOtherApp {

	private Uri uri = null;
	private String name = null;
	private String contentType = null;
	private long size = -1;

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
