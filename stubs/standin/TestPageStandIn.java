// Stand-in for the Cloud Print test page (the PDF at the address Utilities.TEST_PAGE names):
// serves a small one-page PDF. Not the real page.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TestPageStandIn implements HttpHandler {

    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R"
            + "/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
            + "4 0 obj<</Length 40>>stream\nBT /F1 24 Tf 72 700 Td (Test page) Tj ET\nendstream endobj\n"
            + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StandInServer.reply(ex, 200, "application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));
    }
}
