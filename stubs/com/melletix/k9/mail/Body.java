// Replacement for the mail library's body: the decoded content of a part.
package com.melletix.k9.mail;

import java.io.InputStream;

public interface Body {
    InputStream getInputStream() throws MessagingException;
}
