// Stand-in for the Cloud Print service (the /cloudprint endpoints that CloudPrintManager calls):
// printers, invitations and submitted jobs are kept in memory and the replies take the JSON shape
// that CloudPrintManager parses. Not the real service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps printers, invitations and jobs in memory and answers each Cloud Print call by the last
 * segment of its path, so no job ever reaches a printer. Tests seed state with addPrinter and
 * addInvite, read it back with jobs, printers and invites, and clear it with reset. The public
 * methods and answer are synchronized on this object, so test threads and server threads see the
 * same state.
 */
public class CloudPrintStandIn implements HttpHandler {

    public static class Printer {
        public String id, name, displayName, ownerId, proxy, capabilities;
        /**
         * Every printer reports ONLINE unless a test changes the field; a real printer reports its
         * actual connection.
         */
        public String type = "GOOGLE", connectionStatus = "ONLINE", description = "";
        public final List<String> tags = new ArrayList<>();
        public final List<String> sharedWith = new ArrayList<>();
        public long createTime = System.currentTimeMillis(), updateTime = createTime, accessTime = createTime;
    }

    public static class Invite {
        public String senderEmail, senderName;
        public Printer printer;
    }

    public static class Job {
        public String id, printerId, title, contentType, ticket, contentFileName;
        /**
         * Jobs stay QUEUED here because nothing prints them; on the real service the status moves
         * on as a printer takes and finishes the job.
         */
        public String state = "QUEUED";
        public byte[] content;
        public long createTime, updateTime;

        public String contentText() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private record Reply(int status, String type, byte[] data) {
    }

    /** Capabilities of a printer added without its own: copies and colour. */
    private static final String PLAIN_CDD = "{\"version\":\"1.0\",\"printer\":{\"copies\":{\"default\":1,\"max\":99},"
            + "\"color\":{\"option\":[{\"type\":\"STANDARD_COLOR\",\"vendor_id\":\"color\",\"is_default\":true},"
            + "{\"type\":\"STANDARD_MONOCHROME\",\"vendor_id\":\"mono\"}]}}}";

    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    /** Owner e-mail given to printers added from now on (tagged "^own"). */
    public String owner = "user@example.com";
    private final Map<String, Printer> printers = new LinkedHashMap<>();
    private final List<Invite> invites = new ArrayList<>();
    private final List<Job> jobs = new ArrayList<>(); // newest first
    private int nextId = 1;
    private Reply nextSubmitFailure;

    public synchronized Printer addPrinter(String id, String name, String capabilitiesCddJson) {
        Printer p = newPrinter(id, name, owner);
        if (capabilitiesCddJson != null) {
            p.capabilities = capabilitiesCddJson;
        }
        p.tags.add("^own");
        printers.put(id, p);
        return p;
    }

    public synchronized Invite addInvite(String senderEmail, String senderName, String printerId, String printerName) {
        Invite i = new Invite();
        i.senderEmail = senderEmail;
        i.senderName = senderName;
        i.printer = newPrinter(printerId, printerName, senderEmail);
        invites.add(i);
        return i;
    }

    /** The next submit answers with this HTTP status (200 for a JSON failure), errorCode and message. */
    public synchronized void failNextSubmit(int httpStatus, String errorCode, String message) {
        // A test hook with no counterpart in the real service: the stored reply is returned once,
        // by the next submit, whatever that submit's parameters are.
        nextSubmitFailure = fail(httpStatus, errorCode, message);
    }

    /** Forgets all printers, invitations, jobs and a pending failure (a test's fresh start). */
    public synchronized void reset() {
        printers.clear();
        invites.clear();
        jobs.clear();
        nextSubmitFailure = null;
    }

    public synchronized List<Job> jobs() {
        return new ArrayList<>(jobs);
    }

    public synchronized List<Printer> printers() {
        return new ArrayList<>(printers.values());
    }

    public synchronized List<Invite> invites() {
        return new ArrayList<>(invites);
    }

