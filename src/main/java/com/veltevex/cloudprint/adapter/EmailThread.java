/*
 * Collects the messages of one mail thread: EmailMessage objects kept sorted newest first, plus a
 * separate list of loaded Message objects and a list of distinct uids. Every summary getter reads
 * index 0 of the sorted list, so it describes the newest message, and returns a fixed fallback
 * when the list is empty. The uid list, not the message list, drives getCountMessageIndicator.
 */
package com.veltevex.cloudprint.adapter;

import com.melletix.k9.activity.EmailMessage;
import com.melletix.k9.mail.Message;
import com.veltevex.cloudprint.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EmailThread {

    private String threadid = null;
    int countMessageIndicator = 0;
    private List<EmailMessage> messageList = new ArrayList<EmailMessage>();
    private List<Message> loadedMessages = new ArrayList<Message>();
    private List<String> messageuidlist=new ArrayList<String>();
    
    public List<Message> getLoadedMessages() {
		return loadedMessages;
	}


	public void addLoadedMesssage(Message mess) {
		this.loadedMessages.add(mess);
	}


	public void setLoadedMessages(List<Message> loadedMessages) {
		this.loadedMessages = loadedMessages;
	}


	public List<String> getMessageuidlist() {
		return messageuidlist;
	}


	public void setMessageuidlist(List<String> messageuidlist) {
		this.messageuidlist = messageuidlist;
	}


	public String getThreadid() {
		return threadid;
	}


	public void setThreadid(String threadid) {
		this.threadid = threadid;
	}
	
	
    public void addMessage(EmailMessage message) {
        messageList.add(message);
		// Re-sorting after each add keeps index 0 the newest message, which all the summary
		// getters rely on.
		Collections.sort(messageList , new EmailMessageComparator());
    }

    /** Orders messages newest first. */
    class EmailMessageComparator implements Comparator<EmailMessage>  {
        @Override
        public int compare(EmailMessage lhs, EmailMessage rhs) {
        	// Comparing rhs to lhs gives descending order; a null date on either side makes this
        	// throw during the sort.
        	return rhs.getDate().compareTo(lhs.getDate());
        }
	}
	
	
    public Date getDateOfFirstMessage() {
        // An empty thread reports the epoch, Date(0), rather than null.
        return (messageList.size()>0?messageList.get(0).getDate():new Date(0));
    }
    
    public void addMessageForThread(String uid) {
        // A uid already present is skipped, so the list holds each uid once; the check scans the
        // whole list.
        if(!messageuidlist.contains(uid)){
        	messageuidlist.add(uid);
        	Log.i("TAG","adding "+uid+" to "+threadid);
        }
        Log.i("TAG",threadid+" has "+messageuidlist);
    }

    
    public int getCountMessageIndicator() {
        // Counts distinct uids, which can differ from getMessagesInThread when messages and uids
        // are added separately.
        return messageuidlist.size();
    }

    public String getFromThread() {
        return (messageList.size()>0?messageList.get(0).getFrom():"john doe");
    }   
    
    public String getSubjectThread() {
        return (messageList.size()>0?messageList.get(0).getSubject():"girofle");
    }
    
    public String getMessageTitle() {
        return (messageList.size()!=0?messageList.get(0).getSubject()+" ("+messageList.size()+")" : "no message");
    }
    
    public int getMessagesInThread() {
        return messageList.size();
    }
    
    public List<EmailMessage> getMessages() {
    	return messageList;
    }
    
    
}
