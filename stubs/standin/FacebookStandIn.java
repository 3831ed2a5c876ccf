// Stand-in for the Facebook Graph API (not the real service): signs in with a plain token and
// serves the albums (sub-folders) and photos (image files) of the folder given by the setting
// "standin.facebook.dir".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookStandIn implements HttpHandler {

    /** When set, sign-in is refused. */
    public volatile boolean refuseLogin;
    private final Set<String> tokens = new HashSet<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/facebook".length());
        Map<String, String> params = StandInServer.decodeForm(ex.getRequestURI().getRawQuery());
        params.putAll(StandInServer.decodeForm(new String(StandInServer.body(ex), "UTF-8")));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/facebook";
        String[] p = path.replaceFirst("^/", "").split("/");
        if (path.equals("/oauth/access_token")) {
            if (refuseLogin) {
                error(ex, 400, 100, "The user refused the sign-in.");
                return;
            }
            String token = "fb-token-" + tokens.size();
            synchronized (tokens) {
                tokens.add(token);
            }
            StandInServer.replyJson(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
            return;
        }
        if (p[0].equals("photo") && p.length == 3) {
            File f = photo(p[1], p[2]);
            if (f == null) {
                error(ex, 404, 803, "Unknown photo.");
            } else {
                StandInServer.reply(ex, 200, "image/*", Files.readAllBytes(f.toPath()));
            }
            return;
        }
        synchronized (tokens) {
            if (!tokens.contains(params.get("access_token"))) {
                error(ex, 400, 190, "Invalid OAuth access token.");
                return;
            }
        }
        List<File> albums = list(folder(), true);
        if (path.equals("/me/albums")) {
            List<String> data = new ArrayList<>();
            for (int i = 0; i < albums.size(); i++) {
                data.add("{\"id\":\"" + i + "\",\"name\":" + StandInServer.q(albums.get(i).getName()) + ",\"count\":"
                        + list(albums.get(i), false).size() + "}");
            }
            StandInServer.replyJson(ex, 200, "{\"data\":[" + String.join(",", data) + "]}");
        } else if (p.length == 2 && p[1].equals("picture") && photo(p[0], "0") != null) {
            StandInServer.reply(ex, 200, "image/*", Files.readAllBytes(photo(p[0], "0").toPath()));
        } else if (p.length == 1 && photo(p[0], null) != null) {
            List<File> photos = list(albums.get(Integer.parseInt(p[0])), false);
            List<String> data = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                String url = StandInServer.q(base + "/photo/" + p[0] + "/" + i);
                data.add("{\"id\":\"" + p[0] + "_" + i + "\",\"name\":" + StandInServer.q(photos.get(i).getName())
                        + ",\"icon\":" + url + ",\"images\":[{\"source\":" + url + "}]}");
            }
            StandInServer.replyJson(ex, 200, "{\"id\":\"" + p[0] + "\",\"photos\":{\"data\":[" + String.join(",", data) + "]}}");
        } else {
            error(ex, 404, 803, "Unknown path " + path);
        }
    }

    /** The photo of an album by index, or (index null) a stand-in for the album itself; null if unknown. */
    private File photo(String album, String index) {
        List<File> albums = list(folder(), true);
        if (!album.matches("\\d+") || Integer.parseInt(album) >= albums.size()) {
            return null;
        }
        File a = albums.get(Integer.parseInt(album));
        if (index == null) {
            return a;
        }
        List<File> photos = list(a, false);
        return index.matches("\\d+") && Integer.parseInt(index) < photos.size() ? photos.get(Integer.parseInt(index)) : null;
    }

    /** One sub-folder per album, holding its photos. */
    private static File folder() {
        return new File(System.getProperty("standin.facebook.dir", "facebook"));
    }

    private static List<File> list(File dir, boolean dirs) {
        List<File> out = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() == dirs) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        StandInServer.replyJson(ex, status, "{\"error\":{\"message\":" + StandInServer.q(message)
                + ",\"type\":\"OAuthException\",\"code\":" + code + "}}");
    }
}
