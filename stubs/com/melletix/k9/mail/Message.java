// Replacement for the mail library's message: a Jakarta Mail message with its IMAP uid and the
// thread id its folder worked out.
package com.melletix.k9.mail;

import jakarta.mail.internet.InternetAddress;

import java.util.Date;

public class Message extends BodyPart {
    protected String mUid;
    protected String mThreadId;

    public Message() {
        super(null);
    }

    protected jakarta.mail.Message message() {
        return (jakarta.mail.Message) mPart;
    }

    public String getUid() {
        return mUid;
    }

    /** Null while the message is not loaded. */
    public String getSubject() {
        try {
            return message().getSubject();
        } catch (Exception e) {
            return null;
        }
    }

    public Address[] getFrom() {
        try {
            jakarta.mail.Address[] from = message().getFrom();
            Address[] addresses = new Address[from.length];
            for (int i = 0; i < from.length; i++) {
                addresses[i] = new Address((InternetAddress) from[i]);
            }
            return addresses;
        } catch (Exception e) {
            return new Address[0];
        }
    }

    public Date getSentDate() {
        try {
            return message().getSentDate();
        } catch (Exception e) {
            return null;
        }
    }

    /** The date the server received the message. */
    public Date getInternalDate() {
        try {
            return message().getReceivedDate();
        } catch (Exception e) {
            return null;
        }
    }
}
