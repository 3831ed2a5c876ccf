// Replacement for the mail library's multipart body: wraps a Jakarta Mail multipart.
package com.melletix.k9.mail.internet;

import static com.melletix.k9.mail.MessagingException.call;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MimeMultipart implements Body {
    private final jakarta.mail.Multipart multipart;

    public MimeMultipart(jakarta.mail.Multipart multipart) {
        this.multipart = multipart;
    }

    public int getCount() throws MessagingException {
        return call(multipart::getCount);
    }

    public BodyPart getBodyPart(int index) throws MessagingException {
        return new BodyPart(call(() -> multipart.getBodyPart(index)));
    }

    /** The encoded multipart, boundaries included. */
    public InputStream getInputStream() throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        call(() -> {
            multipart.writeTo(out);
            return null;
        });
        return new ByteArrayInputStream(out.toByteArray());
    }
}
