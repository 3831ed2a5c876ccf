// Part of the Dropbox v1 "client2" stand-in (see com.dropbox.client2.DropboxAPI).
package com.dropbox.client2.session;

public interface Session {
    enum AccessType {
        DROPBOX, APP_FOLDER
    }
}
