package com.veltevex.cloudprint.utils;

import java.io.File;
import java.text.DecimalFormat;

public class ItemToPrint {
	
	/**
	 * TYPE_PRINT is a key string, and the int codes are print types compared by value in
	 * getSubtitleDisplay and getFileSize. Each code must stay distinct.
	 */
	public static String TYPE_PRINT = "printtype";
	public static int TYPE_TESTPAGE = 0;
	public static int TYPE_SMS = 1;
	public static int TYPE_FILEFROMAPP = 2;
	public static int TYPE_FILEFROMSHARE = 3;
	public static int TYPE_TEXTFROMSHARE = 4;
	public static int TYPE_MAILFROMK9 = 5;
	public static int TYPE_DRAWING = 6;
	public static int TYPE_GDOCS = 7;
	public static int TYPE_WEBPAGE = 8;
	public static int TYPE_GMAIL = 9;
	public static int TYPE_WEBPAGE_DIRECT = 10;
	public static int TYPE_GMAIL_THREAD = 11;
	public static int TYPE_FACEBOOK = 12;
	public static int TYPE_DROPBOX = 13;
	public static int TYPE_NETWORKFILE = 14;
	public static int TYPE_BOX = 15;
	public static int TYPE_SKYDRIVE = 16;

	
	private String path = null;
	private String name = null;
	private String contentType = null;
	private boolean isUrl = false;
	/**
	 * A new item counts as a file and a web page, with the test page type, until a setter says
	 * otherwise.
	 */
	private boolean isFile = true;
	private boolean isWebpage = true;
	private int printType = ItemToPrint.TYPE_TESTPAGE;

	/**
	 * Gets the path to this item
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the path to this item
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Gets the name of this item
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this item
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the info if this item is a file
	 * @return the isFile
	 */
	public boolean isFile() {
		return isFile;
	}

	/**
	 * Sets the info if this item is a file
	 * @param isFile the isFile to set
	 */
	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}

	/**
	 * Gets the content type of this type
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets the content type of this type
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Gets the info if this item is an url
	 * @return the isUrl
	 */
	public boolean isUrl() {
		return isUrl;
	}

	/**
	 * Sets the info if this item is an url
	 * @param isUrl the isUrl to set
	 */
	public void setUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}

	/**
	 * Gets the info if this item is a web page
	 * @return the isWebpage
	 */
	public boolean isWebpage() {
		return isWebpage;
	}

	/**
	 * Sets the info if this item is a web page
	 * @param isWebpage the isWebpage to set
	 */
	public void setWebpage(boolean isWebpage) {
		this.isWebpage = isWebpage;
	}
	
	/**
	 * Gets the info if this item is the cloud print test page
	 * @return true if the path is the test page url
	 */
	public boolean isTestPage() {
		// Only an exact match with this URL counts. A null path gives false.
		return Utilities.TEST_PAGE.equals(this.path);
	}

	/**
	 * Sets the type of print to do
	 * @param printType
	 */
	public void setPrintType(int printType){
		this.printType = printType;
	}
	/**
	 * Gets the type of print to do
	 * @return
	 */
	public int getPrintType(){
		return this.printType;
	}
	
	/**
	 * Gets the size to show in the list of dialog
	 * @return
	 */
	public String getSubtitleDisplay(){
		// Files always show their size. Other items are labelled by print type, and any type not
		// listed shows "Web Page".
		if(this.isFile){
			return getFileSizeKb();
		}
		
		if(TYPE_GDOCS == this.printType){
			return "Gdocs";
		} else if(TYPE_FACEBOOK == this.printType){
			return "Facebook";
		} else if(TYPE_DROPBOX == this.printType){
			return "Dropbox - "+ getFileSize();
		} else {
			return "Web Page";
		}
	}
	
	public long getFileSize(){
		long fileSize = 0l;
		// Dropbox items are measured even when not flagged as files, so their path must be local.
		// A missing file gives 0. A null path throws inside the try and also gives 0.
		if(this.isFile || TYPE_DROPBOX == this.printType){
			try{
				fileSize = new File(this.path).length(); 
			} catch (Exception e) {

			}
		}
		return fileSize;
	}
	
	public String getFileSizeKb(){
		String fileSizeKb = "empty";
		// Below 1025 bytes the raw float is shown, e.g. 512 gives "512.0 b". Below 1025000 it is
		// divided by 1024, e.g. 2048 gives "2.00 Kb". Above that it is divided by 1024000, e.g.
		// 2048000 gives "2.00 Mb". Non-files, or a null path, give "empty".
		DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
		
		if(this.isFile){
			try{
				float fileSize = new File(this.path).length(); 
				
				if (fileSize < 1025){
					fileSizeKb = fileSize + " b";
				} else if(fileSize < 1025000){
					fileSizeKb = df.format(fileSize / 1024) + " Kb";
				} else {
					fileSizeKb = df.format(fileSize / 1024000) + " Mb";
				}
			} catch (Exception e) {

			}
		}
		return fileSizeKb;
	}

}
