// Part of the Dropbox v1 "client2" stand-in (see com.dropbox.client2.DropboxAPI).
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
