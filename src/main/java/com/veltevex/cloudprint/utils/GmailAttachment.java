package com.veltevex.cloudprint.utils;

import com.veltevex.cloudprint.manager.GmailManager;

/**
 * One mail attachment. Thread and message ids default to 0, and the name, type, part id and att
 * fields default to null until set.
 */
public class GmailAttachment {
	private String name = null;
	/**
	 * The size is an int, so it cannot hold values above Integer.MAX_VALUE.
	 */
	private int size = 0;
	private String contentType = null;
	private String originExtras = null;
	private long threadid = 0;
	private long messageid = 0;

	/**
	 * Returns null until setAtt has been called.
	 */
	public GmailManager.Attachment getAtt() {
		return att;
	}

	public void setAtt(GmailManager.Attachment att) {
		this.att = att;
	}

	private GmailManager.Attachment att = null;

	public long getMessageid() {
		return messageid;
	}

	public void setMessageid(long messageid) {
		this.messageid = messageid;
	}

	private String partid = null;

	/**
	 * Gets the attachment name
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the attachment name
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the attachment size
	 * 
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets the attachment size
	 * 
	 * @param size
	 *            the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Gets the attachment content type
	 * 
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets the attachment content type
	 * 
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Gets the attachment extra string
	 * 
	 * @return the originExtras
	 */
	public String getOriginExtras() {
		return originExtras;
	}

	/**
	 * Sets the attachment extra string
	 * 
	 * @param originExtras
	 *            the originExtras to set
	 */
	public void setOriginExtras(String originExtras) {
		this.originExtras = originExtras;
	}

	/**
	 * Gets the attachment part id
	 * 
	 * @return the partid
	 */
	public String getPartid() {
		return partid;
	}

	/**
	 * Sets the attachment part id
	 * 
	 * @param partid
	 *            the partid to set
	 */
	public void setPartid(String partid) {
		this.partid = partid;
	}

	/**
	 * @param threadid
	 *            the threadid to set
	 */
	public void setThreadid(long threadid) {
		this.threadid = threadid;
	}

	/**
	 * @return the threadid
	 */
	public long getThreadid() {
		return threadid;
	}

}
