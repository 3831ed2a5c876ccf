// Stand-in for Google's OAuth 1.0 endpoints and the user-info address that the mail sign-in calls
// (not the real service): request token, authorize page, access token and the signed user-info
// request. The authorize page grants at once for the account in `email`, as a user would, and sends
// the browser back to the app's callback. Signatures are not checked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthStandIn implements HttpHandler {

    /** The account that signs in on the authorize page. */
    public volatile String email = "user@example.com";
    /** Access token to the account it was granted for. */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> callbacks = new ConcurrentHashMap<>(); // request token -> callback
    private final Map<String, String> verifiers = new ConcurrentHashMap<>(); // authorized request token -> verifier

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> oauth = StandInServer.decodeForm(ex.getRequestURI().getRawQuery());
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String p : header.substring(6).split(",")) {
                String[] kv = p.trim().split("=", 2);
                oauth.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
            }
        }
        String token = oauth.get("oauth_token");
        if (path.endsWith("/OAuthGetRequestToken") && oauth.containsKey("oauth_callback")) {
            String requestToken = UUID.randomUUID().toString();
            callbacks.put(requestToken, oauth.get("oauth_callback"));
            form(ex, "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/OAuthAuthorizeToken") && token != null && callbacks.containsKey(token)) {
            String verifier = UUID.randomUUID().toString();
            verifiers.put(token, verifier);
            ex.getResponseHeaders().set("Location", callbacks.remove(token) + "?oauth_token=" + token
                    + "&oauth_verifier=" + verifier);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (path.endsWith("/OAuthGetAccessToken") && token != null
                && verifiers.containsKey(token) && verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
            verifiers.remove(token);
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(accessToken, email);
            form(ex, "oauth_token=" + accessToken
                    + "&oauth_token_secret=" + UUID.randomUUID());
        } else if (path.endsWith("/userinfo/email") && token != null && accessTokens.containsKey(token)) {
            StandInServer.replyJson(ex, 200, "{\"data\":{\"email\":" + StandInServer.q(accessTokens.get(token)) + "}}");
        } else {
            StandInServer.reply(ex, 401, "text/plain", "not authorized".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void form(HttpExchange ex, String body) throws IOException {
        StandInServer.reply(ex, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }
}
