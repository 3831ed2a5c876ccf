/*
 * Talks to the cloud print web service through Apache HttpClient and turns its JSON replies into
 * the app's printer, job, invitation and capability objects. Each network method builds its own
 * DefaultHttpClient, runs one blocking request, logs the timing and body, and maps most failures
 * to null, false or an error-typed result instead of throwing. Service calls add auth headers
 * through Utilities.addCloudprintHeaders. The redirect probe and the contributor lookup send plain
 * requests. All print submissions pass through submitPrintJob, which may retry once. Each attempt
 * runs submitPrintJobHandled, which builds the multipart body and classifies the reply through
 * parsePrintJobResult or parseExceptionsOnPrintJobResult. Only static constants are held; shared
 * state lives in the preferences and caches reached through other classes.
 */
package com.veltevex.cloudprint.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import com.veltevex.cloudprint.CountingRequestEntity;
import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.printercapabilities.Capability;
import com.veltevex.cloudprint.printercapabilities.CapabilityOption;
import com.veltevex.cloudprint.utils.CloudPrintResponse;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.PrintJob;
import com.veltevex.cloudprint.utils.PrintJobResult;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.PrinterInvitation;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without an instance and each call stands alone,
 * apart from the printer preference, job cache and contributor flag it writes through other
 * classes.
 */
public class CloudPrintManager {

    public static final String TAG = CloudPrintManager.class.getSimpleName();

    /**
     * Read once into a static final, so setting the cloudprint.url system property before the
     * class is loaded redirects every service URL built below, and later changes to the property
     * have no effect.
     */
    static final String BASE_URL = System.getProperty("cloudprint.url", "https://www.google.com");

    /**
     * Compared by exact string equality with the reply's errorCode in parsePrintJobResult; a
     * numeric errorCode in the JSON still matches because optString renders it as its decimal
     * text.
     */
    private static final String ERROR_COULDNOTCONVERTTOPDF_CODE = "403";
    private static final String ERROR_DOCUMENTMISSING_CODE = "412";
    private static final String ERROR_HPUNAVAILABLE_CODE = "415";
    private static final String ERROR_PRINTNOTIFICATION_CODE = "407";
    private static final String ERROR_URL_FETCH = "404";
    private static final String ERROR_UNKNOWNPRINTER_CODE = "111";
    private static final String ERROR_USER_NOT_AUTHORIZED = "8";

    /**
     * Lowercased once here so parsePrintJobResult can test them with contains() against the
     * lowercased server message, which makes the match case-insensitive on the server side.
     */
    private static final String ERROR_COULDNOTCONVERTTOPDF_MESSAGE = "Could not convert to PDF".toLowerCase();
    private static final String ERROR_DOCUMENTMISSING_MESSAGE = "Document missing".toLowerCase();
    private static final String ERROR_HPUNAVAILABLE_MESSAGE = "ePrint is unavailable at this time".toLowerCase();
    private static final String ERROR_UNKNOWNPRINTER_MESSAGE = "Unknown printer".toLowerCase();


    /**
     * Resolves the address through getRedirectedUrl before submitting, so the job carries the
     * final address after up to five hops, sent as a plain string part with content type "url". A
     * network failure while probing leaves the original address in place, and the probing happens
     * before any progress callback fires.
     */
    public static PrintJobResult submitPrintJobByUrl(AuthTokenObject authobj, String printerId, String title, String contentUrl,
                                                      String capabilities, CountingRequestEntity.ProgressListener progressListener, Context ctx) throws FileNotFoundException, UnsupportedEncodingException {
        String contentType = "url";
        Log.i(TAG, "url start:" + contentUrl);
        String finalUrl = getRedirectedUrl(contentUrl, 0);
        Log.i(TAG, "url redirected:" + finalUrl);
        Log.i(TAG, "printerid:" + printerId);
        Log.i(TAG, "title:" + title);
        Log.i(TAG, "contentType:" + contentType);
        Log.i(TAG, "capabilities:" + capabilities);

        Log.i(TAG, "content:" + finalUrl);
        return submitPrintJob(authobj, printerId, title, contentType, new StringBody(finalUrl), capabilities, progressListener, ctx);
    }

    /**
     * Unlike submitPrintJobByUrl, the address is sent unresolved, with content type "text/url". A
     * null or empty title is replaced later in submitPrintJobHandled.
     */
    public static PrintJobResult submitPrintJobByWebpageUrl(AuthTokenObject authobj, String printerId, String title, String contentUrl,
                                                      String capabilities, CountingRequestEntity.ProgressListener progressListener, Context ctx) throws FileNotFoundException, UnsupportedEncodingException {
        String contentType = "text/url";
        Log.i(TAG, "url start:" + contentUrl);
        Log.i(TAG, "printerid:" + printerId);
        Log.i(TAG, "title:" + title);
        Log.i(TAG, "contentType:url");
        Log.i(TAG, "capabilities:" + capabilities);

        Log.i(TAG, "content:" + contentUrl);
        return submitPrintJob(authobj, printerId, title, contentType, new StringBody(contentUrl), capabilities, progressListener, ctx);
    }

    /**
     * The thread id is wrapped in a one-field JSON object before sending: id abc123 becomes
     * {"thid":"abc123"}. The id is inserted verbatim between the quotes.
     */
    public static PrintJobResult submitGmailThread(AuthTokenObject authobj, String printerId, String title, String contentUrl,
                                                     String capabilities, CountingRequestEntity.ProgressListener progressListener, Context ctx) throws FileNotFoundException, UnsupportedEncodingException {
        String contentType = "google.mail";
        Log.i(TAG, "url start:" + contentUrl);
        Log.i(TAG, "printerid:" + printerId);
        Log.i(TAG, "title:" + title);
        Log.i(TAG, "contentType:url");
        Log.i(TAG, "capabilities:" + capabilities);

        String gmailContent = "{\"thid\":\""+contentUrl+"\"}";
        Log.i(TAG, "content:" + gmailContent);
        return submitPrintJob(authobj, printerId, title, contentType, new StringBody(gmailContent), capabilities, progressListener, ctx);
    }

    /**
     * Sends the message id itself as the content, without the JSON wrapper used by
     * submitGmailThread. A null title becomes no_title_ plus the current time in milliseconds
     * here, and an empty one gets the same treatment in submitPrintJobHandled.
     */
    public static PrintJobResult submitGmailPrint(AuthTokenObject authobj, String printerId, String title, String gmailID,
                                                     String capabilities, CountingRequestEntity.ProgressListener progressListener, Context ctx) throws FileNotFoundException, UnsupportedEncodingException {
        String contentType = "google.mail";
        Log.i(TAG, "Printing gmail by id:" + gmailID);

        if(title == null ) {
            title = "no_title_"+System.currentTimeMillis();
        }
        Log.i(TAG, "printerid:" + printerId);
        Log.i(TAG, "title:" + title);
        Log.i(TAG, "contentType:" + contentType);
        Log.i(TAG, "content:" + gmailID);
        return submitPrintJob(authobj, printerId, title, contentType, new StringBody(gmailID), capabilities, progressListener, ctx);
    }

    /**
     * Picks the content type from the id: any id containing "spreadsheet" is sent as a
     * spreadsheet, every other id as a text document.
     */
    public static PrintJobResult submitPrintJobByGdocsId(AuthTokenObject authobj, String printerId, String title, String gdocsID,
                                                     String capabilities, CountingRequestEntity.ProgressListener progressListener, Context ctx) throws FileNotFoundException, UnsupportedEncodingException {
        String contentType = "google.kix";

        Log.i(TAG, "Printing gdocs by id:" + gdocsID);

        if(gdocsID.contains("spreadsheet")) {
            contentType = "google.spreadsheet";
        }

        // Keeps only the text after the first colon, so "spreadsheet:1AbC" becomes "1AbC". An id
        // without a colon gives indexOf -1, so the substring starts at 0 and the id is kept whole.
        gdocsID = gdocsID.substring(gdocsID.indexOf(":")+1,gdocsID.length());

        Log.i(TAG, "Printing gdocs by id:" + gdocsID);

        if(title == null ) {
            title = "no_title_"+System.currentTimeMillis();
        }
        Log.i(TAG, "printerid:" + printerId);
        Log.i(TAG, "title:" + title);
        Log.i(TAG, "contentType:" + contentType);
        Log.i(TAG, "contentType:" + contentType);
        Log.i(TAG, "content:" + gdocsID);
        return submitPrintJob(authobj, printerId, title, contentType, new StringBody(gdocsID), capabilities, progressListener, ctx);
    }


