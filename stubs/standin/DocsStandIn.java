// Stand-in for the Google Documents List feeds (/feeds) that GdocsActivity and GDocsManager read;
// not the real service. It serves the files under a folder: each sub-folder is a Docs folder, a
// file "Title.<kind>.pdf" (kind document, spreadsheet, presentation or drawing) is a Google
// document whose PDF export is that file, any other file is an uploaded file of its own kind.
// A file ".starred" in the folder lists the starred titles, one a line.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Serves the files under folder as Documents List feeds. A folder-contents feed lists one
 * directory, the category and title feeds search the whole tree through collect, and the download
 * path returns a file's bytes after resolve has checked that it lies inside folder. Entry ids are
 * URL-encoded paths relative to folder, and the download and folder links carry them back.
 */
public class DocsStandIn implements HttpHandler {

    private static final String[] KINDS = {"document", "spreadsheet", "presentation", "drawing"};

    /** Tokens that the service no longer accepts. */
    public final Set<String> revoked = new HashSet<>();

    /** The folder whose files are served (setting standin.data, sub-folder docs); null serves empty feeds. */
    public File folder = new File(System.getProperty("standin.data", "src/test/resources/standin"), "docs");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // A token is refused only when it is listed in revoked; any other token with either prefix
        // passes, whereas the real service checks that the token is valid.
        if (auth == null || !(auth.startsWith("GoogleLogin auth=") || auth.startsWith("Bearer "))
                || revoked.contains(auth.substring(auth.startsWith("Bearer ") ? 7 : 17))) {
            StandInServer.reply(ex, 401, "text/plain", "Token invalid".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = StandInServer.decodeForm(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/feeds/download/")) {
            File f = resolve(query.get("id"));
            if (f == null || !f.isFile()) {
                StandInServer.reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                // A Google document's export is the stored PDF itself, and any export format the
                // request asks for is ignored.
                String type = kind(f) == null ? Files.probeContentType(f.toPath()) : "application/pdf";
                StandInServer.reply(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
            }
            return;
        }
        List<File> found = new ArrayList<>();
        String prefix = "/feeds/default/private/full";
        String rest = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
        if (rest.startsWith("/folder%3A") && rest.endsWith("/contents")) {
            String id = URLDecoder.decode(rest.substring(10, rest.length() - 9), StandardCharsets.UTF_8);
            File dir = "root".equals(id) ? folder : resolve(id);
            File[] children = dir == null ? null : dir.listFiles();
            for (File f : children == null ? new File[0] : children) {
                if (!f.getName().startsWith(".")) {
                    found.add(f);
                }
            }
        } else if (rest.startsWith("/-/") || rest.isEmpty()) {
            String category = rest.isEmpty() ? null : rest.substring(3);
            List<String> starred = new ArrayList<>();
            File star = folder == null ? null : new File(folder, ".starred");
            if (star != null && star.isFile()) {
                starred = Files.readAllLines(star.toPath());
            }
            collect(folder, category, query.get("title"), starred, found);
        }
        StringBuilder entries = new StringBuilder();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (File f : found) {
            String id = URLEncoder.encode(folder.toPath().relativize(f.toPath()).toString(), StandardCharsets.UTF_8);
            String kind = f.isDirectory() ? "folder" : kind(f) != null ? kind(f) : "pdf".equals(ext(f)) ? "pdf" : "file";
            String src = f.isDirectory() ? base + "/feeds/folders/private/full/folder%3A" + id + "/contents"
                    : base + "/feeds/download/export?id=" + id;
            // The same modification time serves as both updated and lastViewed, because no views
            // are tracked.
            String date = df.format(new Date(f.lastModified()));
            entries.append(entries.length() == 0 ? "" : ",")
                    .append("{\"title\":{\"$t\":").append(StandInServer.q(title(f)))
                    .append("},\"updated\":{\"$t\":\"").append(date)
                    .append("\"},\"gd$lastViewed\":{\"$t\":\"").append(date)
                    .append("\"},\"gd$resourceId\":{\"$t\":\"").append(kind).append(':').append(id)
                    .append("\"},\"content\":{\"src\":").append(StandInServer.q(src))
                    .append("},\"category\":[{\"scheme\":\"http://schemas.google.com/g/2005#kind\",\"term\":\"http://schemas.google.com/docs/2007#")
                    .append(kind).append("\"}]}");
        }
        StandInServer.replyJson(ex, 200, "{\"feed\":{\"title\":{\"$t\":\"Available Documents\"}"
                + (found.isEmpty() ? "" : ",\"entry\":[" + entries + "]") + "}}");
    }

    /** Adds every entry under dir that the category feed or the title search asks for. */
    private void collect(File dir, String category, String search, List<String> starred, List<File> found) {
        File[] children = dir == null ? null : dir.listFiles();
        for (File f : children == null ? new File[0] : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            String kind = f.isDirectory() ? "folder" : kind(f) != null ? kind(f) : ext(f);
            boolean wanted = category == null ? title(f).toLowerCase().contains(search == null ? "" : search.toLowerCase())
                    : "starred".equals(category) ? starred.contains(title(f))
                    : "viewed".equals(category) ? !f.isDirectory() : category.equals(kind);
            if (wanted) {
                found.add(f);
            }
            if (f.isDirectory()) {
                collect(f, category, search, starred, found);
            }
        }
    }

    private File resolve(String id) throws IOException {
        if (folder == null || id == null) {
            return null;
        }
        File f = new File(folder, id);
        return f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) ? f : null;
    }

    private static String ext(File f) {
        int dot = f.getName().lastIndexOf('.');
        return dot < 0 ? "" : f.getName().substring(dot + 1).toLowerCase();
    }

    /** The Google document kind of "Title.kind.pdf", or null for an uploaded file. */
    private static String kind(File f) {
        for (String k : KINDS) {
            if (f.getName().endsWith("." + k + ".pdf")) {
                return k;
            }
        }
        return null;
    }

    private static String title(File f) {
        String k = f.isDirectory() ? null : kind(f);
        return k == null ? f.getName() : f.getName().substring(0, f.getName().length() - k.length() - 5);
    }
}
