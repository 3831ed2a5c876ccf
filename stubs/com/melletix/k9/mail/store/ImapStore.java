// Replacement for the mail library's IMAP store: one connection through Angus Mail. The store
// address is scheme://user:password@host:port, or scheme://xoauth@host:port with a Gmail XOAUTH
// login string; Gmail's login form is emulated plainly by logging in with the account the string
// names and its access token as password. Session settings (mail.*) come from the system properties.
package com.melletix.k9.mail.store;

import static com.melletix.k9.mail.MessagingException.call;

import com.melletix.k9.K9;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;

import jakarta.mail.Session;
import jakarta.mail.Store;

import org.eclipse.angus.mail.imap.IMAPFolder;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

public class ImapStore {
    private final Store store;

    public ImapStore(String uri) throws MessagingException {
        int at = uri.lastIndexOf('@');
        int colon = uri.lastIndexOf(':');
        String login = uri.substring(uri.indexOf("://") + 3, at);
        String user;
        String password;
        if (login.contains(":")) {
            user = login.substring(0, login.indexOf(':'));
            password = login.substring(login.indexOf(':') + 1);
        } else {
            // "GET https://mail.google.com/mail/b/<account>/imap/ oauth_...="...",oauth_token="<token>",..."
            String xoauth = new String(call(() -> Base64.getDecoder().decode(login)), StandardCharsets.UTF_8);
            user = xoauth.replaceFirst("(?s)^GET \\S*/mail/b/([^/]+)/imap/ .*$", "$1");
            password = URLDecoder.decode(xoauth.replaceFirst("(?s)^.*oauth_token=\"([^\"]*)\".*$", "$1"),
                    StandardCharsets.UTF_8);
        }
        Session session = Session.getInstance(System.getProperties());
        session.setDebug(K9.DEBUG);
        store = call(() -> session.getStore(uri.startsWith("imap+ssl") ? "imaps" : "imap"));
        call(() -> {
            store.connect(uri.substring(at + 1, colon), Integer.parseInt(uri.substring(colon + 1)), user, password);
            return null;
        });
    }

    /** Maps "\\inbox" and "\\allmail" to the server's folder names; without an All Mail folder it is the inbox. */
    public HashMap<String, String> getFoldersLocalized() throws MessagingException {
        HashMap<String, String> names = new HashMap<String, String>();
        names.put("\\inbox", "INBOX");
        names.put("\\allmail", "INBOX");
        for (jakarta.mail.Folder f : call(() -> store.getDefaultFolder().list("*"))) {
            if (Arrays.asList(call(((IMAPFolder) f)::getAttributes)).contains("\\All")) {
                names.put("\\allmail", f.getFullName());
            }
        }
        return names;
    }

    public Folder getFolder(String name) throws MessagingException {
        return new Folder(call(() -> store.getFolder(name)));
    }
}
