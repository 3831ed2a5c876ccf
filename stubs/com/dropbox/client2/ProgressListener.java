// Part of the Dropbox v1 "client2" stand-in (see DropboxAPI).
package com.dropbox.client2;

public abstract class ProgressListener {

    /** Least time in milliseconds between two onProgress calls. */
    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
