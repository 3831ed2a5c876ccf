package com.melletix.k9.activity;

import java.util.Date;

/**
 * One message of the mail list, as its envelope gives it: uid, subject, sender, date and the id of
 * its thread.
 */
public class EmailMessage {

    private String uid = null;
    private String subject = null;
    private String from = null;
    private Date date = null;
    private String threadId = null;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
}
