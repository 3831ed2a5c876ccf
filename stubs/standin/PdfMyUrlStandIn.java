// Stand-in for the pdfmyurl service (GET /?url=<page>&-O=Portrait, which PDFManager calls): it
// fetches the page it is given and answers a PDF, made with PDFBox, of the page's text. Not the
// real service; pages it can't fetch get 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PdfMyUrlStandIn implements HttpHandler {

    /** The last page URL asked for. */
    public volatile String lastUrl;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        lastUrl = StandInServer.decodeForm(ex.getRequestURI().getRawQuery()).get("url");
        String text;
        try (InputStream in = new URL(lastUrl).openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ");
        } catch (Exception e) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.getDocumentInformation().setTitle(lastUrl);
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 11);
                cs.setLeading(14);
                cs.newLineAtOffset(50, 740);
                for (String line : text.trim().split("\\s*\\n\\s*")) {
                    cs.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
                    cs.newLine();
                }
                cs.endText();
            }
            doc.save(out);
            StandInServer.reply(ex, 200, "application/pdf", out.toByteArray());
        }
    }
}
