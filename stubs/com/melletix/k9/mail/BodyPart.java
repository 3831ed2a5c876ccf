// Replacement for the mail library's body part: a Jakarta Mail (Angus Mail) part behind the
// library's Part.
package com.melletix.k9.mail;

import static com.melletix.k9.mail.MessagingException.call;

import com.melletix.k9.mail.internet.MimeMultipart;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimePart;

public class BodyPart implements Part {
    protected jakarta.mail.Part mPart;

    public BodyPart(jakarta.mail.Part part) {
        mPart = part;
    }

    public String getContentType() throws MessagingException {
        return call(() -> mPart.getContentType());
    }

    public String getMimeType() throws MessagingException {
        return call(() -> new ContentType(mPart.getContentType()).getBaseType().toLowerCase());
    }

    public String getContentId() throws MessagingException {
        return call(() -> mPart instanceof MimePart ? ((MimePart) mPart).getContentID() : null);
    }

    public String getDisposition() throws MessagingException {
        return call(() -> mPart.getDisposition());
    }

    public String[] getHeader(String name) throws MessagingException {
        return call(() -> mPart.getHeader(name));
    }

    public int getSize() {
        try {
            return mPart.getSize();
        } catch (Exception e) {
            return -1;
        }
    }

    /** A MimeMultipart for multipart content, else the decoded content as a stream. */
    public Body getBody() throws MessagingException {
        if (call(() -> mPart.isMimeType("multipart/*"))) {
            return new MimeMultipart(call(() -> (jakarta.mail.Multipart) mPart.getContent()));
        }
        return () -> call(() -> mPart.getInputStream());
    }
}