    /**
     * Lists the account's printers keyed by id, or returns null when the request or reading the
     * body fails. With visibleOnly false the query adds connection_status=ALL; with true the
     * parameter is left out and the server's default filter applies. parsePrinters handles its own
     * parse errors, so a malformed body gives an empty or partial map, not null.
     */
    public static HashMap<String, Printer> getPrinters(AuthTokenObject authobj, boolean visibleOnly) {
        final long before = System.currentTimeMillis();

        DefaultHttpClient httpclient = new DefaultHttpClient();
        String connectionStatus = "&connection_status=ALL";
        if(visibleOnly) {
            connectionStatus = "";
        }
        // zx gets a fresh random 12-character string on every call, so successive request URLs
        // differ.
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/search?output=json&zx=" + Utilities.generateRandomString(12)+connectionStatus);
        Utilities.addCloudprintHeaders(httpget, authobj);

        // Only each header's name and the length of its value are logged, keeping the values
        // themselves out of the log.
        Log.i(TAG, "Number of headers:" + httpget.getAllHeaders().length);
        for (Header h : httpget.getAllHeaders()) {
            Log.i(TAG, h.getName() + " - " + (h != null ? (h.getValue() != null ? h.getValue().length() : "0") : "null"));
        }

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request getprinters takes:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            return parsePrinters(responseStr);
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return null;
    }

    /**
     * Accepts or declines a shared printer by POSTing the printer id and the boolean as query
     * parameters; string concatenation renders it as accept=true or accept=false. Returns the
     * reply's success flag. A missing flag, a non-JSON body or a network error all give false.
     */
    public static boolean processPrinterInvitation(AuthTokenObject authobj, String printerid, boolean accept) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(BASE_URL + "/cloudprint/processinvite?printerid=" + printerid + "&accept=" + accept + "&output=json&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httppost, authobj);

        try {
            HttpResponse response = httpclient.execute(httppost);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request processPrinterInvitation took:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            JSONObject obj = new JSONObject(responseStr);

            return obj.getBoolean("success");
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return false;
    }

    /**
     * Grants the given address access to the printer with the fixed APPENDER role. The address is
     * URL-encoded so characters such as + and @ are percent-encoded; the printer id is appended as
     * given. Returns the reply's success flag, or false on any failure.
     */
    public static boolean sharePrinter(AuthTokenObject authobj, String printerid, String email) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/share?printerid=" + printerid +
                "&email=" + URLEncoder.encode(email).trim() + "&role=APPENDER&output=json&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request sharePrinter took:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            JSONObject obj = new JSONObject(responseStr);

            return obj.getBoolean("success");
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return false;
    }

    /**
     * Mirrors sharePrinter against the unshare endpoint, without a role parameter; it encodes the
     * address the same way and returns false on any failure.
     */
    public static boolean unSharePrinter(AuthTokenObject authobj, String printerid, String email) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/unshare?printerid=" + printerid +
                "&email=" + URLEncoder.encode(email).trim() + "&output=json&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request unsharePrinter took:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            JSONObject obj = new JSONObject(responseStr);

