// Stand-in for Google Calendar's calendar list feed and its printable view (/calendar), as
// GoogleCalendarManager calls them; not the real service. Each file "<calendar id>.txt" in the
// folder is a calendar whose lines are events, "yyyyMMdd HH:mm title" or "yyyyMMdd title". The
// printable view answers a PDF that lists the events of the chosen calendars in [prsd, pred).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Serves two requests from local text files instead of a signed-in user's calendars. The
 * calendar-list feed names one calendar for each .txt file, and every other path is treated as the
 * printable view, which returns a generated plain PDF of the matching event lines rather than a
 * laid-out calendar page.
 */
public class CalendarStandIn implements HttpHandler {

    /** The folder whose calendars are served (setting standin.data, sub-folder calendar); null serves none. */
    public File folder = new File(System.getProperty("standin.data", "src/test/resources/standin"), "calendar");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any value after the GoogleLogin or OAuth prefix passes; only the prefix is checked here,
        // whereas the real service rejects a token that is not valid.
        if (auth == null || !(auth.startsWith("GoogleLogin auth=") || auth.startsWith("OAuth "))) {
            StandInServer.reply(ex, 401, "text/plain", "Token invalid".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath();
        File[] files = folder == null ? null : folder.listFiles((d, n) -> n.endsWith(".txt"));
        if (path.endsWith("/allcalendars/full")) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path + "/";
            StringBuilder entries = new StringBuilder();
            for (File f : files == null ? new File[0] : files) {
                String id = id(f);
                entries.append(entries.length() == 0 ? "" : ",").append("{\"title\":{\"$t\":").append(StandInServer.q(id))
                        .append("},\"link\":[{\"rel\":\"self\",\"href\":")
                        .append(StandInServer.q(base + URLEncoder.encode(id, StandardCharsets.UTF_8))).append("}]}");
            }
            StandInServer.replyJson(ex, 200, "{\"feed\":{\"entry\":[" + entries + "]}}");
            return;
        }
        // printable: src may repeat, so the query is split here
        String from = "", to = "";
        List<String> ids = new ArrayList<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String v = kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            if ("prsd".equals(kv[0])) {
                from = v;
            } else if ("pred".equals(kv[0])) {
                to = v;
            } else if ("src".equals(kv[0])) {
                try {
                    ids.add(new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    ids.add(v);
                }
            }
        }
        List<String> lines = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            if (ids.contains(id(f))) {
                for (String line : Files.readAllLines(f.toPath())) {
                    String day = line.length() >= 8 ? line.substring(0, 8) : "";
                    if (day.compareTo(from) >= 0 && day.compareTo(to) < 0) {
                        lines.add(line + "  (" + id(f) + ")");
                    }
                }
            }
        }
        if (ids.isEmpty() || from.isEmpty() || to.isEmpty()) {
            StandInServer.reply(ex, 400, "text/html", "<html>Bad request</html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Collections.sort(lines);
        lines.add(0, "Calendar " + from + " - " + to);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"calendar.pdf\"");
        StandInServer.reply(ex, 200, "application/pdf", pdf(lines));
    }

    private static String id(File f) {
        return f.getName().substring(0, f.getName().length() - 4);
    }

    /** A plain PDF with the lines in Helvetica, 50 lines a page. */
    static byte[] pdf(List<String> lines) {
        int pages = Math.max(1, (lines.size() + 49) / 50);
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder s = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
            for (String l : lines.subList(p * 50, Math.min(lines.size(), p * 50 + 50))) {
                s.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            s.append("ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objs.add("<< /Length " + s.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + s + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objs.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
