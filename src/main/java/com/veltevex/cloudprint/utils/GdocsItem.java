/*
 * Holds the metadata of one docs list entry: id, a type derived from the id, content type, source,
 * title, folder and root flags, and the last viewed and last updated dates. setId fills type from
 * the id, the string date setters parse timestamps into the Date fields, and the static
 * getDocsByType turns a TYPE_ constant into the feed URL to request. The constructor starts both
 * dates at epoch zero, so they are not null before any setter runs.
 */
package com.veltevex.cloudprint.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GdocsItem {
	
	public static final String TYPE_DOCUMENT = "document";
	public static final String TYPE_FOLDER = "folder";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_ROOT = "root";
	public static final String TYPE_SPREADSHEET = "spreadsheet";
	public static final String TYPE_PRESENTATION = "presentation";
	public static final String TYPE_DRAWING = "drawing";
	public static final String TYPE_PDF = "pdf";

	public static final String TYPE_DOCUMENT_CONTENT_TYPE = "google.kix";
	public static final String TYPE_SPREADSHEET_CONTENT_TYPE = "google.spreadsheet";

	public static final String TYPE_KIND = "http://schemas.google.com/g/2005#kind";
	public static final String TYPE_KIND_DOCUMENT = "http://schemas.google.com/docs/2007#document";
	public static final String TYPE_KIND_FOLDER = "http://schemas.google.com/docs/2007#folder";

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public Date getLastViewed() {
		return lastViewed;
	}

	public void setLastViewed(Date lastViewed) {
		this.lastViewed = lastViewed;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	private boolean folder;
	private boolean root;
	private Date lastViewed;
	private Date lastUpdated;

	public GdocsItem() {
		setFolder(false);
		setLastViewed(new Date(0));
		setLastUpdated(new Date(0));
	}
	
	/**
	 * Calls constant.equals(typeToRequest), so a null argument does not throw. Null, an unknown
	 * string, or the folder, file and root constants all reach the last branch, the full listing
	 * with showfolders=true. For example "pdf" selects the URL ending in -/pdf?alt=json.
	 */
	public static String getDocsByType(String typeToRequest){

        String request = "";
        
        if(TYPE_DOCUMENT.equals(typeToRequest)) {
        	request = "https://docs.google.com/feeds/documents/private/full/-/document?alt=json";
        } else if (TYPE_SPREADSHEET.equals(typeToRequest)){
        	request = "https://docs.google.com/feeds/documents/private/full/-/spreadsheet?alt=json";
        } else if (TYPE_PRESENTATION.equals(typeToRequest)){
        	request = "https://docs.google.com/feeds/documents/private/full/-/presentation?alt=json";
        } else if (TYPE_DRAWING.equals(typeToRequest)){
        	request = "https://docs.google.com/feeds/documents/private/full/-/drawing?alt=json";
        } else if (TYPE_PDF.equals(typeToRequest)){
        	request = "https://docs.google.com/feeds/documents/private/full/-/pdf?alt=json";
        } else {
        	request = "https://docs.google.com/feeds/documents/private/full?alt=json&showfolders=true";
        }
        return request;
}

	public void setLastViewed(String date) {
		// The pattern has no zone field, so the text is read in the default time zone, and parse
		// stops after the seconds, so any trailing fraction or zone suffix is ignored. If the
		// start of the text does not parse, the stack trace is printed and lastViewed keeps its
		// earlier value, which is epoch zero if it was never set.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			lastViewed = df.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public void setLastUpdated(String date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			// Uses the same parsing rules as setLastViewed(String); on failure lastUpdated is left
			// unchanged.
			lastUpdated = df.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		// Type is the text before the first colon, so "folder:abc" gives type "folder" and
		// replaces any type set earlier. An id with no colon makes indexOf return -1, and
		// substring then throws StringIndexOutOfBoundsException after id has already been stored.
		this.setType(id.substring(0, id.indexOf(":")));
	}

	private String type;
	private String contentType;
	private String source;
	private String id;
	private String title;

}
