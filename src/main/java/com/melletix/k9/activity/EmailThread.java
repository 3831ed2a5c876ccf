package com.melletix.k9.activity;

import android.util.Log;

import com.melletix.k9.mail.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * encapsulates googles thread idea and the email collection that resulted from it
 */
public class EmailThread {
    
	private String threadid = null;
	
	
    int countMessageIndicator=0;

    /*
     * list of messages that is returned from a query
     */
    private List<EmailMessage> messageList = new ArrayList<EmailMessage>();
    
    /*
     * this list gets messages that have been returned from the IMAP call
     */
    private List<Message> loadedMessages = new ArrayList<Message>();
    
    /*
     * messagelist uids
     */
    private List<String> messageuidlist = new ArrayList<String>();    
    
    /*
     * getter I am not sure which one I want to keep 
     * getMessages (normal message list return type)
     * getLoadedMessages (actual IMAP fetched message list)
     */
    public List<Message> getLoadedMessages(){

        return loadedMessages;
    }
    
    public void addLoadedMesssage(Message mess){
        loadedMessages.add(mess);
    }
    
    
    public void setLoadedMessages(List<Message> loadedMessages){
        // The given list is kept as is, not copied, so later changes by the caller show up here.
        this.loadedMessages = loadedMessages;
    }
    
    public List<String> getMessageuidlist() {
        return messageuidlist;
    }

    public void setMessageuidlist(List<String> messageuidlist) {
        this.messageuidlist = messageuidlist;
    }
    
    public EmailThread() {

    }

    public String getThreadid() {
        return threadid;
    }

    public void setThreadid( String threadid ) {
        this.threadid = threadid;
    }


    /*
     * adds a message and keeps the list sorted, newest first
     */
    public void addMessage( EmailMessage message) {        
        this.messageList.add(message);        
        // The list is re-sorted on every add, so index 0 is always the newest message. The getters
        // below read it from there.
        Collections.sort( messageList, new EmailMessageComparator()  );
    }

    
    public Date getDateOfFirstMessage(){
        
        if ( messageList.size()>0){
            
            return messageList.get(0).getDate();
        }
            
        // A thread with no messages reports the epoch, time 0.
        return new Date(0L);
            
    }   

    public void addMessageForThread( String uid ) {
        
        // A uid already in the list is ignored, so each uid is counted once.
        if (!messageuidlist.contains(uid) ){
            messageuidlist.add(uid);
            Log.i("TAG", "adding "+uid+" to "+this.threadid );
        }

        Log.i("TAG",this.threadid+" has "+messageuidlist);
    }

    /**
     * Counts uids added through addMessageForThread, not the messages in messageList.
     */
    public int getCountMessageIndicator() {
        return messageuidlist.size();
    }

    public String getFromThread() {
        // Fixed placeholder text when no message has been added.
        return messageList.size()>0?messageList.get(0).getFrom():"john doe";
    }

    public String getSubjectThread() {
        return messageList.size()>0?messageList.get(0).getSubject():"girofle";
    }

    public String getMessageTitle() {
    	if (messageList.size() != 0)
    		return messageList.get(0).getSubject() + " (" + messageList.size() + ")";
    	
    	return "no message";
    }

    public int getMessagesInThread() {
        return messageList.size();
    }

    class EmailMessageComparator implements Comparator<EmailMessage>{

        public int compare ( EmailMessage lhs, EmailMessage rhs ) {
            // Newest first: -1 when lhs is newer, 1 when it is older, 0 for equal dates.
            return rhs.getDate().compareTo(lhs.getDate());
        }
        
    }
    
    public List<EmailMessage> getMessages() {
        return messageList;
    }

}
