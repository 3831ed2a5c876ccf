// Stand-in for the Picasa Web Albums feeds and photos (/data) that PicasaManager reads; not the
// real service. Each sub-folder of the folder is an album, each file in it a photo.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PicasaStandIn implements HttpHandler {

    /** The folder whose albums are served (setting standin.data, sub-folder picasa); null serves none. */
    public File folder = new File(System.getProperty("standin.data", "src/test/resources/standin"), "picasa");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("GoogleLogin auth=")) {
            StandInServer.reply(ex, 403, "text/plain", "Token invalid".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getRawPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/data/media/";
        String feed = "/data/feed/api/user/default";
        String[] parts = path.startsWith("/data/media/") ? path.substring(12).split("/") : new String[0];
        if (parts.length == 2) {
            File photo = photo(dec(parts[0]), dec(parts[1]));
            if (photo == null) {
                StandInServer.reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String type = Files.probeContentType(photo.toPath());
                StandInServer.reply(ex, 200, type == null ? "image/jpeg" : type, Files.readAllBytes(photo.toPath()));
            }
            return;
        }
        String album = path.startsWith(feed + "/albumid/") ? dec(path.substring(feed.length() + 9)) : null;
        File dir = album == null ? folder : photo(album, null);
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        StringBuilder entries = new StringBuilder();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory() == (album == null) && !f.getName().startsWith(".")) {
                File[] inside = album == null ? f.listFiles(File::isFile) : null;
                String url = album != null ? base + enc(album) + "/" + enc(f.getName())
                        : inside != null && inside.length > 0 ? base + enc(f.getName()) + "/" + enc(inside[0].getName()) : "";
                entries.append(entries.length() == 0 ? "" : ",")
                        .append("{\"gphoto$id\":{\"$t\":").append(StandInServer.q(enc(f.getName())))
                        .append(album == null ? "" : "},\"gphoto$albumid\":{\"$t\":" + StandInServer.q(enc(album)))
                        .append("},\"title\":{\"$t\":").append(StandInServer.q(f.getName()))
                        .append("},\"category\":[{\"scheme\":\"http://schemas.google.com/g/2005#kind\",\"term\":\"http://schemas.google.com/photos/2007#")
                        .append(album == null ? "album" : "photo")
                        .append("\"}],\"media$group\":{\"media$content\":[{\"url\":").append(StandInServer.q(url))
                        .append("}],\"media$thumbnail\":[{\"url\":").append(StandInServer.q(url)).append("}]}}");
            }
        }
        StandInServer.replyJson(ex, 200, "{\"feed\":{" + (entries.length() == 0 ? "" : "\"entry\":[" + entries + "]") + "}}");
    }

    /** The album folder (name null) or the photo file inside the served folder, or null. */
    private File photo(String album, String name) throws IOException {
        if (folder == null) {
            return null;
        }
        File f = name == null ? new File(folder, album) : new File(new File(folder, album), name);
        boolean inside = f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        return inside && f.exists() ? f : null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
