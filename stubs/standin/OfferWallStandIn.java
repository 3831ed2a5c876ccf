// Stand-in for the offer-wall server of the Boredo library (BoredoWebView, InstallReferrerReceiver).
// Not the real service: it offers nothing (an empty offers page) and keeps the install pingbacks
// it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfferWallStandIn implements HttpHandler {

    /** The referrers of the install pingbacks, in the order they came. */
    public final List<String> pingbacks = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/api/pingback-installation")) {
            String query = ex.getRequestURI().getRawQuery();
            pingbacks.add(query.substring(query.indexOf("referrer=") + 9));
            StandInServer.replyJson(ex, 200, "{\"status\":\"ok\"}");
        } else if (path.endsWith("/m/offers")) {
            StandInServer.reply(ex, 200, "text/html; charset=utf-8",
                    "<html><body>No offers</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
        }
    }
}