    private Printer newPrinter(String id, String name, String ownerId) {
        Printer p = new Printer();
        p.id = id;
        p.name = name;
        p.displayName = name;
        p.ownerId = ownerId;
        p.proxy = "proxy-" + ownerId;
        p.capabilities = PLAIN_CDD;
        return p;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // The token itself is never checked, so any header that does not end in null is accepted,
        // unlike the real service.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.endsWith("null")) { // no header, or no token in it
            StandInServer.reply(ex, 403, "text/html; charset=utf-8",
                    "<html><body>You have to be signed in to your Google Account.</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = StandInServer.decodeForm(ex.getRequestURI().getRawQuery());
        byte[] body = StandInServer.body(ex);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(StandInServer.decodeForm(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, StandInServer.Part> parts = new LinkedHashMap<>();
        for (StandInServer.Part part : StandInServer.multipart(contentType, body)) {
            parts.put(part.name, part);
            if (part.fileName == null) {
                params.put(part.name, part.text());
            }
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/cloudprint";
        Reply r = answer(op, params, parts, base);
        StandInServer.reply(ex, r.status, r.type, r.data);
    }

    private synchronized Reply answer(String op, Map<String, String> p, Map<String, StandInServer.Part> parts, String base) {
        String printerId = p.get("printerid");
        Printer printer = printerId == null ? null : printers.get(printerId);
        switch (op) {
            case "search": {
                boolean all = "ALL".equals(p.get("connection_status"));
                List<String> list = new ArrayList<>();
                for (Printer pr : printers.values()) {
                    if (all || !"DORMANT".equals(pr.connectionStatus)) {
                        list.add(printerJson(pr, false));
                    }
                }
                return ok(",\"printers\":[" + String.join(",", list) + "]");
            }
            case "printer":
                return printer == null ? unknownPrinter() : ok(",\"printers\":[" + printerJson(printer, true) + "]");
            case "submit":
                return submit(p, parts, printer, base);
            case "jobs": {
                String jobId = p.get("jobid");
                int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : Integer.MAX_VALUE;
                List<String> list = new ArrayList<>();
                for (Job j : jobs) {
                    if ((jobId == null || jobId.equals(j.id)) && (printerId == null || printerId.equals(j.printerId))
                            && list.size() < limit) {
                        list.add(jobJson(j, base));
                    }
                }
                if (jobId != null && list.isEmpty()) {
                    return fail(200, "", "Unknown job.");
                }
                return ok(",\"jobs\":[" + String.join(",", list) + "]");
            }
            case "deletejob": {
                Job j = job(p.get("jobid"));
                if (j == null) {
                    return fail(200, "", "Unknown job.");
                }
                jobs.remove(j);
                return ok(",\"message\":\"Print job deleted successfully.\"");
            }
            case "delete":
                if (printer == null) {
                    return unknownPrinter();
                }
                printers.remove(printerId);
                return ok(",\"message\":\"Printer deleted successfully.\"");
            case "update":
                if (printer == null) {
                    return unknownPrinter();
                }
                if (p.containsKey("display_name")) {
                    printer.displayName = p.get("display_name");
                }
                printer.updateTime = System.currentTimeMillis();
                return ok(",\"message\":\"Printer updated successfully.\"");
            case "share":
            case "unshare": {
                String email = p.get("email");
                if (printer == null) {
                    return unknownPrinter();
                }
                if (email == null || !email.contains("@")) {
                    return fail(200, "", "Invalid email address.");
                }
                printer.sharedWith.remove(email);
                if (op.equals("share")) {
                    printer.sharedWith.add(email);
                }
                return ok(",\"message\":\"Printer " + op + "d.\"");
            }
            case "invites": {
                List<String> list = new ArrayList<>();
                for (Invite i : invites) {
                    list.add("{\"sender\":{\"email\":" + StandInServer.q(i.senderEmail) + ",\"name\":"
                            + StandInServer.q(i.senderName == null ? "" : i.senderName) + "},\"printer\":"
                            + printerJson(i.printer, false) + "}");
                }
                return ok(",\"invites\":[" + String.join(",", list) + "]");
            }
            case "processinvite":
                for (Invite i : invites) {
                    if (i.printer.id.equals(printerId)) {
                        invites.remove(i);
                        if ("true".equals(p.get("accept"))) {
                            printers.put(i.printer.id, i.printer);
                        }
                        return ok(",\"message\":\"Invitation processed.\"");
                    }
                }
                return unknownPrinter();
            case "registerhp": {
                String email = p.get("email");
                if (email == null || email.indexOf('@') < 1) {
                    return fail(200, "", "Invalid email address.");
                }
                Printer hp = newPrinter("hp-" + nextId++, email, owner);
                hp.type = "HP";
                hp.proxy = "hp-eprint";
                hp.tags.add("^own");
                printers.put(hp.id, hp);
                return ok(",\"message\":\"Printer registered.\",\"printers\":[" + printerJson(hp, false) + "]");
            }
            case "download": {
                Job j = job(p.get("jobid"));
                return j == null ? fail(404, "", "Unknown job.")
                        : new Reply(200, j.contentType == null ? "application/octet-stream" : j.contentType, j.content);
            }
            default:
                return fail(404, "", "Unknown request.");
        }
    }

    private Reply submit(Map<String, String> p, Map<String, StandInServer.Part> parts, Printer printer, String base) {
        if (nextSubmitFailure != null) {
            Reply r = nextSubmitFailure;
            nextSubmitFailure = null;
            return r;
        }
        if (printer == null) {
            return unknownPrinter();
        }
        StandInServer.Part content = parts.get("content");
        if (content == null && !p.containsKey("content")) {
            return fail(200, "412", "Document missing.");
        }
        Job j = new Job();
        j.id = "job-" + nextId++;
        j.printerId = printer.id;
        j.title = p.get("title");
        j.contentType = p.get("contentType");
        j.ticket = p.get("ticket");
        j.content = content != null ? content.data : p.get("content").getBytes(StandardCharsets.UTF_8);
        j.contentFileName = content != null ? content.fileName : null;
        j.createTime = System.currentTimeMillis();
        j.updateTime = j.createTime;
        jobs.add(0, j);
        return ok(",\"message\":\"Print job added.\",\"job\":" + jobJson(j, base));
    }

    private Job job(String id) {
        for (Job j : jobs) {
            if (j.id.equals(id)) {
                return j;
            }
        }
        return null;
    }

    private int pages(Job j) {
        if (!"application/pdf".equals(j.contentType)) {
            return 1;
        }
        Matcher m = PDF_PAGE.matcher(new String(j.content, StandardCharsets.ISO_8859_1));
        int n = 0;
        while (m.find()) {
            n++;
        }
        return Math.max(n, 1);
    }

    private String printerJson(Printer pr, boolean withCapabilities) {
        int documents = 0;
        int pages = 0;
        for (Job j : jobs) {
            if (j.printerId.equals(pr.id)) {
                documents++;
                pages += pages(j);
            }
        }
        List<String> tags = new ArrayList<>();
        for (String t : pr.tags) {
            tags.add(StandInServer.q(t));
        }
        return "{\"id\":" + StandInServer.q(pr.id) + ",\"name\":" + StandInServer.q(pr.name)
                + ",\"displayName\":" + StandInServer.q(pr.displayName) + ",\"ownerId\":" + StandInServer.q(pr.ownerId)
                + ",\"proxy\":" + StandInServer.q(pr.proxy) + ",\"type\":" + StandInServer.q(pr.type)
                + ",\"connectionStatus\":" + StandInServer.q(pr.connectionStatus) + ",\"status\":\"\""
                + ",\"description\":" + StandInServer.q(pr.description)
                + ",\"createTime\":\"" + pr.createTime + "\",\"updateTime\":\"" + pr.updateTime
                + "\",\"accessTime\":\"" + pr.accessTime + "\",\"numberOfDocuments\":" + documents
                + ",\"numberOfPages\":" + pages + ",\"tags\":[" + String.join(",", tags) + "]"
                + (pr.capabilities == null ? "" : ",\"capsHash\":\"" + Integer.toHexString(pr.capabilities.hashCode()) + "\"")
                + (withCapabilities && pr.capabilities != null ? ",\"capabilities\":" + pr.capabilities : "") + "}";
    }

    private String jobJson(Job j, String base) {
        Printer pr = printers.get(j.printerId);
        return "{\"id\":" + StandInServer.q(j.id) + ",\"printerid\":" + StandInServer.q(j.printerId)
                + ",\"printerName\":" + StandInServer.q(pr == null ? "" : pr.displayName)
                + ",\"title\":" + StandInServer.q(j.title) + ",\"contentType\":" + StandInServer.q(j.contentType)
                + ",\"fileUrl\":" + StandInServer.q(base + "/download?jobid=" + j.id)
                + ",\"createTime\":" + j.createTime + ",\"updateTime\":" + j.updateTime
                + ",\"status\":" + StandInServer.q(j.state) + ",\"errorCode\":\"\",\"message\":\"\""
                + ",\"numberOfPages\":" + pages(j) + ",\"tags\":[]"
                + ",\"semanticState\":{\"version\":\"1.0\",\"state\":{\"type\":" + StandInServer.q(semanticType(j.state))
                + "},\"delivery_attempts\":1}}";
    }

    /** The semantic state type that stands for a legacy job status. */
    private static String semanticType(String status) {
        switch (status) {
            case "ERROR": return "STOPPED";
            case "EXPIRED": return "ABORTED";
            case "SUBMITTED": return "DRAFT";
            default: return status;
        }
    }

    private static Reply ok(String fields) {
        return json(200, "{\"success\":true" + fields + "}");
    }

    private static Reply fail(int status, String errorCode, String message) {
        return json(status == 0 ? 200 : status, "{\"success\":false,\"errorCode\":" + StandInServer.q(errorCode == null ? "" : errorCode)
                + ",\"message\":" + StandInServer.q(message == null ? "" : message) + "}");
    }

    private static Reply unknownPrinter() {
        return fail(200, "111", "Unknown printer.");
    }

    private static Reply json(int status, String json) {
        return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
