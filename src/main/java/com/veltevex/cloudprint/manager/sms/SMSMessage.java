/*
 * Holds one text message's ids, sender address, contact, time and body, each set through its own
 * setter. Printable starts true and changes only through setPrintable.
 */
package com.veltevex.cloudprint.manager.sms;

/**
 * One SMS of a conversation. Messages are printable until the user deselects them.
 */
public class SMSMessage {

	/**
	 * Numeric fields stay 0 and strings stay null until their setters run.
	 */
	private long messageId = 0;
	private long threadId = 0;
	private String address = null;
	private long contactId = 0;
	/**
	 * Set independently of contactId. No setter derives one of the two from the other.
	 */
	private String contactId_string = null;
	private long timestamp = 0;
	private String body = null;
	/**
	 * Starts true, so a newly built message counts as printable until setPrintable(false) is
	 * called.
	 */
	private boolean printable = true;

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getContactId_string() {
		return contactId_string;
	}

	public void setContactId_string(String contactId_string) {
		this.contactId_string = contactId_string;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isPrintable() {
		return printable;
	}

	public void setPrintable(boolean printable) {
		this.printable = printable;
	}
}
