// Replacement for the mail library's MIME helpers: the text of a text part.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Part;

import jakarta.mail.internet.ContentType;

public class MimeUtility {

    /** The decoded text of a text/* part in its charset; null for other parts or on error. */
    public static String getTextFromPart(Part part) {
        try {
            ContentType type = new ContentType(part.getContentType());
            if (!type.match("text/*")) {
                return null;
            }
            String charset = type.getParameter("charset");
            return new String(part.getBody().getInputStream().readAllBytes(),
                    charset == null ? "UTF-8" : jakarta.mail.internet.MimeUtility.javaCharset(charset));
        } catch (Exception e) {
            return null;
        }
    }
}
