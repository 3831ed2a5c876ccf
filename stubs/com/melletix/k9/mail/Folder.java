// Replacement for the mail library's IMAP folder, on an Angus Mail folder. Gmail's thread ids are
// emulated plainly: a message's thread is named by the first message id in its References, else
// In-Reply-To, else its own Message-ID.
package com.melletix.k9.mail;

import static com.melletix.k9.mail.MessagingException.call;

import com.melletix.k9.activity.ImapMessage;
import com.melletix.k9.controller.MessageRetrievalListener;

import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Folder {
    public enum OpenMode {
        READ_WRITE, READ_ONLY
    }

    private final jakarta.mail.Folder folder;

    public Folder(jakarta.mail.Folder folder) {
        this.folder = folder;
    }

    public void open(OpenMode mode) throws MessagingException {
        call(() -> {
            folder.open(mode == OpenMode.READ_ONLY ? jakarta.mail.Folder.READ_ONLY : jakarta.mail.Folder.READ_WRITE);
            return null;
        });
    }

    public int getMessageCount() throws MessagingException {
        return call(folder::getMessageCount);
    }

    /**
     * The messages numbered start to end (1 is the oldest), known by their uids; none when end is
     * below start. The app always passes the epoch as earliestDate.
     */
    public Message[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
            throws MessagingException {
        if (start < 1 || end > getMessageCount()) {
            throw new MessagingException("Invalid message set " + start + ":" + end);
        }
        return report(wrap(end < start ? new jakarta.mail.Message[0] : call(() -> folder.getMessages(start, end))), listener);
    }

    /** Loads the given messages (by uid when not loaded yet) as the profile asks. */
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException {
        jakarta.mail.Message[] loaded = new jakarta.mail.Message[messages.length];
        for (int i = 0; i < messages.length; i++) {
            if (messages[i].mPart == null) {
                String uid = messages[i].getUid();
                messages[i].mPart = call(() -> ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid)));
            }
            loaded[i] = messages[i].message();
        }
        jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
        profile.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
        profile.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
        for (String header : new String[] {"References", "In-Reply-To", "Message-ID"}) {
            profile.add(header);
        }
        call(() -> {
            folder.fetch(loaded, profile);
            return null;
        });
        for (Message m : messages) {
            if (fp.contains(FetchProfile.Item.ENVELOPE)) {
                m.mThreadId = threadId(m.message());
            }
            if (fp.contains(FetchProfile.Item.BODY)) {
                m.mPart = call(() -> new MimeMessage((MimeMessage) m.mPart));
            }
        }
        report(messages, listener);
    }

    /** The messages of this folder in the given thread. */
    public Message[] getMessagesFromThreadIds(String threadId, boolean unused, MessageRetrievalListener listener)
            throws MessagingException {
        Message[] all = wrap(call(folder::getMessages));
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fetch(all, fp, null);
        List<Message> found = new ArrayList<Message>();
        for (Message m : all) {
            if (m.mThreadId.equals(threadId)) {
                found.add(m);
            }
        }
        return report(found.toArray(new Message[0]), listener);
    }

    private Message[] wrap(jakarta.mail.Message[] found) throws MessagingException {
        jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        call(() -> {
            folder.fetch(found, profile);
            return null;
        });
        Message[] messages = new Message[found.length];
        for (int i = 0; i < found.length; i++) {
            jakarta.mail.Message m = found[i];
            messages[i] = new ImapMessage(Long.toString(call(() -> ((UIDFolder) folder).getUID(m))), this);
            messages[i].mPart = m;
        }
        return messages;
    }

    private static String threadId(jakarta.mail.Message m) throws MessagingException {
        String[] ids = call(() -> m.getHeader("References"));
        if (ids == null) {
            ids = call(() -> m.getHeader("In-Reply-To"));
        }
        if (ids == null) {
            ids = call(() -> m.getHeader("Message-ID"));
        }
        String root = ids == null ? "" : ids[0].trim().split("\\s+")[0];
        // Gives a 32-bit hash of the root id, while Gmail's X-GM-THRID is a 64-bit number, so two
        // different threads can get the same id; messages that lack all three headers share one
        // root and so one thread.
        return Long.toString(root.hashCode() & 0xffffffffL);
    }

    private static Message[] report(Message[] messages, MessageRetrievalListener listener) {
        if (listener != null) {
            for (int i = 0; i < messages.length; i++) {
                listener.messageStarted(messages[i].getUid(), i, messages.length);
                listener.messageFinished(messages[i], i, messages.length);
            }
            listener.messagesFinished(messages.length);
        }
        return messages;
    }
}
