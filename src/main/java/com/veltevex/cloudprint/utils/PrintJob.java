/*
 * Holds the fields of one Cloud Print job, filled through setters, with tags collected in a list.
 * QuickPrintjobFragment reads the title, printer name, status, create time and id to show and
 * delete a job.
 */
package com.veltevex.cloudprint.utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One Cloud Print job. The status holds the job's Cloud Print state name.
 */
public class PrintJob implements Serializable {

	/**
	 * Kept fixed so serialized instances stay compatible while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Status names for comparison with getStatus(). setStatus stores any string and does not check
	 * it against these.
	 */
	public static final String DONE = "DONE";
	public static final String ERROR = "ERROR";
	public static final String EXPIRED = "EXPIRED";
	public static final String IN_PROGRESS = "IN_PROGRESS";
	public static final String QUEUED = "QUEUED";
	public static final String SUBMITTED = "SUBMITTED";
	public static final String NO_JOBS = "NO_JOBS";

	private String id = null;
	private String printerid = null;
	private String printerName = null;
	private String title = null;
	private String contentType = null;
	private String fileUrl = null;
	private String ticketUrl = null;
	private String status = null;
	private String errorCode = null;
	private String message = null;
	/**
	 * QuickPrintjobFragment passes this to new Date(...), so it is read as milliseconds since the
	 * epoch. The value 0 shows the epoch itself.
	 */
	private long createTime = 0;
	private long updateTime = 0;
	private int numberOfPages = 0;
	private int deliveryAtempts = 0;
	/**
	 * Starts empty. addTag appends, so duplicates are kept in the order they were added.
	 */
	private ArrayList<String> tags = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrinterid() {
		return printerid;
	}

	public void setPrinterid(String printerid) {
		this.printerid = printerid;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getTicketUrl() {
		return ticketUrl;
	}

	public void setTicketUrl(String ticketUrl) {
		this.ticketUrl = ticketUrl;
	}

	/**
	 * Shown unchanged in the job dialog after "Status: ".
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public int getDeliveryAtempts() {
		return deliveryAtempts;
	}

	public void setDeliveryAtempts(int deliveryAtempts) {
		this.deliveryAtempts = deliveryAtempts;
	}

	/**
	 * Returns the live list, so a caller's changes alter this job's tags.
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	public void addTag(String tag) {
		tags.add(tag);
	}
}
