// Replacement for the mail library's listener: told about each message a folder lists or fetches.
package com.melletix.k9.controller;

import com.melletix.k9.mail.Message;

public interface MessageRetrievalListener {
    void messageStarted(String uid, int number, int ofTotal);

    void messageFinished(Message message, int number, int ofTotal);

    void messagesFinished(int total);
}
