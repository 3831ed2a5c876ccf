// Stand-in for the Dropbox Android SDK v1 ("client2"), not the real SDK: the called members
// only, over the folder given by the setting "standin.dropbox.dir" (the account's files), with
// a plain sign-in (android.AuthActivity). Requests without a token pair are refused.
package com.dropbox.client2;

import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    public static class Entry {
        public long bytes;
        public boolean isDir;
        public String mimeType;
        public String path;
        public List<Entry> contents;

        public String fileName() {
            return path == null ? null : new File(path).getName();
        }
    }

    public static class Account {
        public String displayName;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Always answers, with the root folder's name and no token check, while the SDK's accountInfo
     * needs a linked session.
     */
    public Account accountInfo() throws IOException {
        Account a = new Account();
        a.displayName = root().getName();
        return a;
    }

    /**
     * fileLimit, hash and rev are ignored: every child is listed and nothing is ever reported as
     * unchanged, unlike the SDK, which honours them.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws IOException {
        File f = file(path);
        Entry e = entry(f, path);
        if (list && f.isDirectory()) {
            e.contents = new ArrayList<Entry>();
            File[] children = f.listFiles();
            for (File c : children == null ? new File[0] : children) {
                e.contents.add(entry(c, (path.endsWith("/") ? path : path + "/") + c.getName()));
            }
        }
        return e;
    }

    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws IOException {
        File f = file(path);
        long done = 0;
        long last = 0;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
                done += n;
                if (listener != null && System.currentTimeMillis() - last >= listener.progressInterval()) {
                    last = System.currentTimeMillis();
                    listener.onProgress(done, f.length());
                }
            }
        }
    }

    private static File root() {
        return new File(System.getProperty("standin.dropbox.dir", "dropbox"));
    }

    private File file(String path) throws IOException {
        if (!(session instanceof com.dropbox.client2.android.AndroidAuthSession)
                || ((com.dropbox.client2.android.AndroidAuthSession) session).getAccessTokenPair() == null) {
            throw new IOException("401 Unauthorized");
        }
        File f = new File(root(), path == null ? "/" : path).getCanonicalFile();
        if (!f.getPath().startsWith(root().getCanonicalPath()) || !f.exists()) {
            throw new FileNotFoundException("404 Not Found: " + path);
        }
        return f;
    }

    private static Entry entry(File f, String path) {
        Entry e = new Entry();
        e.path = path;
        e.isDir = f.isDirectory();
        e.bytes = f.isDirectory() ? 0 : f.length();
        e.mimeType = f.isDirectory() ? null : URLConnection.guessContentTypeFromName(f.getName());
        return e;
    }
}
