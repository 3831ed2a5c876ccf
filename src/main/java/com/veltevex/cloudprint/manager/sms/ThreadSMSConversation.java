/*
 * Holds one SMS thread: its contact's name and photo, numeric thread id, and its messages, which
 * addSms prepends so the most recently added message comes first.
 */
package com.veltevex.cloudprint.manager.sms;

import android.graphics.Bitmap;

import java.util.LinkedList;

public class ThreadSMSConversation {

	private String contactName = null;
	private Bitmap photoPicture = null;
	private long threadId = 0;
	/**
	 * Starts empty, so addSms works before any setThreadSMSlist call; that setter swaps in the
	 * caller's list object rather than copying into this one.
	 */
	private LinkedList<SMSMessage> threadSMSlist = new LinkedList<SMSMessage>();
	
	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public Bitmap getPhotoPicture() {
		return photoPicture;
	}

	public void setPhotoPicture(Bitmap photoPicture) {
		this.photoPicture = photoPicture;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public void setThreadSMSlist(LinkedList<SMSMessage> threadSMSlist) {
		this.threadSMSlist = threadSMSlist;
	}

	public LinkedList<SMSMessage> getThreadSMSlist() {
		return threadSMSlist;
	}

	public void addSms(SMSMessage sms){
		threadSMSlist.addFirst(sms);
	}
	
}
