// Stand-in for the contributor (licence) server that CloudPrintManager.getContribInfo asks
// (GET .../contributors/contrib?action=verify&device=...&email=...). Not the real server: it always
// refuses, answering that the account is no valid contributor.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class ContributorsStandIn implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StandInServer.decodeForm(ex.getRequestURI().getRawQuery());
        StandInServer.replyJson(ex, 200, "{\"data\":{\"email\":" + StandInServer.q(query.get("email"))
                + ",\"valid\":false}}");
    }
}
