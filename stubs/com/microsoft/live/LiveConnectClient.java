// Stand-in for the Microsoft Live SDK for Android (SkyDrive), not the real SDK: the called members
// only, over the folder given by the setting "standin.skydrive.dir". "me/skydrive" is that folder;
// the other ids are "folder.<path>" and "file.<path>" below it. "<id>/files" lists a folder and
// "<id>/content" downloads a file; answers come on the main thread.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class LiveConnectClient {

    private final Handler main = new Handler(Looper.getMainLooper());

    public LiveConnectClient(LiveConnectSession session) {
    }

    public LiveOperation getAsync(final String path, final LiveOperationListener listener) {
        final LiveOperation op = new LiveOperation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    op.result = list(path);
                } catch (Exception e) {
                    op.result = new JSONObject();
                    try {
                        op.result.put("error", new JSONObject().put("code", "resource_not_found")
                                .put("message", e.getMessage()));
                    } catch (Exception ignored) {
                    }
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(op);
                    }
                });
            }
        }).start();
        return op;
    }

    public LiveDownloadOperation downloadAsync(final String path, final File file,
                                               final LiveDownloadOperationListener listener) {
        final LiveDownloadOperation op = new LiveDownloadOperation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File from = file(path, "/content");
                    final int total = (int) from.length();
                    int done = 0;
                    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            if (op.cancelled) {
                                throw new IOException("The download was cancelled.");
                            }
                            out.write(buf, 0, n);
                            done += n;
                            final int remaining = total - done;
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDownloadProgress(total, remaining, op);
                                }
                            });
                        }
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadCompleted(op);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed(new LiveOperationException(e.getMessage()), op);
                        }
                    });
                }
            }
        }).start();
        return op;
    }

    private static JSONObject list(String path) throws Exception {
        File dir = file(path, "/files");
        JSONArray data = new JSONArray();
        File[] children = dir.listFiles();
        Arrays.sort(children);
        String root = root().getCanonicalPath();
        for (File c : children) {
            String rel = c.getCanonicalPath().substring(root.length() + 1);
            String type = c.isDirectory() ? "folder"
                    : c.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)") ? "photo" : "file";
            data.put(new JSONObject().put("id", (c.isDirectory() ? "folder." : "file.") + rel)
                    .put("name", c.getName()).put("type", type).put("size", c.length()));
        }
        return new JSONObject().put("data", data);
    }

    private static File root() {
        return new File(System.getProperty("standin.skydrive.dir", "skydrive"));
    }

    /** The file of "<id><suffix>", kept inside the folder. */
    private static File file(String path, String suffix) throws IOException {
        String id = path.endsWith(suffix) ? path.substring(0, path.length() - suffix.length()) : null;
        String rel = "me/skydrive".equals(id) ? "" : id != null && id.matches("(folder|file)\\..+") ? id.substring(id.indexOf('.') + 1) : null;
        File f = rel == null ? null : new File(root(), rel).getCanonicalFile();
        if (f == null || !f.exists() || !(f.getPath() + File.separator).startsWith(root().getCanonicalPath() + File.separator)
                || f.isDirectory() != suffix.equals("/files")) {
            throw new IOException("The resource " + path + " was not found.");
        }
        return f;
    }
}
