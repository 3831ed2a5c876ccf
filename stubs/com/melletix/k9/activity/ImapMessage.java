// Replacement for the mail library's IMAP message: one message of a folder, known by its uid until
// a fetch of that folder loads it.
package com.melletix.k9.activity;

import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;

public class ImapMessage extends Message {

    public ImapMessage(String uid, Folder folder) {
        mUid = uid;
    }

    /** The thread id (a decimal number), set by an ENVELOPE fetch. */
    public String getThreadid() {
        return mThreadId;
    }
}