            return obj.getBoolean("success");
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return false;
    }

    /**
     * Changes the printer's display name through the update endpoint. URLEncoder turns spaces into
     * +, so "Office Laser" is sent as Office+Laser. Returns the success flag; getBoolean throws
     * when the flag is absent, which lands in the catches and gives false.
     */
    public static boolean renamePrinter(AuthTokenObject authobj, String printerid, String newDisplayName) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/update?printerid=" + printerid +
                "&display_name=" + URLEncoder.encode(newDisplayName).trim() + "&output=json&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request renamePrinter took:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            JSONObject obj = new JSONObject(responseStr);
            Log.i(TAG, "obj.getBoolean(success: " + obj.getBoolean("success"));
            return obj.getBoolean("success");
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return false;
    }

    /**
     * Registers a printer for the given account through the registerhp endpoint and returns both
     * the success flag and the server's optional message. A missing message leaves it null.
     */
    public static CloudPrintResponse addEprinter(AuthTokenObject authobj, String accountEmail) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(BASE_URL + "/cloudprint/registerhp?email=" + URLEncoder.encode(accountEmail).trim() + "&output=json&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httppost, authobj);

        // Declared outside the try so the fallback return after the catches can still report it;
        // it stays false unless the flag was read from a parsed reply.
        boolean success = false;
        try {
            HttpResponse response = httpclient.execute(httppost);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request sharePrinter took:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            JSONObject obj = new JSONObject(responseStr);

            success = obj.getBoolean("success");
            Log.i(TAG, "success:" + success);
            String message = null;
            if(obj.has("message")) {
                message = obj.getString("message");
            }

            return new CloudPrintResponse(success,message);
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return new CloudPrintResponse(success,null);
    }

    /**
     * Fetches pending invitations and converts them with parsePrinterInvitations. Null means the
     * request or the top-level JSON failed; an empty list means no invitation was parsed.
     */
    public static ArrayList<PrinterInvitation> getPrintersSharedWithMe(AuthTokenObject authobj) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/invites?output=json&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request getprinterinfo takes:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            return parsePrinterInvitations(new JSONObject(responseStr));
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return null;
    }


    /**
     * Downloads a URL into the app cache directory as "file" plus Utilities.getStringDate() plus
     * ".pdf" and returns that path, or null on any failure. The request carries the auth headers
     * plus an X-CloudPrint-Proxy header holding the given proxy value.
     */
    public static String downloadFileUrl(AuthTokenObject authobj, String url, String proxy, Context context) {
        HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpget = new HttpGet(url);
        httpget.addHeader("X-CloudPrint-Proxy", proxy);
        Log.i(TAG, "X-CloudPrint-Proxy:" + proxy);
        Utilities.addCloudprintHeaders(httpget, authobj);
        Log.i(TAG, "Will download File :" + url);
        try {
            HttpResponse response = null;
            long total = 0;
            FileOutputStream output;
            final int DOWNLOAD_CHUNK_SIZE = 4096;
            int count;
            response = httpclient.execute(httpget);

            File outputFile = new File(context.getCacheDir() + "/" + "file" + Utilities.getStringDate() + ".pdf");
            InputStream input = response.getEntity().getContent();
            output = new FileOutputStream(outputFile);
            byte data[] = new byte[DOWNLOAD_CHUNK_SIZE];

            // Copies the body in 4096-byte chunks until read returns -1 at end of stream. total
            // counts the bytes written and is only logged.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                output.flush();
                total += count;
            }

            output.close();
            Log.i(TAG, "saved as :" + outputFile.getPath() + " size:" + total);
            return outputFile.getPath();

        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return null;
    }

    /**
     * Fetches a job's stored content by POSTing jobid to the download endpoint. The content is
     * written to the root of external storage as "file" plus the date string plus ".txt". Returns
     * that path, or null on any failure.
     */
    public static String downloadPrintjob(AuthTokenObject authobj, String jobid) {
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(BASE_URL + "/cloudprint/download");
        Utilities.addCloudprintHeaders(httppost, authobj);
        Log.i(TAG, "Will download File :" + httppost);
        try {
            HttpResponse response = null;
            long total = 0;
            FileOutputStream output;
            final int DOWNLOAD_CHUNK_SIZE = 4096;
            int count;

            // Form encoding puts jobid in the request body rather than the URL; the initial
            // capacity of 2 does not affect what is sent.
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("jobid", jobid));
            httppost.setEntity(new UrlEncodedFormEntity(params));

            response = httpclient.execute(httppost);

            File outputFile = new File(Environment.getExternalStorageDirectory() + "/" + "file" + Utilities.getStringDate() + ".txt");
            InputStream input = response.getEntity().getContent();
            output = new FileOutputStream(outputFile);
            byte data[] = new byte[DOWNLOAD_CHUNK_SIZE];

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                output.flush();
                total += count;
            }

            output.close();
            Log.i(TAG, "saved as :" + outputFile.getPath() + " size:" + total);
            return outputFile.getPath();

        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return null;
    }

    /**
     * Builds one PrinterInvitation per entry of the "invites" array. The try wraps the whole loop,
     * so a missing required field stops parsing at that entry and returns the invitations already
     * collected. A missing "invites" array returns an empty list.
     */
    public static ArrayList<PrinterInvitation> parsePrinterInvitations(JSONObject obj) {
        ArrayList<PrinterInvitation> invites = new ArrayList<PrinterInvitation>();
        try {
            JSONArray invitations = obj.getJSONArray("invites");
            for (int a = 0; a < invitations.length(); a++) {
                JSONObject childObj = invitations.getJSONObject(a);
                PrinterInvitation pi = new PrinterInvitation();

                if (childObj.has("sender")) {
                    // The sender is shown by name when the name is present and non-empty,
                    // otherwise by email. Email is then required, and its absence ends the loop.
                    if (childObj.getJSONObject("sender").has("name") &&
                            childObj.getJSONObject("sender").getString("name").length() > 0) {
                        pi.setSenderEmail(childObj.getJSONObject("sender").getString("name"));
                    } else {
                        pi.setSenderEmail(childObj.getJSONObject("sender").getString("email"));
                    }
                } else {
                    // An invitation without a sender object gets the placeholder text "ERROR" as
                    // its sender.
                    pi.setSenderEmail("ERROR");
                }

                Printer printer = new Printer();
                if (childObj.has("printer")) {
                    // The printer is named by displayName when that is non-empty, otherwise by
                    // name.
                    if (childObj.getJSONObject("printer").has("displayName") && childObj.getJSONObject("printer").getString("displayName").length() > 0) {
                        printer.setPrinterName(childObj.getJSONObject("printer").getString("displayName"));
                    } else {
                        printer.setPrinterName(childObj.getJSONObject("printer").getString("name"));
                    }
                } else {
                    pi.setSenderEmail("ERROR");
                }

                // id and proxy are read with getString, so an invitation lacking either ends the
                // list at this entry.
                printer.setId(childObj.getJSONObject("printer").getString("id"));
                printer.setProxy(childObj.getJSONObject("printer").getString("proxy"));

                pi.setSharedPrinter(printer);

                invites.add(pi);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return invites;
    }


    /**
     * Queries a single printer by id, parses the reply with parsePrinters and returns the first
     * entry of the resulting map. An empty map makes iterator().next() throw
     * NoSuchElementException, which the generic catch turns into null.
     */
    public static Printer getPrinterInfo(AuthTokenObject authobj, String printerid) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/printer?printerid=" + printerid + "&output=json&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request getprinterinfo takes:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            HashMap<String,Printer> map = parsePrinters(responseStr);

            return map.get(map.keySet().iterator().next());
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return null;
    }

    /**
     * Fetches the job list, or null when the request fails. A count above zero adds limit=count;
     * zero or a negative count leaves the parameter out and takes the server's default.
     */
    public static ArrayList<PrintJob> getPrintJobs(AuthTokenObject authobj, int count, Context context) {
        final long before = System.currentTimeMillis();

        String countStr = "";
        if(count > 0) {
            countStr = "&limit=" + count;
        }
        HttpClient httpclient = new DefaultHttpClient();
        String url = BASE_URL + "/cloudprint/jobs?output=json&zx=" + Utilities.generateRandomString(12)+countStr;
        HttpGet httpget = new HttpGet(url);
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");

            // The raw body is stored through CloudPrintCacheManager before parsing, so the cache
            // receives exactly what the server sent, whether or not it parses.
            CloudPrintCacheManager.savePrintJobInLocalCache(responseStr, context);

            final long responseTime = System.currentTimeMillis() - before;

            Log.i(TAG, "Request getprintjobs takes:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            return parsePrintJobs(responseStr);

        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }

        return null;
    }

    /**
     * Looks up one job by adding jobid to the jobs query and returns the first element of the
     * parsed list. An empty list makes get(0) throw, which the generic catch maps to null.
     */
    public static PrintJob getPrintJob(AuthTokenObject authobj, String googleJobID) {
        final long before = System.currentTimeMillis();
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/jobs?output=json&zx=" + Utilities.generateRandomString(12)+"&jobid="+googleJobID);
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request getprintjobs takes:" + responseTime + " ms");
            Log.i(TAG, "Response pj:" + responseStr);

            List<PrintJob> jobs = parsePrintJobs(responseStr);

            if(jobs != null) {
                return jobs.get(0);
            } else {
                return null;
            }


        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }
        return null;
    }


    /**
     * Converts the "printers" array into a map keyed by printer id; a later printer with the same
     * id replaces the earlier one. Optional fields are copied only when present. Any exception,
     * such as a missing id or printers array, is logged and ends parsing, and the printers added
     * so far are returned. The declared JSONException therefore never leaves this method.
     */
    public static HashMap<String, Printer> parsePrinters(String json) throws JSONException {
        HashMap<String, Printer> printers = new HashMap<String, Printer>();
        // Maps each proxy string to the color picked for it, stored as the int's decimal text, so
        // all printers behind one proxy share a color within this parse. Colors are chosen afresh
        // on every call.
        HashMap<String, String> maphosts = new HashMap<String, String>();

        try {
            JSONObject obj = new JSONObject(json);
            JSONArray printersArray = obj.getJSONArray("printers");
            for (int a = 0; a < printersArray.length(); a++) {
                JSONObject childObj = printersArray.getJSONObject(a);

                Printer p = new Printer();
                p.setId(childObj.getString("id"));

                if (childObj.has("ownerId")) {
                    p.setOwner(childObj.getString("ownerId"));
                }

                String displayname = null;
                if (childObj.has("displayName")) {
                    displayname =childObj.getString("displayName");
                }

                // An empty displayName counts as missing. The printer then falls back to name,
                // which must exist or parsing stops here.
                if (displayname != null && displayname.length() > 0) {
                    p.setPrinterName(displayname);
                } else {
                    p.setPrinterName(childObj.getString("name"));
                }

                if (childObj.has("connectionStatus")) {
                    p.setConnectionStatus(childObj.getString("connectionStatus"));
                }

                if (childObj.has("description")) {
                    p.setDescription(childObj.getString("description"));
                }

                if(p.getDescription() != null && p.getDescription().contains("{name=")) {
                    //{module_id=projectdocs, name=Projectdocs}
                    //{name=Projectdocs}

                    String description = p.getDescription();
                    // The pattern splits on "{", on "," and on "name=". Only when this yields
                    // exactly four pieces is the description rebuilt from pieces 0 and 2 joined by
                    // a space. Any other count keeps the original text.
                    String[] parts = p.getDescription().split("\\{|,|name=");
                    if(parts.length == 4) {
                        description = (parts[0]+" "+parts[2]);
                    }

                    p.setDescription(description);
                }

                if (childObj.has("proxy")) {
                    p.setProxy(childObj.getString("proxy"));

                    if (!maphosts.containsKey(p.getProxy())) {
                        Random r = new Random();
                        // The color is fully opaque, and each channel comes from
                        // Random.nextInt(255), so channels range from 0 to 254.
                        int proxyColor = Color.argb(255, r.nextInt(255), r.nextInt(255), r.nextInt(255));

                        maphosts.put(p.getProxy(), proxyColor + "");
                        p.setProxyColor(proxyColor);
                    } else {
                        try {
                            // The stored text is parsed back into the int it came from. Any parse
                            // failure falls back to color 0.
                            p.setProxyColor(Integer.valueOf(maphosts.get(p.getProxy())));
                        } catch (Exception e) {
                            p.setProxyColor(0);
                        }
                    }
                }

                if (childObj.has("status")) {
                    p.setStatus(childObj.getString("status"));
                }

                // Times are read as text and parsed as longs. A value that is not a plain integer
                // is stored as 0 instead of aborting the whole printer list.
                if (childObj.has("createTime")) {
                    try {
                        p.setCreateTime(Long.parseLong(childObj.getString("createTime")));
                    } catch (NumberFormatException e) {
                        p.setCreateTime(0);
                    }
                }

                if (childObj.has("updateTime")) {
                    try {
                        p.setUpdateTime(Long.parseLong(childObj.getString("updateTime")));
                    } catch (NumberFormatException e) {
                        p.setUpdateTime(0);
                    }
                }

                if (childObj.has("accessTime")) {
                    try {
                        p.setAccessTime(Long.parseLong(childObj.getString("accessTime")));
                    } catch (NumberFormatException e) {
                        p.setAccessTime(0);
                    }
                }

                if (childObj.has("numberOfDocuments")) {
                    // Counts use getInt, so a non-numeric value throws and, unlike the times
                    // above, ends parsing of the whole list.
                    p.setNumberOfDocuments(childObj.getInt("numberOfDocuments"));
                }

                if (childObj.has("numberOfPages")) {
                    p.setNumberOfPages(childObj.getInt("numberOfPages"));
                }

                if (childObj.has("type")) {
                    p.setType(childObj.getString("type"));
                }

                if (childObj.has("capsHash")) {
                    p.setCapsHash(childObj.getString("capsHash"));
                }

                if (childObj.has("tags")) {
                    JSONArray arrayTags = childObj.getJSONArray("tags");

                    // Every tag is added to the printer. A location tag also overrides the
                    // description: "__cp__printer-location=Floor 3" loses its 23-character prefix
                    // and becomes "Floor 3". Location values of three characters or fewer leave
                    // the description unchanged.
                    for (int b = 0; b < arrayTags.length(); b++) {
                        String tag = arrayTags.getString(b);

                        p.addPrinterTag(tag);
                        if(tag!=null && tag.startsWith("__cp__printer-location=")) {
                            String printerLocationTag = tag.substring(23);
                            if(printerLocationTag != null && printerLocationTag.length()>3) {
                                p.setDescription(printerLocationTag);
                            }
                        }
                    }
                }

                if(childObj.has("capabilities")) {
                    // Capabilities are kept only as the object's JSON text; nothing is parsed from
                    // them at this point.
                    p.setPrinterJsonCapabilities(childObj.getJSONObject("capabilities").toString());
                } else {
                    Log.i(TAG, "NO CAPABILITIES");
                }

                printers.put(p.getId(), p);
                Log.i(TAG, "Printer found:" + p.getPrinterName());
            }
        } catch (Exception e) {
            Log.i(TAG, "Error refreshing printers " + Utilities.getStrackTraceFromException(e));
        }
        return printers;
    }

    /**
     * Turns a JSON array of capability descriptions into a map keyed by capability name, each
     * holding its selectable options. Null input or text that is not an array gives an empty map.
     * An empty array gives null, and so does any exception while reading entries, which discards
     * the capabilities already parsed. printDebug enables most of the per-field logging; a few
     * lines log regardless.
     */
    public static HashMap<String,Capability> parseCapabilitiesMap(String json, Printer printer, boolean printDebug) {
        HashMap<String,Capability> capabilities = new HashMap<String,Capability>();

        if(json == null) {
            Log.i(TAG, "parseCapabilitiesMap : properties are null ");
            return capabilities;
        }

        JSONArray capabilitiesArray = null;
        try {
            capabilitiesArray = new JSONArray(json);

        } catch (JSONException e) {
            Log.i(TAG,"parseCapabilitiesMap : properties are not a json object ");
            return capabilities;
        }

        if(capabilitiesArray.length() > 0) {
            try {

                for (int i = 0; i < capabilitiesArray.length(); i++) {
                    Capability newCapability = new Capability();
                    JSONObject capabilityAsJsonObject = capabilitiesArray.getJSONObject(i);

                    if(printDebug) {
                        Log.i(TAG, "Capability json format:" + capabilityAsJsonObject.toString(1));
                        Log.i(TAG, "---------------------");
                    }

                    if (capabilityAsJsonObject.has("name")) {
                        newCapability.setName(capabilityAsJsonObject.getString("name"));
                        if(printDebug) {
                            Log.i(TAG, "name:" + capabilityAsJsonObject.getString("name"));
                        }
                    }
                    if (capabilityAsJsonObject.has("displayName")) {
                        newCapability.setDisplayName(capabilityAsJsonObject.getString("displayName"));
                        if(printDebug) {
                            Log.i(TAG, "displayName:" + capabilityAsJsonObject.getString("displayName"));
                        }
                    }

                    // Both plain keys and print-schema keys are accepted. When an entry has both,
                    // the later check wins, so psk:DisplayName overrides displayName, just as
                    // psf:SelectionType overrides UIType below.
                    if (capabilityAsJsonObject.has("psk:DisplayName")) {
                        newCapability.setDisplayName(capabilityAsJsonObject.getString("psk:DisplayName"));
                        if(printDebug) {
                            Log.i(TAG, "psk:DisplayName:" + capabilityAsJsonObject.getString("psk:DisplayName"));
                        }
                    }


                    if (capabilityAsJsonObject.has("type")) {
                        newCapability.setType(capabilityAsJsonObject.getString("type"));
                        if(printDebug) {
                            Log.i(TAG, "type:" + capabilityAsJsonObject.getString("type"));
                        }
                    }

                    if (capabilityAsJsonObject.has("UIType")) {
                        newCapability.setSelectionType(capabilityAsJsonObject.getString("UIType"));
                        Log.i(TAG, "UIType:" + capabilityAsJsonObject.getString("UIType"));
                    }

                    if (capabilityAsJsonObject.has("psf:SelectionType")) {
                        newCapability.setSelectionType(capabilityAsJsonObject.getString("psf:SelectionType"));
                        if(printDebug) {
                            Log.i(TAG, "psf:SelectionType:" + capabilityAsJsonObject.getString("psf:SelectionType"));
                        }
                    }

                    if(capabilityAsJsonObject.has("options")) {
                        JSONArray optionsArray = capabilityAsJsonObject.getJSONArray("options");

                        if (printDebug) {
                            Log.i(TAG, "Capability options json format:" + optionsArray.toString(1));
                            Log.i(TAG, "-----------------------------");
                        }

                        for(int j=0;j<optionsArray.length();j++) {

                            JSONObject option = optionsArray.getJSONObject(j);
                            CapabilityOption capabilityOption = new CapabilityOption();


                            // Each option records the name of its owning capability, which is null
                            // when the capability had no name.
                            capabilityOption.setCapabilityID(newCapability.getName());

                            if(option.has("default")) {
                                // default is read with getBoolean, so a non-boolean value throws
                                // and the method returns null for the whole array.
                                capabilityOption.setDefaultValue(option.getBoolean("default"));
                                Log.i(TAG, j+"- DEFAULT:" + option.getBoolean("default"));
                            }

                            if(option.has("name")) {
                                capabilityOption.setName(option.getString("name"));
                                if(printDebug) {
                                    Log.i(TAG, j+"- name:" + option.getString("name"));
                                }
                            }

                            if(option.has("value")) {
                                capabilityOption.setValue(option.getString("value"));
                                if(printDebug) {
                                    Log.i(TAG, j+"- value:" + option.getString("value"));
                                }
                            }

                            if(option.has("displayName")) {
                                capabilityOption.setDisplayName(option.getString("displayName"));
                                if(printDebug) {
                                    Log.i(TAG, j+"- displayName:" + option.getString("displayName"));
                                }
                            }

                            if(option.has("psk:DisplayName")) {
                                capabilityOption.setDisplayName(option.getString("psk:DisplayName"));
                                if(printDebug) {
                                    Log.i(TAG, j+"- psk:DisplayName:" + option.getString("psk:DisplayName"));
                                }
                            }

                            if(option.has("scoredProperties")) {
                                if(printDebug) {
                                    Log.i(TAG, "has scoredProperties:");
                                }
                                JSONObject scored = option.getJSONObject("scoredProperties");
                                if(printDebug) {
                                    Log.i(TAG, "scoredProperties:" + option.getJSONObject("scoredProperties").toString(1));
                                }

                                Iterator<String> keys = scored.keys();

                                while(keys.hasNext()) {
                                    String key = keys.next();
                                    // Every scored property is copied as a string through
                                    // getString, whatever its JSON type, so a number such as 600
                                    // is stored as "600".
                                    capabilityOption.addScoreproperty(key, scored.getString(key));
                                }

                            }
                            Log.i(TAG, "Option in json:" + option.toString());

                            // An option without a display name falls back to its name. A name
                            // starting with "ns1" is cut after its first colon, so "ns1:Letter"
                            // shows as "Letter", while "Letter" is used unchanged.
                            if(capabilityOption.getDisplayName() == null || capabilityOption.getDisplayName().length() == 0) {
                                String optionName = capabilityOption.getName();
                                if(optionName != null && optionName.length() > 0) {
                                    if(optionName.startsWith("ns1")) {
                                        capabilityOption.setDisplayName(optionName.substring(optionName.indexOf(":")+1,optionName.length()));
                                    } else {
                                        capabilityOption.setDisplayName(capabilityOption.getName());
                                    }

                                }
                            }

                            // Options that still have no display name, because they lack a name as
                            // well, are left out of the capability.
                            if(capabilityOption.getDisplayName() != null && capabilityOption.getDisplayName().length() > 0) {
                                newCapability.addCapOption(capabilityOption);
                            }
                        }

                        if(printDebug) {
                            Log.i(TAG, "---------------------");
                        }
                    }

                    if(newCapability.getCapOptionKeys() != null) {
                        Log.i(TAG, "tempCapabilityOptionsSize:" + (newCapability.getCapOptionKeys()).size());
                    }

                    String capFilter = newCapability.getName();

                    //ns1:no_duplex/ISO0700
                    if(capFilter != null && capFilter.length() > 0) {
                        // A capability name starting with "ns1" replaces any display name read
                        // from the JSON with the text after its first colon.
                        if(capFilter.startsWith("ns1")) {
                            newCapability.setDisplayName(capFilter.substring(capFilter.indexOf(":")+1,capFilter.length()));
                        }
                    }

                    // Keyed by name, so of two entries with the same name only the last is kept.
                    // An entry without a name is stored under the null key, which HashMap allows.
                    capabilities.put(newCapability.getName(), newCapability);

                    if(printDebug) {
                        Log.i(TAG, "-----------------------------");
                    }
                }


                return capabilities;
            } catch (Exception e) {
                return null;
            }
        } else{
            Log.i(TAG,"does not have capabilities");
            return null;
        }

    }


    /**
     * Copies one job object into a PrintJob. Only id is required; a missing id throws
     * JSONException to the caller. Times are read with getLong here, whereas printer times are
     * parsed from strings.
     */
    private static PrintJob parsePrintJob(JSONObject jobObj) throws JSONException {
        PrintJob pj = new PrintJob();

        pj.setId(jobObj.getString("id"));

        if (jobObj.has("printerid")) {
            pj.setPrinterid(jobObj.getString("printerid"));
        }

        if (jobObj.has("title")) {
            pj.setTitle(jobObj.getString("title"));
            Log.i(TAG, "title:" + jobObj.getString("title"));
        }

        if (jobObj.has("contentType")) {
            pj.setContentType(jobObj.getString("contentType"));
        }

        if (jobObj.has("fileUrl")) {
            pj.setFileUrl(jobObj.getString("fileUrl"));
        }

        if (jobObj.has("updateTime")) {
            pj.setUpdateTime(jobObj.getLong("updateTime"));
        }

        if (jobObj.has("createTime")) {
            pj.setCreateTime(jobObj.getLong("createTime"));
        }

        if (jobObj.has("status")) {
            pj.setStatus(jobObj.getString("status"));
        }

        if (jobObj.has("errorCode")) {
            pj.setErrorCode(jobObj.getString("errorCode"));
        }

        if (jobObj.has("message")) {
            pj.setMessage(jobObj.getString("message"));
        }

        if (jobObj.has("numberOfPages")) {
            pj.setNumberOfPages(jobObj.getInt("numberOfPages"));
        }

        if (jobObj.has("ticketUrl")) {
            pj.setTicketUrl(jobObj.getString("ticketUrl"));
        }

        if (jobObj.has("printerName")) {
            pj.setPrinterName(jobObj.getString("printerName"));
        }

        if (jobObj.has("semanticState")) {
            // semanticState supplies the status from semanticState.state.type only when the job
            // has no top-level status. delivery_attempts is copied whenever it is present.
            if (!jobObj.has("status") && jobObj.getJSONObject("semanticState").has("state") &&
                    jobObj.getJSONObject("semanticState").getJSONObject("state").has("type")) {

                pj.setStatus(jobObj.getJSONObject("semanticState").getJSONObject("state").getString("type"));
            }

            if (jobObj.getJSONObject("semanticState").has("delivery_attempts")) {
                pj.setDeliveryAtempts(jobObj.getJSONObject("semanticState").getInt("delivery_attempts"));
            }
        }


        if (jobObj.has("tags")) {
            JSONArray tags = jobObj.getJSONArray("tags");
            for (int b = 0; b < tags.length(); b++) {
                pj.addTag(tags.getString(b));
            }
        }

        return pj;
    }

    /**
     * Parses the "jobs" array with parsePrintJob and returns the list as passed through
     * Utilities.getOrderedPrintJobs. Any exception stops parsing but keeps the jobs already read,
     * so one bad entry hides every entry after it. The whole body is logged first.
     */
    public static ArrayList<PrintJob> parsePrintJobs(String data) throws JSONException {
        ArrayList<PrintJob> arraylistFound = new ArrayList<PrintJob>();
        Log.i(TAG, data);
        try {

            JSONObject obj = new JSONObject(data);
            JSONArray jobsFound = obj.getJSONArray("jobs");
            for (int a = 0; a < jobsFound.length(); a++) {
                JSONObject jobObj = jobsFound.getJSONObject(a);

                final PrintJob pj = parsePrintJob(jobObj);

                if (pj != null) {
                    arraylistFound.add(pj);
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "Error parsing jobs..", e);
        }

        return Utilities.getOrderedPrintJobs(arraylistFound);
    }

    /**
     * Deletes a job through a GET on the deletejob endpoint. Returns true only when the reply has
     * a success flag set to true. An absent or false flag, a non-JSON body or a network error give
     * false.
     */
    public static boolean deleteJob(AuthTokenObject authobj, String jobid) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/deletejob?output=json&jobid=" + jobid + "&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request delete job takes:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            JSONObject json = new JSONObject(responseStr);

            if (json.has("success")) {
                return json.getBoolean("success");
            }
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }
        return false;
    }

    /**
     * A printer counts as valid when the single-printer lookup reports success. A missing flag, a
     * failed lookup or a network error all count as invalid.
     */
    public static boolean isPrinterValid(AuthTokenObject authobj, String printerid) {
        final long before = System.currentTimeMillis();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(BASE_URL + "/cloudprint/printer?output=json&printerid=" + printerid + "&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httpget, authobj);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Check if printer is valid takes:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            JSONObject json = new JSONObject(responseStr);

            if (json.has("success")) {
                return json.getBoolean("success");
            }
        } catch (UnknownHostException e) {
            Log.i(TAG, "Error ", e);
        } catch (IOException e) {
            Log.i(TAG, "Error ", e);
        } catch (JSONException e) {
            Log.i(TAG, "Error ", e);
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }
        return false;
    }

    /**
     * Requests a job's ticket URL with the auth headers and the proxy header, and only logs the
     * body. The result is false whatever happens.
     */
    public static boolean getTicketUrl(AuthTokenObject authobj, String ticketurl, String proxy) {
        HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpget = new HttpGet(ticketurl);

        Utilities.addCloudprintHeaders(httpget, authobj);

        httpget.addHeader("X-CloudPrint-Proxy", proxy);

        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.i("TAG", responseStr);
        } catch (UnknownHostException e) {
            Log.i("TAG", "Error ", e);
        } catch (IOException e) {
            Log.i("TAG", "Error ", e);
        } catch (Exception e) {
            Log.i("TAG", "Error ", e);
        }

        return false;
    }

    /**
     * Asks the contributors service whether the device and email pair is verified, and returns the
     * reply's data object. The base URL comes from the contributors.url system property. Both
     * values are URL-encoded as UTF-8, and no auth headers are sent. Any failure returns null,
     * including a non-JSON body or a reply without data.
     */
    public static JSONObject getContribInfo(Context context, String email, String device) {
        Log.i(TAG, "getContribInfo device=" + device + "&email=" + email);
        try {
            String url = System.getProperty("contributors.url", "http://supporters.example/contributors/contrib")
                    + "?action=verify&device="
                    + URLEncoder.encode(device, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8");
            Log.i(TAG, "getContribInfo " + url);

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(url));
            JSONObject obj = new JSONObject(Utilities.getStreamAsString(response.getEntity().getContent()));
            Log.i(TAG, "Contrib apply:" + obj.toString(1));

            // remember a verified contributor in the preferences
            if (obj.getJSONObject("data").getBoolean("valid")) {
                // Only a positive answer writes the flag, so a later negative answer never clears
                // an earlier true. commit() writes the preference synchronously before returning.
                SharedPreferences.Editor editor = context.getSharedPreferences("simplecloudprint", 0).edit();
                editor.putBoolean("contrib", true);
                editor.commit();
            }
            return obj.getJSONObject("data");
        } catch (Exception e) {
            Log.i(TAG, "getContribInfo error :", e);
            return null;
        }
    }


    /**
     * Returns the default locale's language only when it is exactly two letters long, otherwise
     * "en". A three-letter code such as "fil" therefore maps to "en".
     */
    public static String getLanguageA2Code() {
        if(Locale.getDefault() != null && Locale.getDefault().getLanguage()!=null && Locale.getDefault().getLanguage().length() ==2)
            return Locale.getDefault().getLanguage();
        else
            return "en";
    }

    /**
     * Every submit helper ends here. It submits through submitPrintJobHandled and returns that
     * result unless the error is an unknown printer. In that case it reloads printers through
     * PrinterCacheManager and looks for one whose name matches the preferred printer's, ignoring
     * case. A match is saved as the new preference, and its id is used for the next attempt. The
     * loop runs for a = 1 and a = 2, so there are at most two attempts, and the second result is
     * returned even when it fails the same way.
     */
    public static PrintJobResult submitPrintJob(AuthTokenObject authobj,
                                            String printerid,
                                            final String title,
                                            final String contentType,
                                            AbstractContentBody cb, String capabilities,
                                            CountingRequestEntity.ProgressListener progressListener,
                                            Context ctx) throws FileNotFoundException {

        PrintJobResult result = null;

        String printerIDUsed =  printerid;
        for(int a=1;a<3;a++) {
            Log.i(TAG, "Printing atempt "+a);
            result = submitPrintJobHandled(authobj, printerIDUsed, title, contentType, cb, capabilities, progressListener);
            // only an unknown printer is worth a retry
            if(result.getErrorType() != "GOOGLE_UNKNOWN_PRINTER") {
                Log.i(TAG, "Successfull atempt, leaving manager");
                break;
            }

            Log.i(TAG, "Printer with id :"+printerIDUsed+" does not exist");
            // refresh the printers and look the preferred one up by name
            try {

                // The preferred printer's name is the lookup key. If reading it or reloading
                // fails, the error is logged and the second attempt goes ahead with the unchanged
                // id.
                String nameOfPrinterInUser = CurrentPreferencesUtils.getPreferedPrinter(ctx).getPrinterName();
                Log.i(TAG, "Unknown printer, refreshing printers looking for "+nameOfPrinterInUser);
                // progressListener must not be null: it is called directly here and in
                // submitPrintJobHandled, outside any catch there.
                progressListener.loadingPrinters();
                PrinterCacheManager pcm = new PrinterCacheManager(ctx);

                HashMap<String, Printer> newPrinterMap = pcm.getAllPrinters(null, true);

                // Each matching printer overwrites the preference and the id, so when several
                // share the name, the last one met in map iteration order wins.
                for(String key : newPrinterMap.keySet()) {
                    Printer foundPrinter = newPrinterMap.get(key);
                    if(foundPrinter != null && nameOfPrinterInUser.equalsIgnoreCase(foundPrinter.getPrinterName())) {
                        CurrentPreferencesUtils.setPreferedPrinter(ctx,foundPrinter);
                        printerIDUsed = foundPrinter.getId();
                        Log.i(TAG, "New printer id is :"+printerIDUsed);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Error loading printers..",e);
            }

            progressListener.restartingPrinting();
        }

        return result;
    }

    /**
     * Performs one submission and turns the reply into a PrintJobResult. It normalises title and
     * ticket, then posts a multipart form to the submit endpoint with the locale language as hl.
     * HTTP 500 returns at once with an error type picked from the body text. Any other reply is
     * parsed as JSON by parsePrintJobResult. Any exception once the request starts goes to
     * parseExceptionsOnPrintJobResult, so network problems come back as a result, not an
     * exception.
     */
    public static PrintJobResult submitPrintJobHandled(AuthTokenObject authobj,
                                            String printerid,
                                            String title,
                                            final String contentType,
                                            AbstractContentBody cb, String capabilities,
                                            CountingRequestEntity.ProgressListener progressListener) throws FileNotFoundException {
        final long before = System.currentTimeMillis();

        // A null ticket becomes an empty ticket part; an empty one is reassigned the same value.
        if(capabilities == null || capabilities.length()==0) {
            capabilities = "";
        }

        if(title == null || title.length()==0) {
            title = "no_title_"+System.currentTimeMillis();
        }
        Log.i(TAG, "printerid:" + printerid);
        Log.i(TAG, "title:" + title);
        Log.i(TAG, "contentType:" + contentType);
        Log.i(TAG, "ticket:" + capabilities);

        // Uses the raw default-locale language rather than getLanguageA2Code, so a three-letter
        // code is sent as is.
        String language2Char = Locale.getDefault().getLanguage();

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(BASE_URL + "/cloudprint/submit?printerid=" + printerid + "&" +
                "user=0&output=json&" +
                "hl="+language2Char+"&zx=" + Utilities.generateRandomString(12));
        Utilities.addCloudprintHeaders(httppost, authobj);

        // BROWSER_COMPATIBLE mode writes the parts as a browser form upload would. There are four
        // parts: ticket, contentType, title and content. content is the caller's body: a string
        // part for URLs and ids, a FileBody for files.
        MultipartEntity cloudPrintJob = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            cloudPrintJob.addPart("ticket", new StringBody(capabilities));
            cloudPrintJob.addPart("contentType", new StringBody(contentType));
            cloudPrintJob.addPart("title", new StringBody(title));
            cloudPrintJob.addPart("content", cb);
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, Utilities.getStrackTraceFromException(e));
            e.printStackTrace();
        }

        Log.i(TAG, "getContentLength  :" + cloudPrintJob.getContentLength());

        Log.i(TAG, "getContentLength  :" + cloudPrintJob.getContentLength());

        Log.i(TAG, "getContentEncoding:" + cloudPrintJob.getContentEncoding());
        Log.i(TAG, "getContentType    :" + cloudPrintJob.getContentType());

        // The 2048-byte send buffer is set on this request's own parameters, so other clients
        // built in this class are unaffected.
        httppost.getParams().setParameter("http.socket.sendbuffer", new Integer(2 * 1024));

        // The total length is reported to the listener before the request is sent. The same length
        // is handed to CountingRequestEntity, which wraps the multipart body together with the
        // listener.
        progressListener.setFullRequestSize(cloudPrintJob.getContentLength());

        Log.i(TAG,"Buildingpost.setEntity post.setEntity");

        httppost.setEntity(new CountingRequestEntity(cloudPrintJob, progressListener, cloudPrintJob.getContentLength()));

        Log.i(TAG, "Number of headers:" + httppost.getAllHeaders().length);
        for (Header h : httppost.getAllHeaders()) {
            Log.i(TAG, h.getName() + " - " + (h != null ? (h.getValue() != null ? h.getName().length() : "0") : "null"));
        }

        // Created before the try so the exception path can return it with whatever status code and
        // body were already stored.
        PrintJobResult jobResult = new PrintJobResult();
        try {

            Log.i(TAG, "executing multipart");
            HttpResponse response = httpclient.execute(httppost);
            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");

            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request submit jobbyfile takes:" + responseTime + " ms");
            Log.i(TAG, "Response:" + responseStr);

            // The HTTP status is stored before any body checks, so both the 500 branch below and
            // parseExceptionsOnPrintJobResult can see it.
            if(response.getStatusLine() != null ) {
                jobResult.setGoogleResponseCode(response.getStatusLine().getStatusCode());
            }

            jobResult.setGoogleResponseMessage(responseStr);
            Log.i(TAG, "submitPrintJobByFile response code is:" + jobResult.getGoogleResponseCode());

            // 401 and 403 mark the result unauthorized but do not stop processing; the body is
            // still parsed below and decides status and error type.
            if (HttpStatus.SC_UNAUTHORIZED == jobResult.getGoogleResponseCode() || HttpStatus.SC_FORBIDDEN == jobResult.getGoogleResponseCode()) {
                jobResult.setAuthorized(false);
            }

            if(jobResult.getGoogleResponseCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                // On HTTP 500 a body mentioning an unsuccessful submission to the external
                // printing service gets that specific error type. Any other 500 body gets the
                // internal-error type. Both set status false and skip JSON parsing.
                if(responseStr!=null && responseStr.toLowerCase().contains("unable to submit job to hp")) {
                    jobResult.setErrorType("UNABLE_TO_SUBMIT_TO_HP");
                    jobResult.setMessage("Unable to submit job to HP");
                } else {
                    jobResult.setErrorType("INTERNAL_GOOGLE_ERROR");
                    jobResult.setMessage("Google internal error");
                }
                jobResult.setStatus(false);

                return jobResult;
            }

            if(responseStr!=null && responseStr.toLowerCase().contains("eprint is unavailable")) {
                jobResult.setErrorType("UNABLE_TO_SUBMIT_TO_HP");
                jobResult.setMessage("Unable to submit job to HP");
            }

            // A body that is not JSON throws JSONException here. parseExceptionsOnPrintJobResult
            // then classifies it using the response text stored above.
            JSONObject obj = new JSONObject(responseStr);
            Log.i(TAG, responseStr);

            return parsePrintJobResult(obj, jobResult);

        }catch (Exception e) {

            return parseExceptionsOnPrintJobResult(jobResult, e);
        }
    }

    /**
     * Records the exception and marks the result failed, then chooses error type and message from
     * the exception class. Unknown host, I/O and timeout exceptions become a connection error. A
     * JSON failure becomes unauthorized when the stored body contains the sign-in phrase,
     * otherwise a conversion error. Anything else is generic.
     */
    private static PrintJobResult parseExceptionsOnPrintJobResult(PrintJobResult jobResult, Exception e) {
        jobResult.setStackTrace(e);
        jobResult.setStatus(false);
        if(jobResult.getGoogleResponseCode()==1337) {
            jobResult.setGoogleResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }

        if (jobResult.getGoogleResponseMessage() == null) {
            jobResult.setStatus(false);
        }

        if (e instanceof UnknownHostException) {
            jobResult.setErrorType("CONNECTION");
            jobResult.setMessage("Connection error");
        } else if (e instanceof IOException) {
            jobResult.setErrorType("CONNECTION");
            jobResult.setMessage("Connection error");
        } else if (e instanceof ConnectTimeoutException) {
            jobResult.setErrorType("CONNECTION");
            jobResult.setMessage("Connection error");
        } else if (e instanceof JSONException) {
            // A JSONException reaching here comes from parsing the reply after its text was
            // stored, so the response message is available for this check.
            if (jobResult.getGoogleResponseMessage().toLowerCase().contains("you have to be signed in to your google account")) {
                jobResult.setErrorType("GOOGLE_UNAUTHORIZED");
                jobResult.setMessage(null);
            } else {
                jobResult.setErrorType("GOOGLE_COULD_NOT_CONVERT");
                jobResult.setMessage("Conversion error");
            }
        } else if (e instanceof Exception) {
            jobResult.setMessage("Connection error");
            jobResult.setErrorType("GENERIC");
        }else {
            jobResult.setMessage("Connection error");
            jobResult.setErrorType("GENERIC");
        }

        Log.i(TAG, "getStackTrace:" + jobResult.getStackTrace());
        Log.i(TAG, "getGoogleResponseCode:" + jobResult.getGoogleResponseCode());
        Log.i(TAG, "getGoogleResponseMessage:" + jobResult.getGoogleResponseMessage());
        Log.i(TAG, "getErrorType:" + jobResult.getErrorType());
        Log.i(TAG, "getMessage:" + jobResult.getMessage());
        return jobResult;
    }

    /**
     * Submits a local file. It normalises a file URI, copies the file into the cache directory
     * under a sanitised name, guesses the MIME type and posts the copy as a FileBody through
     * submitPrintJob. Unlike the other submit helpers, it rethrows an IOException from the copy
     * instead of reporting it in a result.
     */
    public static PrintJobResult submitPrintJobByFile(AuthTokenObject authobj,
                                            String printerid,
                                            String title,
                                            String fileName,
                                            String contentType,
                                            CountingRequestEntity.ProgressListener progressListener, String capabilities, Context mctx) throws FileNotFoundException,
                                            UnsupportedEncodingException, IOException {

        Log.i(TAG, "Init file to print:" + fileName);

        if (fileName != null && fileName.startsWith("file:///")) {
            fileName = fileName.replace("file://", "");
        }

        Log.i(TAG, "Init file to print fixed :" + fileName);

        File fileToPrint = new File(fileName);

        try {
            File sourceCopied = new File(fileName);

            fileToPrint = new File(mctx.getCacheDir() + "/");

            // Every character outside a-z, A-Z and 0-9 becomes "_", dots included. "my report.pdf"
            // becomes "my_report_pdf", and the extension from Utilities is then appended after a
            // dot.
            String safeName = sourceCopied.getName().replaceAll("[^a-zA-Z0-9]","_");

            fileToPrint = new File(mctx.getCacheDir() + "/"+ safeName+"."+Utilities.getExtentionFromName(sourceCopied.getName()));

            Log.i(TAG, "Converted:" + sourceCopied.getName() + " to " + fileToPrint.getName());
            Log.i(TAG, "Copying  :" + sourceCopied.getPath() + " to " + fileToPrint.getPath());
            // An IOException from the copy is logged and rethrown, so no job is submitted for a
            // file that could not be copied.
            Utilities.copy(sourceCopied, fileToPrint);
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, Utilities.getStrackTraceFromException(e));
            e.printStackTrace();
        } catch (IOException e1) {
            Log.i(TAG, Utilities.getStrackTraceFromException(e1));
            throw e1;
        }

        // The MIME type is guessed from the original path, not the copy. The caller's contentType
        // is used only when the guess is null.
        String mimeType = Utilities.getMimeTypeFromFile(fileName);

        Log.i(TAG, "contentType from guess :" + mimeType);
        Log.i(TAG, "contentType from itp   :" + contentType);

        Log.i(TAG, "contentType was :" + mimeType);

        if(mimeType == null && contentType !=null) {
            mimeType = contentType;
        }

        Log.i(TAG, "contentType is:" + mimeType);

        Log.i(TAG, "printerid:" + printerid);
        Log.i(TAG, "title:" + title);
        Log.i(TAG, "contentType is:" + mimeType);
        Log.i(TAG, "capabilities:" + capabilities);
        Log.i(TAG, "content:" + fileToPrint.getAbsolutePath());

        return submitPrintJob(authobj, printerid, title, mimeType, new FileBody(fileToPrint, mimeType), capabilities, progressListener, mctx);
    }

    /**
     * Fills jobResult from a parsed reply. It stores the pretty-printed JSON and copies success
     * into status. On failure, the first matching test picks the error type. Message phrases for
     * unknown printer, unauthorized and any text containing "http" are tested before every
     * errorCode check. So {"success":false,"errorCode":"412","message":"Document missing"} passes
     * the three message tests, misses 403 and stops at 412, giving "GENERIC". A success reply gets
     * "NONE".
     */
    public static PrintJobResult parsePrintJobResult(JSONObject obj, PrintJobResult jobResult) {
        //response handle
        try {
            if(obj!=null) {
                jobResult.setJsonResponse(obj.toString(1));
            }



            // getBoolean throws when success is absent, sending control to the catch below with no
            // error type chosen yet.
            jobResult.setStatus(obj.getBoolean("success"));

            if (jobResult.isStatus() == false) {
                if(obj.optString("message")!=null &&
                        obj.optString("message").toLowerCase().contains("unknown printer")) {
                    jobResult.setErrorType("GOOGLE_UNKNOWN_PRINTER");
                }else if (obj.optString("message")!=null &&
                            obj.optString("message").toLowerCase().contains("User is not authorized.".toLowerCase())) {
                    jobResult.setErrorType("GOOGLE_UNAUTHORIZED");
                } else if (obj.optString("message")!=null && obj.optString("message").toLowerCase().contains("http")) {
                    jobResult.setErrorType("WE");
                } else if (obj.has("errorCode")
                        && obj.optString("errorCode").equals(ERROR_COULDNOTCONVERTTOPDF_CODE)) {
                    jobResult.setErrorType("GOOGLE_COULD_NOT_CONVERT");
                } else if (obj.optString("errorCode") != null && obj.optString("errorCode").equals(ERROR_DOCUMENTMISSING_CODE)) {
                    jobResult.setErrorType("GENERIC");
                } else if (obj.optString("errorCode") != null && obj.optString("errorCode").equals(ERROR_UNKNOWNPRINTER_CODE)) {
                    jobResult.setErrorType("GOOGLE_UNKNOWN_PRINTER");
                } else if (obj.optString("errorCode") != null && obj.optString("errorCode").equals(ERROR_HPUNAVAILABLE_CODE)) {
                    jobResult.setErrorType("UNABLE_TO_SUBMIT_TO_HP");
                } else if (obj.has("message") &&
                        obj.optString("message").toLowerCase().contains(ERROR_COULDNOTCONVERTTOPDF_MESSAGE)) {
                    jobResult.setErrorType("GOOGLE_COULD_NOT_CONVERT");
                } else if (obj.optString("message") != null && obj.optString("message").toLowerCase().contains(ERROR_DOCUMENTMISSING_MESSAGE)) {
                    jobResult.setErrorType("GENERIC");
                } else if (obj.optString("message") != null && obj.optString("message").toLowerCase().contains(ERROR_UNKNOWNPRINTER_MESSAGE)) {
                    jobResult.setErrorType("GOOGLE_UNKNOWN_PRINTER");
                } else if (obj.optString("message") != null && obj.optString("message").toLowerCase().contains(ERROR_HPUNAVAILABLE_MESSAGE)) {
                    jobResult.setErrorType("UNABLE_TO_SUBMIT_TO_HP");
                } else if (obj.optString("errorCode") != null && obj.optString("errorCode").equals(ERROR_URL_FETCH)) {
                    jobResult.setErrorType("URLFETCHERROR");
                } else if (obj.optString("errorCode") != null && obj.optString("errorCode").equals(ERROR_PRINTNOTIFICATION_CODE)) {
                    jobResult.setErrorType("PRINTNOTIFICATIONERROR");
                } else if (obj.optString("errorCode") != null && obj.optString("errorCode").equals(ERROR_USER_NOT_AUTHORIZED)) {
                    jobResult.setErrorType("GOOGLE_UNAUTHORIZED");
                } else {
                    jobResult.setErrorType("GENERIC");
                }
            } else {
                jobResult.setErrorType("NONE");
            }

            // The embedded job goes through parsePrintJob. A job without an id also ends in the
            // catch, after status and error type have been set.
            if(obj.has("job")) {
                jobResult.setPrintJob(parsePrintJob(obj.getJSONObject("job")));
            }


            // The server message is copied for every reply that has one, successes included, and
            // replaces any message set earlier by submitPrintJobHandled.
            if(obj.has("message")) {
                jobResult.setMessage(obj.optString("message"));
            }

            Log.i(TAG, "Job Result Message:" + jobResult.getMessage());

            return jobResult;
        } catch (JSONException e) {
            // A reply without success, or with an unparsable job, ends with the catch-all service
            // error type and status false. Fields set before the failure are kept.
            jobResult.setErrorType("GOOGLE");
            jobResult.setStatus(false);
        }
        return jobResult;
    }


    /**
     * Removes a printer by POSTing its id as a multipart form field. Returns true on success and
     * also when the server reports the printer as unknown, since it is already gone and the local
     * cache entry can be dropped. Any other failure or exception gives false.
     */
    public static boolean deletePrinter(AuthTokenObject authobj, String printerid) {
        final long before = System.currentTimeMillis();

        Log.i(TAG, "Deleting printer:"+printerid);

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(BASE_URL + "/cloudprint/delete");
        Utilities.addCloudprintHeaders(httppost, authobj);

        MultipartEntity deleteForm = new MultipartEntity();

        try {
            deleteForm.addPart("printerid", new StringBody(printerid));
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, Utilities.getStrackTraceFromException(e));
            e.printStackTrace();
        }

        Log.i(TAG, "Built multipart:" + deleteForm.getContentLength());
        Log.i(TAG, "Built multipart:" + deleteForm.getContentEncoding());
        Log.i(TAG, "Built multipart:" + deleteForm.getContentType());


        httppost.getParams().setParameter("http.socket.sendbuffer", new Integer(2 * 1024));

        Log.i(TAG, "Built multipart");

        httppost.setEntity(deleteForm);

        try {
            Log.i(TAG, "executing multipart");
            HttpResponse response = httpclient.execute(httppost);

            response.getEntity();

            String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");

            final long responseTime = System.currentTimeMillis() - before;
            Log.i(TAG, "Request delete printer takes:" + responseTime + " ms");

            Log.i(TAG, "Response:" + responseStr);

            JSONObject obj = new JSONObject(responseStr);

            // getBoolean throws when success is missing, which lands in the catch and returns
            // false.
            boolean success = obj.getBoolean("success");

            Log.i(TAG, "success:" + obj.getBoolean("success"));

            Log.i(TAG, "hassuccess:" + obj.has("success"));

            String message ="";

            if(obj.has("message")) {
                message = obj.getString("message");
            }

            if(success) {
                return true;
            }else{
                // Only the "unknown printer" phrase, matched case-insensitively, turns a failed
                // reply into true.
                if(message!=null && message.toLowerCase().contains("unknown printer")) {
                    Log.i(TAG,"printer was not there already we must delete on cache");
                    return true;
                } else{
                    return false;
                }
            }

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves redirects by hand. call counts the hops: calls 0 to 4 each make a request, so at
     * most five are made, and call 5 returns its URL without requesting it. A 200 reply, a non-200
     * reply without Location, or any exception returns the URL as it stands; on an exception the
     * request is aborted first.
     */
    private static String getRedirectedUrl(String url, int call) {
        if(call > 4) {
            return url;
        } else {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            Log.i(TAG, "url:"+ url+" callnum :"+call);
            try {
                HttpResponse response = client.execute(get);
                int status = response.getStatusLine().getStatusCode();
                Log.i(TAG, "status code:"+status);

                // Any status other than 200 counts as a redirect when a Location header is
                // present, not only 3xx codes.
                if(status != HttpStatus.SC_OK) {
                    Header[] headers = response.getHeaders("Location");

                    if(headers != null && headers.length!=0) {
                        // When several Location headers are present, the last one is followed.
                        String newUrl = headers[headers.length-1].getValue();
                        Log.i(TAG, "newUrl:"+newUrl);
                        return getRedirectedUrl(newUrl, call+1);
                    } else {
                        return url;
                    }

                }

            } catch (Exception e){
                get.abort();
            }

            return url;
        }
    }
}
