// Replacement for the mail library's MIME part, as the app reads it.
package com.melletix.k9.mail;

public interface Part {
    String getContentType() throws MessagingException;

    /** The lower-case type without parameters, e.g. multipart/mixed. */
    String getMimeType() throws MessagingException;

    String getContentId() throws MessagingException;

    String[] getHeader(String name) throws MessagingException;

    int getSize();

    Body getBody() throws MessagingException;
}
