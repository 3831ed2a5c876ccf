package com.veltevex.cloudprint.utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * One mail thread. Its message list starts empty and is handed out live by both getters, so
 * callers that change it change this item.
 */
public class GMmailThreadItem {

	private boolean hasAttachments = false;
	private String subject = null;
	private ArrayList<GmailMessage> gmailMessages = new ArrayList<GmailMessage>();
	private long threadId = 0;
	private Date date = null;
	private String snippet = null;
	private String fromAddress = null;

	/**
	 * @return the hasAttachments
	 */
	public boolean isHasAttachments() {
		return hasAttachments;
	}

	/**
	 * @param hasAttachments
	 *            the hasAttachments to set
	 */
	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	/**
	 * @return the gmailMessages
	 */
	public ArrayList<GmailMessage> getGmailMessages() {
		return gmailMessages;
	}

	/**
	 * @param gmailMessages
	 *            the gmailMessages to set
	 */
	public void setGmailMessages(ArrayList<GmailMessage> gmailMessages) {
		// The caller's list is kept as is. Passing null makes addMessage and getInitialFromAddress
		// throw NullPointerException.
		this.gmailMessages = gmailMessages;
	}

	/**
	 * @param gmailMessage
	 *            the gmailMessage to add in messages array
	 */
	public void addMessage(GmailMessage gmailMessage) {
		this.gmailMessages.add(gmailMessage);
	}

	/**
	 * @return the messages
	 */
	public ArrayList<GmailMessage> getMessages() {
		return gmailMessages;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject
	 *            the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the initial from address
	 */
	public String getInitialFromAddress() {
		// Uses the first message's sender, which may itself be null. Returns "undefined" only when
		// the thread has no messages.
		if (gmailMessages.size() > 0) {
			return gmailMessages.get(0).getEmailFrom();
		} else {
			return "undefined";
		}
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(long date) {
		// Takes milliseconds since the epoch. getDate returns null until this is called.
		this.date = new Date(date);
	}

	/**
	 * @return the threadId
	 */
	public long getThreadId() {
		return threadId;
	}

	/**
	 * @param threadId
	 *            the threadId to set
	 */
	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	/**
	 * @return the snippet
	 */
	public String getSnippet() {
		return snippet;
	}

	/**
	 * @param snippet
	 *            the snippet to set
	 */
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/**
	 * Gets the from address for the list display
	 * 
	 * @return the fromAddress
	 */
	public String getFromAddress() {
		return fromAddress;
	}

	/**
	 * Sets the from address for the list display
	 * 
	 * @param fromAddress
	 *            the fromAddress to set
	 */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

}
