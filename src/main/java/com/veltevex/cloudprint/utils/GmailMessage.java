package com.veltevex.cloudprint.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * One mail message. The recipient and attachment lists start empty and are never null unless a
 * setter replaces them with null.
 */
public class GmailMessage {
	private String emailFrom = null;
	private ArrayList<String> emailsTo = new ArrayList<String>();
	private ArrayList<GmailAttachment> attachments = new ArrayList<GmailAttachment>();
	private String body = null;
	private Date sentDate = null;
	private Date receivedDate = null;
	
	/**
	 * Adds an email to add on current email to
	 * 
	 * @param email
	 *            the email to add
	 */
	public void addEmailTo(String email) {
		this.emailsTo.add(email);
	}

	/**
	 * Adds a string array of emails to current emails to
	 * 
	 * @param email
	 *            array of emails
	 */
	public void addEmailsTo(String[] email) {
		// Recipients are appended in array order, and duplicates and null entries are kept. A null
		// array throws NullPointerException.
		this.emailsTo.addAll(Arrays.asList(email));
	}

	/**
	 * Adds an attachment to the list of current attachments
	 * 
	 * @param attachment
	 *            the attachment to add
	 */
	public void addGMmailAttachment(GmailAttachment attachment) {
		this.attachments.add(attachment);
	}

	/**
	 * Gets the current email from
	 * 
	 * @return the emailFrom
	 */
	public String getEmailFrom() {
		return emailFrom;
	}

	/**
	 * Sets the current email from
	 * 
	 * @param emailFrom
	 *            the emailFrom to set
	 */
	public void setEmailFrom(String emailFrom) {
		this.emailFrom = emailFrom;
	}

	/**
	 * Get all emails on current email to
	 * 
	 * @return the emailsTo
	 */
	public ArrayList<String> getEmailsTo() {
		// Returns the live list, so changes made by the caller show up in this message.
		return emailsTo;
	}

	/**
	 * Sets all emails on to list
	 * 
	 * @param emailsTo
	 *            the emailsTo to set
	 */
	public void setEmailsTo(ArrayList<String> emailsTo) {
		// Keeps the caller's list reference, so later changes to that list show up here. Passing
		// null makes addEmailTo throw.
		this.emailsTo = emailsTo;
	}

	/**
	 * Get list of all attachments attached by this sender
	 * 
	 * @return the attachments
	 */
	public ArrayList<GmailAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * Sets the list of all attachments
	 * 
	 * @param attachments
	 *            the attachments to set
	 */
	public void setAttachments(ArrayList<GmailAttachment> attachments) {
		// Keeps the caller's list reference. Passing null makes addGMmailAttachment throw.
		this.attachments = attachments;
	}

	/**
	 * Gets body of current email
	 * 
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Sets the body of current email
	 * 
	 * @param body
	 *            the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Gets the Sent date of current email
	 * 
	 * @return the sentDate
	 */
	public Date getSentDate() {
		return sentDate;
	}

	/**
	 * Sets the sentDate of current email
	 * 
	 * @param sentDate
	 *            the sentDate to set
	 */
	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	/**
	 * Gets the Received Date of current email
	 * 
	 * @return the receivedDate
	 */
	public Date getReceivedDate() {
		return receivedDate;
	}

	/**
	 * Sets the Received date of current email
	 * 
	 * @param receivedDate
	 *            the receivedDate to set
	 */
	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

}
