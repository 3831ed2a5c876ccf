/*
 * Static helpers shared across the app. They build HTTP headers for print, Drive and Calendar
 * requests, map file extensions to MIME types and back, copy shared files and streams into a
 * caller-given directory under random names, turn SMS threads and plain text into HTML files,
 * build calendar date-range query strings, order and filter printer and job lists, and assemble
 * support emails and device logs. The class holds no per-instance state: the mutable shared object
 * is the static Random behind every random file name, and the two extension and MIME maps serve
 * several lookup methods. Many methods swallow failures and return null, an empty string or a
 * default instead of throwing.
 */
package com.veltevex.cloudprint.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.manager.sms.SMSMessage;
import com.veltevex.cloudprint.manager.sms.ThreadSMSConversation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so callers use the class directly without creating an
 * instance.
 */
public class Utilities {

	// Preferences/settings name
	public static final String PREFS_NAME = "simplecloudprint";
	public static final String PREFS_KEY_BOX_AUTH_TOKEN = "BOX_AUTH_TOKEN";

	private static final int FROYO = 8;

	/**
	 * Read once at class load from the system property cloudprint.testpage.url; when the property
	 * is unset the built-in test page address is used instead.
	 */
	public static final String TEST_PAGE = System.getProperty("cloudprint.testpage.url", "http://www.google.com/landing/cloudprint/testpage.pdf");
	public static final String TEST_PAGE_NAME = "Cloud Print test page";

	// Activity results
	public static final String ACTIVITY_FROM = "activityfrom";
	public static final String DIRECT_WEBPAGE_PRINT = "directwebpageprint";
	public static final String PRINTING_SERVICE_FACEBOOK = "facebook";
	public static final String PRINTING_SERVICE_DROPBOX = "dropbox";
	public static final String PRINTING_SERVICE_EMAIL = "email";
	public static final String PRINTING_ISURL = "printingisurl";
	public static final String PRINTING_ISFILE = "printingisfile";
	public static final String PRINTING_ISWEBPAGE = "printingiswebpage";
	public static final String PRINTING_CONTENT_TYPE = "printingcontentType";
	public static final String PRINTING_PATH = "printingpath";
	public static final String PRINTING_NAME = "printingname";
	public static final String PRINTING_STATUS = "printingstatus";
	public static final String SERIALIZEDPRINTJOBRESULT = "serializedprintjobresult";
	public static final String INITIAL_CLIPBOARD_TEXT = "initialclipboardtext";	
	
	public static final String GOTO = "goto";
	public static final String GOTOSTORE = "gotostore";
	public static final String GOTOSENDLOG = "gotolog";
	public static final String SHOW_NEW_STUFF = "gotonewstuff";

	public static final String CONTENTTYPEFROM3RDPARTYAPP = "contenttypefrom3rdpartyapp";
	public static final String FILENAMEFROM3RDPARTYAPP = "filenamefrom3rdpartyapp";
	public static final String FILE_TYPE_FROM_VIEWER = "filetypefromviewer";
	public static final String FILE_FROM_3RDPARTYAPP = "filefrom3rdpartyapp";
	public static final String NAME_OF_3RD_PARTY_APP = "nameof3rdpartyapp";
	public static final String FILE_FROM_APP = "filefromapp";
	public static final String NAME_FROM_APP = "namefromapp";
	public static final String FILE_NAME_FROM_APP = "filenamefromapp";
	public static final String URL_FROM_APP = "urlfromapp";
	public static final String THREAD_FROM_GMAIL = "threadfromgmail";
	
	public static final String DEBUG_INFO_MESSAGE_AFTER_PRINT = "messageafterprint";
	public static final String DEBUG_INFO_CODE_AFTER_PRINT = "codeaftertoprint";
	public static final String DEBUG_INFO_METHOD_TO_PRINT = "filenamemethodtoprint";
	public static final String DEBUG_INFO_ITEM_TO_PRINT = "filenameitemtoprint";
	public static final String PRINT_TITLE_MESSAGE = "printtitlemessage";
	public static final String PRINT_DESCRIBE_MESSAGE = "printdescribemessage";
	public static final String DEBUG_STACKTRACE_INFO = "stacktrace";
	public static final String LOG_APPINFO = "appinfo";

	// Cloudprint scope
	public static final String CLOUDPRINT_ACCOUNTMANAGER_OAUTH_SCOPE = "cloudprint";
	public static final String CLOUDPRINT_WEB_OAUTH_SCOPE = "https://www.googleapis.com/auth/cloudprint";

	public static final String AUTH_TOKEN_TYPE_CLOUD_PRINT = "cloudprint";
	public static final String AUTH_TOKEN_TYPE_GOOGLE_CALENDAR = "cl";
	public static final String AUTH_TOKEN_TYPE_PICASA = "lh2";
	public static final String AUTH_TOKEN_TYPE_DOCS = "writely";
	public static final String AUTH_TOKEN_TYPE_SPREADSHEETS = "wise";
	public static final String AUTH_TOKEN_TYPE_GOOGLE_CALENDAR_WEB_OAUTH ="https://www.googleapis.com/auth/calendar";	
	public static final String AUTH_TOKEN_TYPE_PICASA_WEB_OAUTH ="https://picasaweb.google.com/data";
	public static final String AUTH_TOKEN_TYPE_DOCS_WEB_OAUTH = "https://docs.google.com/feeds";
	public static final String AUTH_TOKEN_TYPE_SPREADSHEETS_WEB_OAUTH = "https://spreadsheets.google.com/feeds";

	public static final String SHARED_NAME = "shared_name";
	/**
	 * Alphabet for generateRandomString(int); both generateRandomString overloads take their index
	 * range from its length.
	 */
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuwxyz";
	private static final String RANDOM_CHARS_WITH_DIGITS = "abcdefghijklmnopqrstuwxyz1234567890";
	/**
	 * One generator shared by both generateRandomString overloads, created at class load and never
	 * reseeded. generatePort does not use it and instead builds its own time-seeded Random on each
	 * call.
	 */
	private static final Random rgenerator = new Random();

	// ADS IDs
	public static final String AD_MAIN = "ca-app-pub-0000000000000000/0000000010";	
	public static final String AD_CONTACTS = "ca-app-pub-0000000000000000/0000000003";	
	public static final String AD_FILES = "ca-app-pub-0000000000000000/0000000007";	
	public static final String AD_BEFOREPRINT = "ca-app-pub-0000000000000000/0000000002";	
	public static final String AD_GDOCS = "ca-app-pub-0000000000000000/0000000009";	
	public static final String AD_DROPBOX = "ca-app-pub-0000000000000000/0000000005";	
	public static final String AD_GCALENDAR = "ca-app-pub-0000000000000000/0000000008";	
	public static final String AD_AFTERPRINT = "ca-app-pub-0000000000000000/0000000001";	
	public static final String AD_DRAWINGS = "ca-app-pub-0000000000000000/0000000004";	
	public static final String AD_PRINTERMAN = "ca-app-pub-0000000000000000/0000000012";	
	public static final String AD_NOTEPAD = "ca-app-pub-0000000000000000/0000000011";	
	public static final String AD_SMS = "ca-app-pub-0000000000000000/0000000015";	
	public static final String AD_PRINTJOBS = "ca-app-pub-0000000000000000/0000000014";	
	public static final String AD_PRINTER_DET = "ca-app-pub-0000000000000000/0000000013";	
	public static final String AD_FACEBOOK = "ca-app-pub-0000000000000000/0000000006";	

	/**
	 * Maps each ad unit ID to a readable screen label. Its keys are the same strings as the AD_
	 * constants above, so a new AD_ constant needs a matching put here or a lookup by it returns
	 * null. The double-brace form creates an anonymous HashMap subclass, which is why the serial
	 * warning is suppressed.
	 */
	@SuppressWarnings("serial")
	public static final Map<String, String> addNameMap = new HashMap<String, String>() {{
		put("ca-app-pub-0000000000000000/0000000001","after print");		
		put("ca-app-pub-0000000000000000/0000000004","drawings");		
		put("ca-app-pub-0000000000000000/0000000010","main");
		put("ca-app-pub-0000000000000000/0000000012","printer management");
		put("ca-app-pub-0000000000000000/0000000013","printer details");		
		put("ca-app-pub-0000000000000000/0000000003","contacts");
		put("ca-app-pub-0000000000000000/0000000007","files");		
		put("ca-app-pub-0000000000000000/0000000002","before print");						
		put("ca-app-pub-0000000000000000/0000000008","google calendar");
		put("ca-app-pub-0000000000000000/0000000009","google docs");		
		put("ca-app-pub-0000000000000000/0000000005","dropbox");		
		put("ca-app-pub-0000000000000000/0000000006","facebook");
		put("ca-app-pub-0000000000000000/0000000015","sms");
		put("ca-app-pub-0000000000000000/0000000011","notepad");
		put("ca-app-pub-0000000000000000/0000000014","print jobs");
	}};	

	//TAGS
	public static final String TAG = "cloudprint:" + Utilities.class.getSimpleName();
		
	
	/**
	 * Chooses the Authorization scheme from the token type: a web OAuth token is sent as Bearer,
	 * any other type as GoogleLogin auth. A null token sends no Authorization header, but the
	 * browser-like Accept, language, keep-alive, proxy and Referer headers are still set.
	 * setHeader replaces any earlier value of the same name, so calling this twice on one request
	 * leaves one copy of each header.
	 */
	public static void addCloudprintHeaders(HttpRequestBase request, AuthTokenObject authToken) {	
		Log.i(TAG, "addCloudprintHeaders");
		if(authToken != null){
			if(AuthTokenObject.AUTH_TOKEN_TYPE_WEBOAUTH == authToken.getType()){
				
				Log.i(TAG, "addCloudprintHeaders bearer");
				request.setHeader("Authorization", "Bearer " + authToken.getValue());	
				
			}else{
				Log.i(TAG, "addCloudprintHeaders google login");
				request.setHeader("Authorization", "GoogleLogin auth=" + authToken.getValue());	

			}
		}		
		request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		// Locale.toString gives language_COUNTRY, so a US English device sends
		// en_US,en-us,en;q=0.5.
		request.setHeader("Accept-Language", Locale.getDefault() + ",en-us,en;q=0.5");
		request.setHeader("Accept-Charset", "utf-8");
		request.setHeader("Keep-Alive", "115");
		request.setHeader("Connection", "keep-alive");
		request.setHeader("X-CloudPrint-Proxy", "Google-JS");
		request.setHeader("Referer", "http://www.google.com/landing/cloudprint/win-enable.html");
	}

	/**
	 * Uses the same Bearer or GoogleLogin split as addCloudprintHeaders. It adds only gzip/deflate
	 * acceptance and GData-Version 3 and none of the browser-style headers. The log line prints
	 * the token type, or null when no token is given.
	 */
	public static void addGdriveHeaders(HttpRequestBase request, AuthTokenObject authToken){
		Log.i(TAG, "addGdriveHeaders:" + (authToken != null ? authToken.getType() : null));
		if(authToken != null){
			if(AuthTokenObject.AUTH_TOKEN_TYPE_WEBOAUTH == authToken.getType()){
				Log.i(TAG, "addGdriveHeaders Bearer");
				request.setHeader("Authorization", "Bearer " + authToken.getValue());
			}else{
				Log.i(TAG, "addGdriveHeaders GoogleLogin");
				request.setHeader("Authorization", "GoogleLogin auth=" + authToken.getValue());	
			}			
		}
		request.setHeader("Accept-Encoding","gzip, deflate");
		request.setHeader("GData-Version", "3");
	}

	/**
	 * Unlike the other two header helpers, a web OAuth token goes out with the OAuth scheme rather
	 * than Bearer, and no other headers are added. A null token leaves the request untouched.
	 */
	public static void addGCalendarHeaders(HttpRequestBase request, AuthTokenObject authToken){
		Log.i(TAG, "addGCalendarHeaders");
		if(authToken != null){
			if(AuthTokenObject.AUTH_TOKEN_TYPE_WEBOAUTH == authToken.getType()){
				Log.i(TAG, "addGCalendarHeaders OAuth ");
				request.setHeader("Authorization", "OAuth " + authToken.getValue());
			}else{
				Log.i(TAG, "addGCalendarHeaders GoogleLogin ");
				request.setHeader("Authorization", "GoogleLogin auth=" + authToken.getValue());	
			}
		}
	}
	
	/**
	 * nextInt(5001) returns 0 to 5000, so the port lies in 5000 to 10000 inclusive. Each call
	 * seeds a new Random with the current millisecond, so two calls within the same millisecond
	 * return the same port.
	 */
	public static int generatePort(){
		Random r = new Random(System.currentTimeMillis());
		return 5000 + r.nextInt(5001);		
	}

	/**
	 * readLine drops line terminators and lines are appended with no separator, so an input of a,
	 * newline, b comes back as "ab". Every line is also written to the log. An IOException partway
	 * through returns null and discards what was read. The reader is never closed here, so the
	 * caller keeps ownership of the stream. InputStreamReader decodes with the platform default
	 * charset.
	 */
	public static String getStreamAsString(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder out = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				out.append(line);
				Log.i(TAG, line );
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return out.toString();
	}
	
	/**
	 * Worked cases: "PHOTO.JPG" gives jpg, which is lowercased and found, so image/jpeg. "file."
	 * has an empty extension and falls back to doc, giving application/msword. "README" has no
	 * dot, so the whole name becomes the extension, is not in the map and gives null. A null file
	 * gives pdf from getExtentionFromName and so application/pdf.
	 */
	public static String getMimeTypeFromFile(String file){
		Log.i(TAG, "File:" + file);
		String extension = getExtentionFromName(file);
		Log.i(TAG, "Extension:" + extension);
		if(extension== null || extension.trim().length() == 0){
			extension = "doc";
		}
		Log.i(TAG, "Extension:" + extension);
		return extentionToMimeTypeMap.get(extension.toLowerCase());
	}

	/**
	 * The type is lowercased before the lookup, so APPLICATION/PDF matches. A null or unknown type
	 * both give pdf.
	 */
	public static String getExtentionFromMimeType(String mimeType){
		Log.i(TAG, "mimeType:" + mimeType);
		if(mimeType != null && mimetypeToExtentionMap.containsKey(mimeType.toLowerCase())){
			return mimetypeToExtentionMap.get(mimeType.toLowerCase());
		}else{
			return "pdf";
		}
	}

	/**
	 * Reverse lookup used by getExtentionFromMimeType and isPrintable. For a MIME type put more
	 * than once, the last put wins: image/jpeg yields jpg, text/html yields stm and
	 * application/vnd.ms-powerpoint yields ppt. Any key here makes isPrintable return true
	 * whatever the file name.
	 */
	@SuppressWarnings("serial")
	public static final Map<String, String> mimetypeToExtentionMap = new HashMap<String, String>() {{
		put("application/vnd.oasis.opendocument.spreadsheet","ods");
		put("application/vnd.ms-excel","xls");
		put("application/vnd.oasis.opendocument.presentation","odp");
		put("application/vnd.ms-xpsdocument","xps");
		put("application/msword","doc");
		put("application/pdf","pdf");
		put("application/vnd.ms-powerpoint","pot");
		put("application/vnd.ms-powerpoint","pps");
		put("application/vnd.ms-powerpoint","ppt");
		put("image/png","png");
		put("image/bmp","bmp");
		put("image/gif","gif");
		put("image/jpeg","jpeg");
		put("image/jpeg","jpg");
		put("image/tiff","tiff");
		put("text/x-java","java");
		put("application/xml","xml");
		put("text/css","css");		
		put("text/html","htm");
		put("text/html","html");
		put("text/html","stm");
		put("text/plain","txt");
		put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx");
		put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
		put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx");
		put("application/vnd.openxmlformats-officedocument.presentationml.template", "potx");
		put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx");
	}};


	/**
	 * Keys are lowercase extensions without the dot; getMimeTypeFromFile lowercases before its
	 * lookup. Some keys have no reverse entry in mimetypeToExtentionMap, and several types share
	 * one reverse value, so a round trip can change the extension. For example, log maps to
	 * text/html, which maps back to stm, and odt has no way back at all.
	 */
	@SuppressWarnings("serial")
	public static final Map<String, String> extentionToMimeTypeMap = new HashMap<String, String>() {{
		put("ods","application/vnd.oasis.opendocument.spreadsheet");
		put("xls","application/vnd.ms-excel");
		put("odp","application/vnd.oasis.opendocument.presentation");
		put("xps","application/vnd.ms-xpsdocument");
		put("png","image/png");
		put("doc","application/msword");
		put("pdf","application/pdf");
		put("pot","application/vnd.ms-powerpoint");
		put("pps","application/vnd.ms-powerpoint");
		put("ppt","application/vnd.ms-powerpoint");
		put("bmp","image/bmp");
		put("gif","image/gif");
		put("jpeg","image/jpeg");
		put("jpg","image/jpeg");
		put("tiff","image/tiff");		
		put("css","text/css");		
		put("htm","text/html");
		put("html","text/html");
		put("stm","text/html");
		put("txt","text/plain");
		put("log","text/html");
		put("java","text/x-java");
		put("xml","application/xml");
		put("odt","application/vnd.oasis.opendocument.text");
		put("docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		put("dotx","application/vnd.openxmlformats-officedocument.wordprocessingml.template");
		put("pptx","application/vnd.openxmlformats-officedocument.presentationml.presentation");
		put("ppsx","application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		put("potx","application/vnd.openxmlformats-officedocument.presentationml.template");
		put("xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		put("xltx","application/vnd.openxmlformats-officedocument.spreadsheetml.template");
	}};

	/**
	 * Performs a blocking GET, so it must run off the main thread. The JSON body must carry
	 * ipaddress, debug and pub. They are returned under the keys ip, debug and pub, with pub as
	 * the text "true" or "false". The map is created only after all three fields are read, so a
	 * non-200 status, a network error, malformed JSON or a missing field all give null.
	 */
	public static HashMap<String,String> getExternalIpAddress(){				
		long initialTime = System.currentTimeMillis();
		HashMap<String,String> data = null;
		Log.i(TAG, "--------------------------------------------------getExternalIpAddress");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet("http://ip-lookup.example/ipaddress");
		HttpResponse response;
		try {
			response = httpclient.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String json = Utilities.getStreamAsString(response.getEntity().getContent());
				JSONObject jsonObj = new  JSONObject(json);
				String ip = jsonObj.getString("ipaddress");
				String debugInfo = jsonObj.getString("debug");
				boolean pub = jsonObj.getBoolean("pub");				
				data = new HashMap<String, String>();
				data.put("ip", ip);
				data.put("debug", debugInfo);
				data.put("pub", pub + "");
				Log.i(TAG, "ip:" +ip);
				Log.i(TAG, "pub:" + pub);
				Log.i(TAG, "time to request ip:" + (initialTime - System.currentTimeMillis()));				
			}			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();		
		}
		return data;
	}


	/**
	 * Copies source into tmpDirPath under "cl" plus 20 random characters, keeping the source's
	 * extension: photo.png becomes cl + 20 chars + .png. A source name without a dot keeps its
	 * whole name as the extension. tmpDirPath must already exist, or opening the output throws
	 * FileNotFoundException.
	 */
	public static File createTempFile(File source, String tmpDirPath) throws IOException{
		String tmpName = "cl" + generateRandomString();
		String ext = getExtentionFromName(source.getName());
		File tmpFile = new File(tmpDirPath + "/" + tmpName + "." + ext);
		copy(source, tmpFile);
		return tmpFile;		
	}

	/**
	 * Only computes a path; nothing is created or written. File.getName keeps just the last path
	 * segment, so "../x/report 1.pdf" becomes report_1.pdf once spaces turn into underscores, and
	 * the result always sits directly inside tmpDirPath. A null filename gets a random cl name
	 * ending in .pdf.
	 */
	public static File createFileOnCache(String filename, String tmpDirPath) throws IOException{
		String tmpName = null;
		if(filename == null){
			tmpName = "cl" + generateRandomString() + ".pdf";
		}else{
			tmpName = new File(filename).getName();
			// An empty last segment, such as from "" or "/", or a bare dot or double dot would
			// name the directory itself or its parent rather than a file, so these are rejected.
			if(tmpName.length() == 0 || ".".equals(tmpName) || "..".equals(tmpName)){
				throw new IOException("Invalid file name: " + filename);
			}
		}
		return new File(tmpDirPath + "/" + tmpName.replaceAll(" ", "_"));
	}

	/**
	 * dst is created or truncated. read returns -1 at end of stream, and the > 0 test stops the
	 * loop there. The finally block closes both streams whether the copy finishes or an
	 * IOException escapes.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		try{
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}finally{
			in.close();
			out.close();
		}
	}

	/**
	 * Same naming and copy as createTempFile, but returns the new file's path as a string instead
	 * of the File.
	 */
	public static String saveToCloudprintFolderFromStream(File src, String tmpDirPath) throws IOException {
		String tmpName = "cl" + generateRandomString();
		String ext = getExtentionFromName(src.getName());
		File tmpFile = new File(tmpDirPath + "/" + tmpName + "." + ext);
		copy(src, tmpFile);
		return tmpFile.getPath();
	}

	/**
	 * The name is file_ + yyyy-MM-dd_HH-mm + "." + the extension for contentType, for example
	 * file_yyyy-MM-dd_HH-mm.pdf for an unknown type. Only its extension survives, because the
	 * stream overload stores the data under a random cl name.
	 */
	public static String saveToCloudprintFolderFromStreamWithContentType(InputStream in, String contentType, String tmpDirPath) throws IOException {

		String filename =  "file_" + getStringDate() + "." + Utilities.getExtentionFromMimeType(contentType);

		Log.i(TAG, "Filename to save: " + filename);
		return saveToCloudprintFolderFromStream(in, filename, tmpDirPath);
	}


	/**
	 * A null name falls back to the same dated name as the method above. Either way the overload
	 * below keeps only the name's extension.
	 */
	public static String saveToCloudprintFolderFromStreamWithName(InputStream in, String name, String contentType, String tmpDirPath) throws IOException {
		String filename = name;
		if(name == null){
			filename =  "file_" + getStringDate() + "." + Utilities.getExtentionFromMimeType(contentType);
		}
		return saveToCloudprintFolderFromStream(in, filename, tmpDirPath);
	}


	/**
	 * filename is used only for its extension; the data lands in cl + 20 random characters + that
	 * extension inside tmpDirPath. The method reads in to its end and closes both in and the
	 * output on success, so the caller must not reuse the stream. The returned path is what later
	 * print steps open.
	 */
	public static String saveToCloudprintFolderFromStream(InputStream in, String filename, String tmpDirPath) throws IOException {

		String tmpName = "cl" + generateRandomString();
		String ext = getExtentionFromName(filename);
		File tmpFile = new File(tmpDirPath + "/" + tmpName + "." + ext);
		Log.i(TAG, "Saving file to cache in:" + tmpFile.getPath());
		OutputStream out = new FileOutputStream(tmpFile);
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		return tmpFile.getPath();
	}

	/**
	 * Returns the text after the last dot: "archive.tar.gz" gives gz. With no dot, lastIndexOf is
	 * -1 and the substring starts at 0, so "notes" comes back whole. A trailing dot gives an empty
	 * string. Only a null name gets the pdf default.
	 */
	public static String getExtentionFromName(String name){
		if(name != null){
			return name.substring(name.lastIndexOf(".")+1, name.length());
		}else{
			Log.i(TAG, "getExtentionFromName: " + name + " defaulting to pdf");
			return "pdf";
		}
	}


	/**
	 * The URL needs a dot and a slash anywhere; everything after the last slash is then returned,
	 * query string included. So ".../doc.pdf?x=1" gives "doc.pdf?x=1", and a URL ending in a slash
	 * gives an empty string. Other input gets a dated .pdf name.
	 */
	public static String getNameFromUrl(String url){
		if(url!= null && url.contains(".") && url.contains("/")){
			return url.substring(url.lastIndexOf("/")+1, url.length());
		}else{
			return "file_" + Utilities.getStringDate() + ".pdf";
		}
	}

	/**
	 * Builds prefix + timestamp + "." + extension of filename. A null name gives the prefix file_,
	 * and a null filename defaults to a .pdf extension: (null, "x.docx") gives
	 * file_yyyy-MM-dd_HH-mm.docx. A supplied prefix is used as is, with no separator before the
	 * timestamp.
	 */
	public static String getNameWithDate(String name, String filename){
		String filenameToFix = null;

		if(filename == null){
			filenameToFix = "a.pdf";
		}else{
			filenameToFix = filename;
		}

		String prefix = null;
		if(name == null){
			prefix = "file_";
		}else{
			prefix = name;
		}
		return prefix + Utilities.getStringDate() + "." + getExtentionFromName(filenameToFix);
	}

	/**
	 * Drops everything from the last dot: "report.final.pdf" gives "report.final". A name with no
	 * dot makes substring(0, -1) throw StringIndexOutOfBoundsException, and a null name throws
	 * NullPointerException.
	 */
	public static String getNameFromFileName(String filename){
		return filename.substring(0, filename.lastIndexOf("."));
	}

	/**
	 * 20 random characters plus the original extension, so the original base name is not kept:
	 * "scan 1.jpg" becomes 20 chars + .jpg.
	 */
	public static String getKeyBasedFileName(String filename){
		return Utilities.generateRandomString() + "." + getExtentionFromName(filename);
	}

	/**
	 * Fixed length of 20. This is the random part of every cl-prefixed cache name built above and
	 * of getKeyBasedFileName.
	 */
	public static String generateRandomString(){
		StringBuffer randStr = new StringBuffer();
		for(int i = 0 ; i < 20 ; i++) {
			int number = rgenerator.nextInt(RANDOM_CHARS.length());
			char ch = RANDOM_CHARS_WITH_DIGITS.charAt(number);
			randStr.append(ch);
		}
		return randStr.toString();
	}

	/**
	 * Returns num characters from RANDOM_CHARS via the shared generator; num of zero or less
	 * returns an empty string.
	 */
	public static String generateRandomString(int num){
		StringBuffer randStr = new StringBuffer();
		for(int i = 0 ; i < num ; i++) {
			int number = rgenerator.nextInt(RANDOM_CHARS.length());
			char ch = RANDOM_CHARS.charAt(number);
			randStr.append(ch);
		}
		return randStr.toString();
	}

	/**
	 * The result never exceeds maxchars, counting the three dots: ("abcdefghij", 8) gives
	 * "abcde...". Null and values at or under the limit come back unchanged. With maxchars below 3
	 * and a longer value, substring gets a negative end and throws.
	 */
	public static String getMaxString(String value, int maxchars){
		if(value != null && value.length() > maxchars){
			value = value.substring(0, maxchars-3) + "...";
		}
		return value;
	}

	public static String getLink(String content){
		if(content.contains("http")){
			content = content.substring(content.lastIndexOf("http"), content.length());
		}

		String ret = content;
		if(content.contains(" ")){		
			ret = content.substring(0,content.indexOf(" "));
		}
		return ret;
	}

	/**
	 * Bubble sort in place, newest update time first; the passed list is changed and also
	 * returned. A swap happens only when the left item is strictly older, so items with equal
	 * times keep their relative order. n full passes give O(n²) comparisons, fine for short job
	 * lists.
	 */
	public static ArrayList<PrintJob> getOrderedPrintJobs(ArrayList<PrintJob> jobs){
		for(int k = 0 ; k < jobs.size() ; k++){ 
			for (int j=0; j < jobs.size() - 1; j++){
				if (jobs.get(j).getUpdateTime() < jobs.get(j+1).getUpdateTime()){
					PrintJob tmp = jobs.get(j);
					jobs.set(j, jobs.get(j+1));
					jobs.set(j+1, tmp);
				}
			}	
		}
		return jobs;
	}
	
	/**
	 * Maps the API level to a release label. Levels with no case, such as 11 or anything above 17
	 * other than 10000, fall to the default, which reports the raw number.
	 */
	public static String getPhoneSoftwareVersionName(){
		String android = "";
		switch(Build.VERSION.SDK_INT){		
		case(1):
			android = "Base ";
			break;
		case(2):
			android = "Base 1.1 ";
			break;
		case(3):
			android = "Cupcake 1.5";
			break;
		case(4):
			android = "Donut 1.6";
			break;
		case(5):
			android = "Eclair 2.0";	
			break;
		case(6):
			android = "Eclair 2.0.1";	
			break;
		case(7):
			android = "Eclair 2.1";
			break;
		case(8):
			android = "Froyo 2.2";
			break;
		case(9):
			android = "Gingerbread 2.3";
			break;
		case(10):
			android = "Gingerbread 2.3.3 (mr1)";
			break;
		case(12):
			android = "Honeycomb 3.1";
			break;
		case(13):
			android = "Honeycomb 3.2";
			break;
		case(14):
			android = "Ice Cream Sandwich 4.0 - 4.0.2";
			break;
		case(15):
			android = "Ice Cream Sandwich mr1 4.0.3 - 4.0.4 ";
			break;
		case(16):
			android = "Jelly bean 4.1 - 4.1.1";
			break;
		case(17):
			android = "Jelly bean mr1 (4.2)";
			break;
		case(10000):
			android = "Current dev";
			break;
		default:
			android = "New version SDK v." + Build.VERSION.SDK_INT;
		}
		return android;
	}

	/**
	 * False for API levels 1 to 7 and true from 8 on, the same value as FROYO.
	 */
	public static boolean showPreviews(){
		switch(android.os.Build.VERSION.SDK_INT){		
		case(1):
			return false;	
		case(2):
			return false;				
		case(3):
			return false;			
		case(4):
			return false;			
		case(5):
			return false;				
		case(6):
			return false;				
		case(7):
			return false;							
		default:
			return true;			
		}		
	}

	/**
	 * managedQuery ties the cursor to the activity's lifecycle, so it is not closed here. Only the
	 * first row's DATA column is read. An empty cursor makes getString throw, and a provider
	 * without that column makes getColumnIndexOrThrow throw; the catch turns both into null.
	 */
	public static String getPathFromURI(Activity activity, Uri uri){
		Log.i(TAG, "getRealPathFromURI:" + uri.toString());
		try{
			String[] proj = { MediaStore.Images.Media.DATA };
			Log.i(TAG, proj.toString());
			Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
			if(cursor != null){
				Log.i(TAG, "Cursor:" + cursor.toString());
				Log.i(TAG, "Cursor size:" + cursor.getCount());
				Log.i(TAG, "Cursor getColumnCount:" + cursor.getColumnCount());
				cursor.moveToFirst();
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);				
				Log.i(TAG, "Picture path:" + cursor.getString(column_index));
				return cursor.getString(column_index);
			}else{
				Log.i(TAG, "Null cursor in getPathFromURI");
				return null;
			}
		}catch(Exception e){
			return null;
		}	
	}

	/**
	 * Works out the name, MIME type, size and final uri of an item another app shared. The
	 * provider's display name and size are tried first. Fallbacks then run in order: the last path
	 * segment for the name, then the resolver and then the file extension for the type, then the
	 * file system for file uris. A uri naming a directory is swapped for a file inside it. Last, a
	 * name whose extension is unknown gets an extension derived from the type.
	 */
	public static ItemSharedFromOtherApp getItemSharedFromOtherApps(Context ctx, Uri uri, String type){
		Log.i(TAG, "getItemSharedFromOtherApps--");
		Log.i(TAG, "uri:" + uri);
		Log.i(TAG, "contentType:" + type);
		
		String name = null;
		// -1 marks the size as unknown; each fallback branch below runs only while size is zero or
		// less.
		long size = -1;
		ItemSharedFromOtherApp item = new ItemSharedFromOtherApp();	
		String contentType = type;
		Cursor cursor = null;
		ContentResolver contentResolver = ctx.getContentResolver();
		try {
			// Any failure here, such as a provider rejecting this projection, leaves name null and
			// size -1 so the fallbacks take over. The finally block closes the cursor on every
			// path.
			cursor = contentResolver.query(uri, new String[] {MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
				size = cursor.getInt(1);
			}
		}catch (Exception e) {
			Log.i(TAG,"Could not load file name and size from cursor");
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		
		Log.i(TAG, "name:" + name);
		Log.i(TAG, "size:" + size);

		if(name == null && uri != null){
			name = uri.getLastPathSegment();
			Log.i(TAG, "name after last segment :" + name);
		}

		if(contentType == null || contentType.indexOf('*') != -1){
			contentType = contentResolver.getType(uri);
			Log.i(TAG, "contentType from contentResolver.getType(uri):" + contentType);
		}

		// If neither the caller nor the resolver supplied a type, it is guessed from the name's
		// extension. A still-null name yields application/pdf through getExtentionFromName's pdf
		// default.
		if(contentType == null){
			contentType = Utilities.getMimeTypeFromFile(name);
			Log.i(TAG, "contentType from getMimeTypeFromFile(name):" + contentType);
		}

		if(size <= 0 && uri != null &&
				uri.toString().startsWith("file://")){
			String showname = uri.toString();
			Log.v(TAG,"Starts with file : " + showname.substring("file://".length()));  
			File file = new File(showname.substring("file://".length()));
			if(file.isDirectory()){
				Log.v(TAG,"but is not a file is a dir.. let's look for a file there");
				File f = new File(uri.getPath());
				File[] files = f.listFiles(); 				
				// process each item in this dir
				for(int i = 0 ; i < files.length ; i++ ){
					if(files[i].isFile()){
						String filename = files[i].getName();
						Uri fileUri = Uri.fromFile(files[i]);
						Log.i(TAG, "File found:" +  filename);
						contentType = Utilities.getMimeTypeFromFile(filename);
						uri = fileUri;
					}
				}
			}
			size = file.length();
			
		}else if(size <= 0 && uri != null &&
				(uri.toString().startsWith("file:/"))){
			String showname = uri.toString();
			Log.v(TAG,"Starts with file (gallery from samsung): " + showname.substring("file:/".length()));  
			File file = new File(showname.substring("file:/".length()));
			if(file.isDirectory()){
				Log.v(TAG,"but is not a file is a dir.. let's look for a file there");
				File f = new File(uri.getPath());
				File[] files = f.listFiles(); 
				// process each item in this dir
				for(int i = 0 ; i < files.length ; i++ ){
					if(files[i].isFile()){
						String filename = files[i].getName();
						Uri fileUri = Uri.fromFile(files[i]);
						Log.i(TAG, "File found:" +  filename);
						contentType = Utilities.getMimeTypeFromFile(filename);
						uri = fileUri;
					}
				}
			}
			size = file.length();
			
		}else if (size <= 0 && uri != null && 
				uri.toString().startsWith("content")){
			// For content uris only the type is refreshed from the resolver, overriding any type
			// found above. The size stays unknown and the uri is kept.
			contentType = ctx.getContentResolver().getType(uri);
			Log.i(TAG,"contentType " + contentType);  
		}else if(size <= 0 && uri != null){
			String showname = uri.toString();
			Log.v(TAG,"Not a file: " + showname + " should be a dir.. let's look for a file there");
			// Any other scheme is treated as a directory path. listFiles returns null when the
			// path is not a readable directory, which the check below handles by leaving uri and
			// type as they were.
			File f = new File(uri.getPath());
			File[] files = f.listFiles();
			if(files != null){
				for(int i = 0 ; i < files.length ; i++ ){
					if(files[i].isFile()){
						String filename = files[i].getName();
						Uri fileUri = Uri.fromFile(files[i]);
						Log.i(TAG, "File found:" +  filename);
						contentType = Utilities.getMimeTypeFromFile(filename);
						uri = fileUri;
					}	
				}
			}
		}else{
			Log.v(TAG,"old attachment.size: " + size);
		}		

		if(name == null){
			// A fixed fallback name; the step below then appends an extension from the type, for
			// example no_name_doc.pdf for application/pdf.
			name = "no_name_doc";
		}

		Log.v(TAG,"Name         : " + name);  
		Log.v(TAG,"Content type : " + contentType);  
		Log.v(TAG,"Size         : " + size);  
		Log.v(TAG,"Uri          : " + uri.toString());  

		item.setContentType(contentType);
		//needs to fix the name using the content type
		
		if(Utilities.getMimeTypeFromFile(name) == null && 
				contentType != null){
			// Runs only when the name's own extension is unknown. Every non-alphanumeric character
			// becomes an underscore before the derived extension is added: "scan 01" with
			// image/jpeg has no known extension, so it becomes "scan_01.jpg".
			name = name.replaceAll("[^a-zA-Z0-9]", "_") + "." + Utilities.getExtentionFromMimeType(contentType);	
		}

		Log.v(TAG,"Name fixed         : " + name);  


		item.setName(name);
		item.setUri(uri);
		item.setSize(size);
		return item;
	}

	/**
	 * Same managedQuery approach as getPathFromURI, but it reads DISPLAY_NAME. A null cursor
	 * throws at cursor.toString, and the catch turns every failure, that one included, into null.
	 */
	public static String getPictureNameFromURI(Activity activity, Uri uri){
		Log.i(TAG, "getPictureNameFromURI:" + uri.toString());
		try{
			String[] proj = { MediaStore.Images.ImageColumns.DISPLAY_NAME };
			Log.i(TAG, proj.toString());
			Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
			Log.i(TAG, "Cursor:" + cursor.toString());
			Log.i(TAG, "Cursor size:" + cursor.getCount());
			Log.i(TAG, "Cursor getColumnCount:" + cursor.getColumnCount());
			cursor.moveToFirst();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);				
			Log.i(TAG, "name :" + cursor.getString(column_index));
			return cursor.getString(column_index);
		}catch(Exception e){
			return null;
		}	
	}


	/**
	 * Takes the text after the last slash of the raw uri and appends the extension for contentType
	 * when that text has no dot. For example, a uri ending in /images/42 with image/png gives
	 * 42.png, while a segment already holding a dot is kept, query string included.
	 */
	public static String getNameFromURI(Uri uri, String contentType){
		Log.i(TAG, "ContentUri :" + uri.toString());
		Log.i(TAG, "ContentType:" + contentType);
		String raw = uri.toString();
		String ext = getExtentionFromMimeType(contentType);
		String ret = null;
		try{
			ret = raw.substring(raw.lastIndexOf("/")+1, raw.length());		
			if(!ret.contains(".")){
				ret += "." + ext;
			}
			return ret;
		}catch(Exception e){
			return "file_" + getStringDate() + ext;
		}
	}

	/**
	 * Matching is by suffix on the lowercased name, in the order written, so the first hit wins.
	 * "photo.PNG" ends in png and gets the jpg icon, and a name like "backup_pdf" also gets the
	 * pdf icon. Names ending in "/" get the folder icon unless they end in "../" (back) or are
	 * caught earlier. type is consulted only when no name rule matched.
	 */
	public static int getIconByFilename(String filename, int type){

		if(filename == null){
			return R.drawable.app_icon;
		}

		if("/".equals(filename)){
			return R.drawable.home;
		}

		if("smb:////".equals(filename)){
			return R.drawable.home;
		}

		// Exact, case-insensitive matches for the names of storage roots, unlike the suffix tests
		// below.
		if("sdcard/".equals(filename.toLowerCase()) || 
				"sdcard-ext".equals(filename.toLowerCase()) ||
				"sdcard-ext".equals(filename.toLowerCase()) ||
				"external_sd".equals(filename.toLowerCase()) ||
				"removable".equals(filename.toLowerCase())
		){

			return R.drawable.sd;
		}

		if(filename.toLowerCase().endsWith("jpg")){
			return R.drawable.jpg;
		}else if(filename.toLowerCase().endsWith("jpeg")){
			return R.drawable.jpg;
		}else if(filename.toLowerCase().endsWith("pdf")){
			return R.drawable.pdf;
		}else if(filename.toLowerCase().endsWith("png")){
			return R.drawable.jpg;
		}else if(filename.toLowerCase().endsWith("txt")){
			return R.drawable.txt;
		}else if(filename.toLowerCase().endsWith("java")){
			return R.drawable.txt;	
		}else if(filename.toLowerCase().endsWith("xml")){
			return R.drawable.txt;		
		}
		else if(filename.toLowerCase().endsWith("docx")){
			return R.drawable.doc;
		}else if(filename.toLowerCase().endsWith("doc")){
			return R.drawable.doc;
		}else if(filename.toLowerCase().endsWith("odt")){
			return R.drawable.doc;
		}else if(filename.toLowerCase().endsWith("ods")){
			return R.drawable.xls;
		}else if(filename.toLowerCase().endsWith("xls")){
			return R.drawable.xls;
		}else if(filename.toLowerCase().endsWith("xlsx")){
			return R.drawable.xls;
		}else if(filename.toLowerCase().endsWith("ppt")){
			return R.drawable.ppt;
		}else if(filename.toLowerCase().endsWith("pptx")){
			return R.drawable.ppt;
		}else if(filename.toLowerCase().endsWith("log")){
			return R.drawable.txt;		
		}else if(filename.toLowerCase().endsWith("html")){
			return R.drawable.web;		
		}else if(filename.toLowerCase().endsWith("htm")){
			return R.drawable.web;		
		}else if(filename.toLowerCase().endsWith("odp")){
			return R.drawable.doc;
		}else if(filename.toLowerCase().endsWith("/sdcard")){
			return R.drawable.home;
		}else if(filename.toLowerCase().endsWith("../")){
			return R.drawable.back;
		}else if(filename.toLowerCase().endsWith("/")){
			return R.drawable.folder;
		}else if(ItemToPrint.TYPE_GDOCS == type){
			return R.drawable.drive;
		}else if(ItemToPrint.TYPE_WEBPAGE == type){
			return R.drawable.web;
		}else{
			return R.drawable.app_icon;
		}
	}


	/**
	 * A contentType that is a key of mimetypeToExtentionMap is enough on its own, whatever the
	 * name. A null type is never a key, so the name decides. A name ending in "/" counts as
	 * printable; otherwise the lowercased name is matched by suffix. For example, ("scan.JPG",
	 * null) is true, and ("notes.rtf", "text/plain") is true through the type.
	 */
	public static boolean isPrintable(String filename, String contentType){
		if(mimetypeToExtentionMap.containsKey(contentType)){
			return true;
		}

		if(filename == null){
			return false;
		}
		
		if(filename.endsWith("/")){
			return true;
		}
		

		String extension = filename.toLowerCase();

		if(extension.endsWith("jpg")){
			return true;
		}else if(extension.toLowerCase().endsWith("jpeg")){
			return true;
		}else if(extension.toLowerCase().endsWith("pdf")){
			return true;
		}else if(extension.toLowerCase().endsWith("png")){
			return true;
		}else if(extension.toLowerCase().endsWith("txt")){
			return true;
		}else if(extension.toLowerCase().endsWith("docx")){
			return true;
		}
		else if(extension.toLowerCase().endsWith("doc")){
			return true;
		}else if(extension.toLowerCase().endsWith("ods")){
			return true;
		}else if(extension.toLowerCase().endsWith("xls")){
			return true;
		}else if(extension.toLowerCase().endsWith("xlsx")){
			return true;
		}else if(extension.toLowerCase().endsWith("ppt")){
			return true;
		}else if(extension.toLowerCase().endsWith("java")){
			return true;
		}else if(extension.toLowerCase().endsWith("html")){
			return true;		
		}else if(extension.toLowerCase().endsWith("htm")){
			return true;		
		}else if(extension.toLowerCase().endsWith("odp")){
			return true;
		}else if(extension.toLowerCase().endsWith("odt")){
			return true;
		}
		else{
			return false;
		}
	}


	/**
	 * A "file" item defers to getIconByFilename with TYPE_GDOCS, so a known extension gets its own
	 * icon and anything else falls to the drive icon. Any type not listed gets the app icon.
	 */
	public static int getIconByDocumentType(GdocsItem doc){
		if("document".equals(doc.getType())){
			return R.drawable.doc;
		}else if("drawing".equals(doc.getType())){
			return R.drawable.jpg;
		}else if("pdf".equals(doc.getType())){
			return R.drawable.pdf;
		}else if("presentation".equals(doc.getType())){
			return R.drawable.ppt;
		}else if("spreadsheet".equals(doc.getType())){
			return R.drawable.xls;
		}else if("spreadsheet".equals(doc.getType())){
			return R.drawable.xls;
		}else if("folder".equals(doc.getType())){
			return R.drawable.folder;
		}else if("file".equals(doc.getType())){
			return getIconByFilename(doc.getTitle(), ItemToPrint.TYPE_GDOCS);
		}else{
			return R.drawable.app_icon;
		}

	}

	//SMS related Utils

	public static String saveSMSMessagesToSdCard(LinkedList<SMSMessage> messages, String tmpDirPath){
		// Writes to whatever directory the caller passes, in the HTML form of saveSMSThreadAsHtml,
		// and returns its path.
		return saveSMSThreadAsHtml(messages, tmpDirPath);
	}

	public static String getSmsThreadAsString(LinkedList<SMSMessage> messages, String comparator){
		// Only messages whose isPrintable is true are included. Each block is the address @
		// yyyy-MM-dd HH:mm, a newline, the body and a dashed separator. Timestamps are epoch
		// milliseconds shown in the default time zone. An empty list gives an empty string.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		StringBuffer thread = new StringBuffer();
		for(SMSMessage sms : messages){
			if(sms.isPrintable()){
				thread.append(sms.getAddress() + " @ ");
				thread.append(formatter.format(new Date(sms.getTimestamp())));
				thread.append("\n");
				thread.append(sms.getBody() + "\n");
				thread.append("----------------\n");
			}
		}	
		return thread.toString();	
	}

	public static String saveSMSThreadAsHtml(LinkedList<SMSMessage> messages, String dirPath){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		// The name has minute resolution, so two saves in the same minute target the same file,
		// and the second overwrites the first.
		File textFile = new File(dirPath + "/sms_" + Utilities.getStringFormatedDate(new Date(System.currentTimeMillis())) + ".html");
		FileWriter file = null;
		BufferedWriter writer = null;

		try {
			file = new  FileWriter(textFile);
			writer = new BufferedWriter(file);
			// Same stylesheet header as getSMSThreadAsHtml; change both together to keep printed
			// and previewed threads alike.
			String header = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><head><style>.char{border-top: 1px solid #aaaaaa; font-weight: bold; background-color: #e0e0e5; margin-bottom: 4px; padding: 5px;}.whole_page {font-family: arial,sans-serif; font-size: 80%;}.data {vertical-align: top; font-size: 80%;}.last_data {vertical-align: top; padding-bottom: 6px; font-size: 80%;}.data_header {vertical-align: top; text-align: right; color: #a5a5a5; padding-right: 8px; font-size: 80%; white-space: nowrap;}.name {border-top: 1px solid #aaaaaa; font-weight: bold; background-color: #e0e0e0; margin-bottom: 4px; padding: 2px;width: 100%}.extra_name {padding-left: 2px;}.last_extra_name {padding-left: 2px; margin-bottom: 6px;}</style></head><body><div class=whole_page>  ";
			writer.write(header);
			for(SMSMessage sms : messages){
				if(sms.isPrintable()){
					writer.write("<table cellpadding=0>");
					writer.write("<div class=name>" + sms.getAddress() + " @ " + formatter.format(new Date(sms.getTimestamp())) +"</div>");				
					writer.write("<tr><td class=data>" + sms.getBody() +"</td></tr>");				
					writer.write("</table>");
				}
			}
			writer.write("</div></body></html>");
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// Closing the BufferedWriter also closes the FileWriter it wraps. The path is returned
			// even when the write failed, since the IOException is only printed.
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}

		return textFile.getPath();
	}


	/**
	 * Unlike saveSMSThreadAsHtml, this includes every message without checking isPrintable and
	 * returns the markup rather than writing a file.
	 */
	public static String getSMSThreadAsHtml(ThreadSMSConversation threadSMSConversation){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		StringBuilder htmlPage = new StringBuilder();
		String header = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><head><style>.char{border-top: 1px solid #aaaaaa; font-weight: bold; background-color: #e0e0e5; margin-bottom: 4px; padding: 5px;}.whole_page {font-family: arial,sans-serif; font-size: 80%;}.data {vertical-align: top; font-size: 80%;}.last_data {vertical-align: top; padding-bottom: 6px; font-size: 80%;}.data_header {vertical-align: top; text-align: right; color: #a5a5a5; padding-right: 8px; font-size: 80%; white-space: nowrap;}.name {border-top: 1px solid #aaaaaa; font-weight: bold; background-color: #e0e0e0; margin-bottom: 4px; padding: 2px;width: 100%}.extra_name {padding-left: 2px;}.last_extra_name {padding-left: 2px; margin-bottom: 6px;}</style></head><body><div class=whole_page>";
		htmlPage.append(header);

		for(SMSMessage sms : threadSMSConversation.getThreadSMSlist()){
			htmlPage.append("<table cellpadding=0>");
			htmlPage.append("<div class=name>" + sms.getAddress() + " @ " + formatter.format(new Date(sms.getTimestamp())) +"</div>");				
			htmlPage.append("<tr><td class=data>" + sms.getBody() +"</td></tr>");				
			htmlPage.append("</table>");
		}

		htmlPage.append("</div></body></html>");
		return htmlPage.toString();
	}

	//Date and time utils

	public static String getStringDate(){
		// Minute resolution, with hyphens and an underscore instead of colons, so the result fits
		// in file names. If formatting throws, the raw current milliseconds are used instead.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
		Date date = null;
		String ret = null;
		try{
			date = new Date(System.currentTimeMillis());
			ret = formatter.format(date);	
		}catch(Exception e){
			ret = "" + System.currentTimeMillis();
		}
		return ret;
	}

	public static String getStringFormatedDate(Date date){
		// A null date makes format throw NullPointerException, which the catch turns into the
		// current milliseconds as text.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
		String ret = null;
		try{
			ret = formatter.format(date);	
		}catch(Exception e){
			ret = "" + System.currentTimeMillis();
		}
		return ret;
	}

	public static String getStringFormatedSmallDate(Date date){
		// The initial pattern is always replaced before use. Date.getDay returns the day of the
		// week, 0 for Sunday, so the time-only HH:mm form is chosen whenever date falls on the
		// same weekday as now; otherwise only yyyy-MM-dd is shown.
		SimpleDateFormat formatter = new SimpleDateFormat("HH-mm yyyy-MM-dd", Locale.US);
		String ret = null;
		try{
			if(date.getDay() == new Date(System.currentTimeMillis()).getDay()){
				formatter = new SimpleDateFormat("HH:mm", Locale.US);
			}else{
				formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			}
			ret = formatter.format(date);	
		}catch(Exception e){
			ret = "" + System.currentTimeMillis();
		}
		return ret;
	}	

	public static String saveStringToFile(String filename, String text, String dirPath){
		// Defaults the extension to html, so "note" is written as note.html in dirPath.
		return saveStringToFile(filename, "html", text, dirPath);
	}

	public static String saveStringToFile(String filename, String text, File dirPath){
		// Same as the String overload, using the directory's absolute path.
		return saveStringToFile(filename, "html", text, dirPath.getAbsolutePath());
	}

	public static String saveStringToFile(String filename, String extension, String text, String dirPath){
		// Every newline becomes <br> so text keeps its line breaks when rendered as HTML; the tags
		// are written even for a non-html extension. An existing file is overwritten, FileWriter
		// uses the platform charset, and an IOException while writing returns null.
		File textFile = new File(dirPath + "/" + filename + "." + extension);
		FileWriter file = null;
		BufferedWriter writer = null;

		try {
			file = new  FileWriter(textFile);
			writer = new BufferedWriter(file);
			writer.write(text.replaceAll("\n", "<br>"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		finally{
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		return textFile.getPath();
	}

	public static String readStringFromTextFile(String filePath){
		// A newline is appended after every line, including the last, so a file holding "a",
		// newline, "b" reads back with a trailing newline. A missing or unreadable file gives an
		// empty string, not null.
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {

			br = new BufferedReader(new FileReader( filePath ));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			return text.toString();
		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException e) {
			return "";
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					Log.i(TAG,"Error closing stream ", e);
				}
			}	

		}
	}
	
	// Log methods
	public static String getDeviceLog1() 
	{
		try {
			// logcat -d dumps the current buffer and exits, so the read loop ends. Only lines
			// containing "cloudprint:" are kept, each preceded by a newline. An IOException
			// starting the process gives "log unavailable".
			Process process = Runtime.getRuntime().exec("logcat -d cloudprint:D");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log=new StringBuilder();
			String line = "";
			while ((line = bufferedReader.readLine()) != null)
				if(line.contains("cloudprint:"))				
					log.append("\n" + line);
			return log.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}        	
		return "log unavailable";
	}
	
	/**
	 * Dumps logcat once into text. Lines from this app's tags are kept with their prefix removed.
	 * After the first such line, any line ending in Exception starts a capture of up to ten
	 * following lines, which is appended only when it mentions the app's package. IO errors are
	 * written into the returned text rather than thrown.
	 */
	public static String getDeviceLog()
	{
		BufferedReader bufferedReader = null;
		StringBuilder log=new StringBuilder();
		log.append("\n------------LOG FROM logcat\n");
		try {		
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "AndroidRuntime:E cloudprint:D" });
			bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));


			String line = "";
			// isCloudPrintMessage stays true once set, so every later exception line is examined,
			// not only one right after an app line.
			final String separator = System.getProperty("line.separator");
			boolean isCloudPrintMessage = false;
			while ((line = bufferedReader.readLine()) != null)
			{
				if(line.contains("cloudprint:")){
					isCloudPrintMessage = true;
					if(line != null){
						// The greedy pattern removes everything up to the last "/cloudprint:", so
						// "D/cloudprint:Utilities( 12): msg" becomes "Utilities( 12): msg".
						line = line.replaceAll(".*/cloudprint:","");						
					}
					log.append(line);
					log.append(separator);
					
				}else if(line.matches(".*Exception") && isCloudPrintMessage){
					// matches needs the whole line to end in "Exception", so "E/AndroidRuntime(
					// 9): java.lang.NullPointerException" qualifies but a line with a message
					// after the class name does not.
					log.append("EXCEPTION:" + line);
					log.append(separator);
					StringBuilder exception = new StringBuilder();
					// collect at most 10 lines of the stack trace
					String stack;
					int i = 0;
					// At most ten stack lines are buffered; the buffer is appended only when its
					// text passes the package check below.
					while((stack = bufferedReader.readLine()) != null && i < 10){
						i++;
						exception.append("EXCEPTION:" + stack);
						exception.append(separator);					
					}
					//only collect exceptions comming from cloudprint
					if(exception.toString().contains("com.veltevex")){		
						log.append(exception.toString());
					}					
				}
			}
		} catch (IOException e) {
			log.append(" IO error on creating the log:" + getStrackTraceFromException(e));
		}finally{
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
					log.append("closing reader: " + getStrackTraceFromException(e));
				}        	  
			}
		}  
		return log.toString();
	}

	/**
	 * Renders the full stack trace, causes included, into a string; null gives "no ext".
	 */
	public static String getStrackTraceFromException(Throwable e){
		if(e == null){
			return "no ext";
		}
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		return writer.toString();
	}

	/**
	 * Overload resolution picks this one for Exception arguments as the more specific type; its
	 * output matches the Throwable version.
	 */
	public static String getStrackTraceFromException(Exception e){
		if(e == null){
			return "no ext";
		}
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		return writer.toString();
	}
	
	public static void deleteCachedFiles(Context ctx){
    	try{
    		Log.i(TAG, "Cleaning cache on getCacheDir folder");
    		// Only direct children are visited, and File.delete does not remove a non-empty
    		// directory. The filter tests the whole path text, so a file named catalogs.pdf is
    		// also kept, because "catalogs" contains "logs".
    		File[] cachedFiles = ctx.getCacheDir().listFiles();
			for(File file : cachedFiles){    				
				try{
					if(file.getPath() != null && !file.getPath().contains("logs") && !file.getPath().contains("printjobs")){
						file.delete();
						Log.i(TAG, "deleted successfully " + file.getPath());
					}else{
						Log.i(TAG, "Not deleting " + file.getPath());
					}
				}catch(Exception e){
					Log.i(TAG, "error deleting " + file.getPath());
				}    					    				
			}   
			Log.i(TAG, "Cleaning cache on getExternalFilesDir folder");
			// getExternalFilesDir returns null when external storage is unavailable. The
			// NullPointerException that follows is caught by the outer handler, which logs and
			// returns.
			File[] filesToDelete = ctx.getExternalFilesDir(null).listFiles();
			for(File file : filesToDelete){    				
				try{
					if(file.getPath() != null && !file.getPath().contains("logs") && !file.getPath().contains("printjobs")){
						file.delete();
						Log.i(TAG, "deleted successfully " + file.getPath());
					}else{
						Log.i(TAG, "Not deleting " + file.getPath());
					}
				}catch(Exception e){
					Log.i(TAG, "error deleting " + file);
				}    					    				
			}				   
		}catch(Exception e){
			Log.e(Utilities.class.getName(), " Error deleting files");
		}
    }	
	
	public static ArrayList<SharedItem> pullLinks(String text, String http){
		ArrayList<SharedItem> ret = new ArrayList<SharedItem>();
        if(text == null && http == null){
        	return ret;
	    }
	           
        String textToAnalyze = text != null ? text + "\n" + http : http;
		String regex = "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(textToAnalyze);
		while(m.find()) {
			String urlStr = m.group();
			if (urlStr.startsWith("(") && urlStr.endsWith(")"))
			{
				urlStr = urlStr.substring(1, urlStr.length() - 1);
			}
			SharedItem it = new SharedItem();
			it.setFullText(urlStr);
			it.setName(text);
			// Link labels are cut to 50 characters, dots included, by getMaxString; the full URL
			// stays in fullText.
			it.setTextrepresentation(Utilities.getMaxString(urlStr, 50));
			it.setType(1);
			ret.add(it);
		}
	    	
		SharedItem it = new SharedItem();
		it.setFullText(textToAnalyze);
		it.setName("text");			
		for(SharedItem link: ret){
			textToAnalyze = textToAnalyze.replace(link.getFullText(), "");
		}			
	   	
		ArrayList<SharedItem> orderedItems = new ArrayList<SharedItem>();		
		// Every found URL is removed from the combined text. The rest becomes a text item only
		// when it is longer than 20 characters or when no link was found, so text without URLs
		// always yields one item.
		if(textToAnalyze != null && (textToAnalyze.length() > 20 || ret.size() == 0)){
			it.setTextrepresentation(Utilities.getMaxString(textToAnalyze, 100));
			it.setType(0);
			orderedItems.add(it);		 
		}
		orderedItems.addAll(ret);	
		return orderedItems;
	}
	
	
	public static boolean checkEmail(String email) {
  	   Log.i(TAG,"Validating:" + email);
  	   Pattern p = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
  	   Matcher m = p.matcher(email);
  	   return m.matches();
     }	
	
	//Preferred printers
	
	public static String getSelectedOptionByProperty(String capabilities, String propertyName){
		// Expects {"capabilities":[{"name":..,"options":[{"name":..}]}]} and returns the name of
		// the first option of the capability whose name equals propertyName; that first option is
		// treated as the selected one. Null capabilities, no match, empty options or malformed
		// JSON all give null.
		Log.i(TAG, "----getSelectedOptionByProperty json:" + capabilities);
		try {
			JSONObject result = new JSONObject();
			if (capabilities != null) {

				JSONObject json = new JSONObject(capabilities);
				JSONArray jcaps = json.getJSONArray("capabilities");
				for (int i = 0; i < jcaps.length(); i++) {
					JSONObject jcap = jcaps.getJSONObject(i);
					String name = jcap.getString("name");
					if(propertyName.equals(name)){
						JSONArray optionArray = jcap.getJSONArray("options");
						JSONObject selectedOption = optionArray.getJSONObject(0);
						return selectedOption.getString("name");
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	public static String getSelectedNumberOfCopies(String capabilities, String propertyName){
		// Returns the "value" text of the capability named propertyName. A missing entry, null
		// capabilities or any parsing error gives "1", so callers always get a usable copy count
		// string.
		Log.i(TAG, "----getSelectedNumberOfCopies json:" + capabilities);
		try {
			JSONObject result = new JSONObject();
			if (capabilities != null) {

				JSONObject json = new JSONObject(capabilities);
				JSONArray jcaps = json.getJSONArray("capabilities");
				for (int i = 0; i < jcaps.length(); i++) {
					JSONObject jcap = jcaps.getJSONObject(i);
					String name = jcap.getString("name");
					if(propertyName.equals(name)){
						return jcap.getString("value");
					}
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "----getSelectedNumberOfCopies error:" + e);
			return "1";
		}
		return "1";
	}

	public static String getGmailPrintObject(long threadId, String attachmentId){		
		// Produces {"thid":"<id>"} with the thread id as a string, adding "attid" only when an
		// attachment id is given. A JSONException here is only printed and the partial object is
		// still returned.
		JSONObject json = new JSONObject();
		try {
			json.put("thid",""+ threadId);
			if(attachmentId != null){
				json.put("attid",attachmentId);				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	public static String getStringFromGmailMessage(GmailMessage message){		
		// Three parts: the sender name from extractSenderName, the sent date in the
		// yyyy-MM-dd_HH-mm file-style format, then a blank line and the body.
		StringBuilder sb = new StringBuilder();
		String name = extractSenderName(message.getEmailFrom());
		sb.append(name);
		sb.append("\n");
		sb.append(getStringFormatedDate(message.getSentDate()));
	    sb.append("\n\n");
		sb.append(message.getBody());		
		return sb.toString();
	}
	
	/**
	 * Prefers the first double-quoted text, then the first text in angle brackets, else the input
	 * unchanged. "\"Sales Team\" <box>" gives Sales Team, "Desk <box>" gives box, and a bare
	 * address comes back as is. When a pattern has no match, m.group throws IllegalStateException,
	 * which is swallowed so that part stays empty. A null input is returned as null.
	 */
	public static String extractSenderName(String emailFrom){
		String name1 = "";
		String name2 = "";
			
		try{
			Pattern p = Pattern.compile("\"(.+?)\"");
		    Matcher m = p.matcher(emailFrom);
		    m.find();
		    name1 = m.group(1);		    
		}catch(Exception e){
			
		}
		
		try{
			Pattern p = Pattern.compile("<(.+?)>");
		    Matcher m = p.matcher(emailFrom);
		    m.find();
		    name2 = m.group(1);		    
		}catch(Exception e){
			
		}
		
		if(name1.length() > 0){
			return name1;
		}else if(name2.length() > 0){
			return name2;
		}
		return emailFrom;
	}
	
	
	public static String getFormatedFileSize(int fileSize){
		// Whole-number division runs before formatting, so decimals are always .00. 1024 gives
		// "1024 b", 1536 gives 1536/1024 = 1, "1.00 Kb", 1,024,000 gives "1,000.00 Kb" and
		// 2,048,000 gives "2.00 Mb". The group and decimal separators follow the default locale.
		DecimalFormat format = new DecimalFormat("#,###,###,##0.00");
		try{
    		if(fileSize< 1025){
    			return fileSize + " b";
    		}else if(fileSize < 1025000){
    			return format.format(fileSize/1024)  + " Kb";
    		}else{
    			return format.format(fileSize/1024000) + " Mb";
    		}
    	}catch(Exception e){
    		return "empty";
    	}
	}
	
	public static Account getGoogleAccountByName(Context ctx, String name){
		// Returns the first account of type com.google whose name equals name exactly; a null name
		// or no match gives null.
		Account retAccount = null;
		if(name == null){
			return null;
		}
		
		AccountManager manager = AccountManager.get(ctx);
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts) {					
			if(account.type.equals("com.google")){
				if(name.equals(account.name)){
					retAccount = account;
					break;
				}
			}
		}
		return retAccount;
	}
	
	public static String getCustomTimeParameters(int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay){
		// Months are zero-based under Calendar.MONTH, so fromMonth 0 is January. Fields not set,
		// such as the time of day, come from now, and the default lenient calendar rolls overflow
		// forward: day 31 of month 1 lands in March. The result is
		// prsd=start&pred=end&dates=start%2Fend&mode=WEEK, with %2F the encoded slash.
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		cal.set(Calendar.YEAR, fromYear);
		cal.set(Calendar.MONTH, fromMonth);
		cal.set(Calendar.DAY_OF_MONTH, fromDay);		
		Date dateNow = cal.getTime();
		String startInit = formatter.format(dateNow); 
		
		cal.set(Calendar.YEAR, toYear);
		cal.set(Calendar.MONTH, toMonth);
		cal.set(Calendar.DAY_OF_MONTH, toDay);
		dateNow = cal.getTime();
		String endFinal = formatter.format(dateNow); 
			
		StringBuilder ret = new StringBuilder();
		StringBuilder startSb = new StringBuilder();
		startSb.append("prsd=");
		startSb.append(startInit);
		
		StringBuilder endSb = new StringBuilder();
		endSb.append("&pred=");
		endSb.append(endFinal);
		
		StringBuilder middleSb = new StringBuilder();		
		middleSb.append("&dates=");  
		middleSb.append(startInit);
		middleSb.append("%2F");
		middleSb.append(endFinal);
		middleSb.append("&mode=WEEK");
		
		ret.append(startSb);
		ret.append(endSb);
		ret.append(middleSb);
		
		return ret.toString();
	}
	
	public static String getTodayParameters(){
		// prsd is today and pred tomorrow. The dates range starts one day after the first day of
		// the week holding tomorrow, which is Monday where weeks start on Sunday, and runs seven
		// days, in AGENDA mode.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Date date  = new Date(System.currentTimeMillis());
		String startInit = formatter.format(date); 
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		date = cal.getTime();
		String endDate = formatter.format(date); 
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		cal.add(Calendar.DAY_OF_YEAR, 1);
		date = cal.getTime();
		String startWeek = formatter.format(date); 
		cal.add(Calendar.DAY_OF_YEAR, 7);
		date = cal.getTime();
		String endWeek = formatter.format(date); 
			
		StringBuilder ret = new StringBuilder();
		StringBuilder startSb = new StringBuilder();
		startSb.append("prsd=");
		startSb.append(startInit);
		
		StringBuilder endSb = new StringBuilder();
		endSb.append("&pred=");
		endSb.append(endDate);
		
		StringBuilder middleSb = new StringBuilder();		
		middleSb.append("&dates=");  
		middleSb.append(startWeek);
		middleSb.append("%2F");
		middleSb.append(endWeek);
		middleSb.append("&mode=AGENDA");
		
		ret.append(startSb);
		ret.append(endSb);
		ret.append(middleSb);
		
		return ret.toString();
	}
	
	public static String getThisWeekParameters(){
		// Runs from the first day of the current week to the same weekday seven days later, Sunday
		// to the next Sunday where weeks start on Sunday, in WEEK mode for both the prsd/pred pair
		// and dates.
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());			 
		Date date = cal.getTime();
		String startInit = formatter.format(date); 
		cal.add(Calendar.DATE, 7);
		date = cal.getTime();
		String startWeek = formatter.format(date); 
		StringBuilder ret = new StringBuilder();
		StringBuilder startSb = new StringBuilder();
		startSb.append("prsd=");
		startSb.append(startInit);
		
		StringBuilder endSb = new StringBuilder();
		endSb.append("&pred=");
		endSb.append(startWeek);
		
		StringBuilder lastSb = new StringBuilder();		
		lastSb.append("&dates=");  
		lastSb.append(startInit);
		lastSb.append("%2F");
		lastSb.append(startWeek);
		lastSb.append("&mode=WEEK");
		
		ret.append(startSb);
		ret.append(endSb);
		ret.append(lastSb);
		return ret.toString();
	}
	
	public static String getThisMonthParameters(){
		// Day 1 to getActualMaximum of the current month, so February gets 28 or 29 and April 30,
		// in MONTH mode.
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Date dateNow = new Date(System.currentTimeMillis());
		cal.setTime(dateNow);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		dateNow = cal.getTime();
		String firstDay = formatter.format(dateNow); 		
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));		
		dateNow = cal.getTime();
		String lastDay = formatter.format(dateNow);  
		StringBuilder ret = new StringBuilder();
		StringBuilder startSb = new StringBuilder();
		startSb.append("prsd=");
		startSb.append(firstDay);
		
		StringBuilder endSb = new StringBuilder();
		endSb.append("&pred=");
		endSb.append(lastDay);
		
		StringBuilder lastSb = new StringBuilder();		
		lastSb.append("&dates=");  
		lastSb.append(firstDay);
		lastSb.append("%2F");
		lastSb.append(lastDay);
		lastSb.append("&mode=MONTH");
		
		ret.append(startSb);
		ret.append(endSb);
		ret.append(lastSb);
		return ret.toString();
	 }
	
	 public static String getThisYearParameters(){
		 // The day is set to 1 before the month moves, so getActualMaximum for December is
		 // computed from a valid date and gives 31. The range runs from January 1 to December 31
		 // of the current year, in YEAR mode.
		 Calendar cal = new GregorianCalendar();
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		 Date dateNow = new Date(System.currentTimeMillis());
		 cal.setTime(dateNow);
		 cal.set(Calendar.MONTH, 0);
		 cal.set(Calendar.DAY_OF_MONTH, 1);
		 dateNow = cal.getTime();
		 String firstDay = formatter.format(dateNow); 	
		 cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
		 cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));		
		 dateNow = cal.getTime();
		 String lastDay = formatter.format(dateNow);  

		 StringBuilder sb = new StringBuilder();
		 StringBuilder startSb = new StringBuilder();
		 startSb.append("prsd=");
		 startSb.append(firstDay);

		 StringBuilder endSb = new StringBuilder();
		 endSb.append("&pred=");
		 endSb.append(lastDay);

		 StringBuilder lastSb = new StringBuilder();		
		 lastSb.append("&dates=");  
		 lastSb.append(firstDay);
		 lastSb.append("%2F");
		 lastSb.append(lastDay);
		 lastSb.append("&mode=YEAR");

		 sb.append(startSb);
		 sb.append(endSb);
		 sb.append(lastSb);
		 return sb.toString();
	 }	 
	
	 public static List<Printer> getOrderedPrinters(List<Printer> printersToOrder, boolean putDormantAtLast){
		 // First pass groups printers by proxy: for each printer in input order, all printers with
		 // the same proxy, null matching null, are appended, each id only once. For example,
		 // A(proxy X), B(Y), C(X) become A, C, B. The grouped list is then split into buckets, and
		 // the result is recent, other, chrome and dormant in that order, each keeping its grouped
		 // order.
		 List<Printer> unorderedList = new ArrayList<Printer>();
		 List<Printer> orderedList = new ArrayList<Printer>();		 

		 // Need to order the printers
		 Log.i(TAG, "Unordered printers  : " + printersToOrder.size());	
		 HashMap<String, String> added = new HashMap<String, String>();
		 for(Printer p : printersToOrder){
			 for(Printer child : printersToOrder){
				 if(child != null && (child.getProxy() == null ? p.getProxy() == null :
						 child.getProxy().equals(p.getProxy())) && 
						 !added.containsKey(child.getId())){
					 unorderedList.add(child);
					 added.put(child.getId(), child.getId());
				 }
			 } 	    		
		 }

		 ArrayList<Printer> recentList = new ArrayList<Printer>();
		 ArrayList<Printer> dormantList = new ArrayList<Printer>();
		 ArrayList<Printer> otherList = new ArrayList<Printer>();
		 ArrayList<Printer> chromeList = new ArrayList<Printer>();

		 for(Printer p : unorderedList){
			 // DORMANT is tested first, so a dormant printer that is also recent still goes to the
			 // end.
			 if("DORMANT".equals(p.getConnectionStatus())){
				 dormantList.add(p);
			 }else if(p.isRecent()){
				 recentList.add(p);
			 }else if("ANDROID_CHROME_SNAPSHOT".equals(p.getType())){
				 //Special aplications
				 chromeList.add(p);
			 }else{
				 otherList.add(p);
			 }
		 }

		 orderedList.addAll(unorderedList);

		 Log.i(TAG, "Ordered printers returned : " + orderedList.size());	
		 Log.i(TAG, "Ordered dormant printers returned : " + dormantList.size());	
		 ArrayList<Printer> otherPrinters = new ArrayList<Printer>();
		 otherPrinters.addAll(recentList);
		 otherPrinters.addAll(otherList);
		 otherPrinters.addAll(chromeList);
		 otherPrinters.addAll(dormantList);	 
		 return otherPrinters;
	 }
	 
	 public static List<Printer> getOrderedPrinterListByLastUsedDate(List<Printer> printersToOrder){
		 // Sorts the given list in place with the comparator's ordering and returns that same
		 // list. Collections.sort is stable, so ties keep their input order.
		 Collections.sort(printersToOrder,new PrinterLastDateComparator());	
		 return printersToOrder;
	 }
	 
	 /**
	  * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
	  * power-of-two inSampleSize so the longer side lands near 500. For 2000×1500, 500/2000 =
	  * 0.25, log base 0.5 gives 2, so the scale is 4 and the result 500×375. For 1200 px, the log
	  * is about 1.26, which rounds to 1, so the scale is 2 and the result 600. An unreadable or
	  * undecodable file gives null.
	  */
	 public static Bitmap decodeFile(File f){
        Bitmap b = null;
        final int IMAGE_MAX_SIZE = 500; //max image dimension

        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE /
                   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;        
            
            // Lets older platforms reclaim the pixel memory under pressure; newer Android versions
            // ignore this flag.
            o2.inPurgeable = true;
          
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        }
        return b;
    }

	public static String getCloudPrintHelpUrl(){
		// The default locale's language is cut to its first two letters; anything not ending up
		// exactly two letters long falls back to English help. Keep in step with
		// getLanguageString.
		Locale locale = null; 
		String language = null;
		try{
			locale = Locale.getDefault();
			language = locale.getLanguage();
			Log.i(TAG,"1language:" + language);
			if(language != null && language.length() > 1){
				language = language.substring(0,2);
			}
			Log.i(TAG,"2language:" + language);
		}catch(Exception e){
			
		}
		
		//fall back to English when the language is not a 2 letter code
		if(language == null || !(language.length()  == 2)){
			return "http://support.google.com/cloudprint/?hl=en";
		}else{
			return "http://support.google.com/cloudprint/?hl=" + language;
		}	
	}
	
	public static String getLanguageString(){
		// Same language trimming and English fallback as getCloudPrintHelpUrl, returning only the
		// code, for example "de".
		Locale locale = null; 
		String language = null;
		try{
			locale = Locale.getDefault();
			language = locale.getLanguage();
			Log.i(TAG,"1language:" + language);
			if(language != null && language.length() > 1){
				language = language.substring(0,2);
			}
			Log.i(TAG,"2language:" + language);
		}catch(Exception e){
			
		}
		
		//fall back to English when the language is not a 2 letter code
		if(language == null || !(language.length()  == 2) ){	
			return "en";
		}else{
			return language;
		}	
	}
	
	public static FileHandler getFileHandler(){
		try{	
			// Rotating java.util.logging handler: up to 5 files of 100 KB each, with %g replaced
			// by the generation 0 to 4, inside log_directory on external storage. If that
			// directory is missing or unwritable, FileHandler throws, and null is returned.
			String extpath = Environment.getExternalStorageDirectory() + "/log_directory"; 
			String LOG_FILE = extpath + "/logfile_base_name_%g.log"; // %g will be replace with integers

			int fileSize = 100 * 1024;            // Size of each log file 
			int filePerCount = 5;      		      // How many files to be generated

			// Open a file through which the logs will be saved
			FileHandler fh = new FileHandler(LOG_FILE, fileSize, filePerCount);  

			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);
			return fh;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static Uri getUriFromIntent(Intent intent){
		// The intent's data uri, as in view-style intents, takes precedence over EXTRA_STREAM, as
		// in send-style intents; null when neither is set.
		Uri uri = intent.getData();
		Uri uriStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);		
		Log.i(TAG, "Intent:" +intent);
		Log.i(TAG, "type:" +intent.getType());
		Log.i(TAG, "extras:" +intent.getExtras());
		
		if(uri != null){
			Log.i(TAG, "uridata:" + uri);
			Log.i(TAG, "authority:" + uri.getAuthority());
			Log.i(TAG, "path:" + uri.getPath());
			Log.i(TAG, "fragment:" + uri.getFragment());
			return uri;
		}else if(uriStream != null){
			Log.i(TAG, "uriStream:" + uriStream);
			Log.i(TAG, "authority:" + uriStream.getAuthority());
			Log.i(TAG, "path:" + uriStream.getPath());
			Log.i(TAG, "fragment:" + uriStream.getFragment());
			return uriStream;
		}
		return null;
	}
	
	public static boolean isConnectedToInternet(Context ctx){
		// Only mobile and Wi-Fi are checked, so other transports report false. CONNECTED describes
		// link state, not whether a server is reachable. Any exception, such as a missing service,
		// gives false.
		try{
			ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED){
				return true;
			}
			NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public static Intent getEmailIntent(Context ctx, String errorMessage, String header, boolean showLog){
		// Builds a plain-text ACTION_SEND intent to the support address. Its subject is header -
		// v.versionName (versionCode) - model (build type), and its body lists device, token
		// validity, printer and account diagnostics. A missing package entry leaves the version as
		// 0.0.0.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-feedback.example"});
		String version = "0.0.0";
		emailIntent.setType("text/plain");	
		PackageInfo pinfo;
		try {
			pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			version = pinfo.versionName + " (" + pinfo.versionCode + ")"; 
		} catch (PackageManager.NameNotFoundException e1) {			
			e1.printStackTrace();
		}
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, 
						header + " - v." + version +
						" - " + android.os.Build.MODEL + " (" + BuildProperties.getBuildType() + ")");
		StringBuilder sb = new StringBuilder();
		String printers = null;
		Printer currentPrinter = null;
		PrinterCacheManager manager = new PrinterCacheManager(ctx);
		try{
			printers = manager.getAllPrinters(null,false).size() + "";
			// A null CloudPrint.printerSelected throws here, and the catch then replaces even a
			// printer count already read with "error".
			currentPrinter = manager.getPrinterById(CloudPrint.printerSelected.getId());
		}catch(Exception e){
			printers = "error";
		}
		
		String preferedAccount = CurrentPreferencesUtils.getPreferedAccount(ctx);
		CredentialsDB db = CredentialsDB.getInstance(ctx);
		
		sb.append("\nManufacturer :" + android.os.Build.MANUFACTURER);  
		sb.append("\nModel :" + android.os.Build.MODEL);
		sb.append("\nAndroid : " + Utilities.getPhoneSoftwareVersionName());
		sb.append("\nApp version : " + version);
		sb.append("\ncloudprint : " + db.getAuthTokenValidityTime(AUTH_TOKEN_TYPE_CLOUD_PRINT));
		sb.append("\nCalendar : " + db.getAuthTokenValidityTime(AUTH_TOKEN_TYPE_GOOGLE_CALENDAR));
		sb.append("\nDocs : " + db.getAuthTokenValidityTime(AUTH_TOKEN_TYPE_DOCS));
		sb.append("\nSpread : " + db.getAuthTokenValidityTime(AUTH_TOKEN_TYPE_SPREADSHEETS));
		sb.append("\nNoads : " + CurrentPreferencesUtils.isPro(ctx,"noads"));
		sb.append("\nPlay services : " + 
				(ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx)));
		sb.append("\nPrinters : " + printers); 
		sb.append("\nPrinter :" + (CloudPrint.printerSelected != null?CloudPrint.printerSelected.getPrinterName():" no printer"));
		sb.append("\nProxy :" + (currentPrinter != null ?currentPrinter.getProxy():" no printer proxy"));
		sb.append("\nType :" + (currentPrinter != null ?currentPrinter.getType():" no printer type"));
		sb.append("\nChrome connector :" + (currentPrinter != null ?currentPrinter.hasTag("^connector"):" no tag"));
		sb.append("\nAccount :" + (preferedAccount!=null?preferedAccount:" no account"));
		sb.append("\nMessage : " + errorMessage);
		sb.append("\nbuildtype :" + BuildProperties.getBuildType());

		if(showLog){
			// The log file is attached as a file uri under EXTRA_STREAM only when showLog is set.
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Log.getLogFile(ctx)));
		}
		
		emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		
		return emailIntent;
	}
	
	/**
	 * Blocking GET. Statuses 400, 401, 402, 403, 404, 405 and 406 count as inaccessible; any other
	 * status, such as 200, 410 or 500, counts as accessible. Null URL, malformed URL, network
	 * errors and a response without a status line give false.
	 */
	public static boolean isWebPageAccessible(String url){
		if(url == null){
			return false;
		}
		try{
			Log.i(TAG,"Check if " + url + " exists");
			HttpClient httpclient = new DefaultHttpClient();
			// Prepare a request object
			HttpGet httpget = new HttpGet(url); 

			// Execute the request
			HttpResponse response;
			response = httpclient.execute(httpget);
			if(response != null && response.getStatusLine() != null){
				Log.i(TAG,"status Code: " + response.getStatusLine().getStatusCode());				
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_PAYMENT_REQUIRED ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_METHOD_NOT_ALLOWED ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_ACCEPTABLE 
				){
					return false;
				}else{
					return true;
				}
			}
		}catch(Exception e){
			Log.i(TAG, "Error checking webpage status:", e);
			return false;
		}
		return false;
	}
	
	/**
	 * Case-insensitive substring match on the name first and the description second. A null filter
	 * returns every printer, while an empty filter keeps each printer with a non-null name or
	 * description. The order follows HashMap key iteration, so it is neither sorted nor stable
	 * across calls.
	 */
	public static List<Printer> getFilteredPrinters(HashMap<String, Printer> printersToFilter, String filter) {
		
		HashMap<String, Printer> ret = new HashMap<String, Printer>();
		Log.i(TAG,"Printers to filter:" +  printersToFilter.size() + " filter:" + filter);
		Set<String> keys = printersToFilter.keySet();
		
		if(filter != null){
			String onLower = filter.toLowerCase();
			for(String key : keys){
				Printer p = printersToFilter.get(key);
				if(p != null){
					if(p.getPrinterName() != null && p.getPrinterName().toLowerCase().contains(onLower)){
						ret.put(key, p); 
					}else if(p.getDescription() != null && p.getDescription().toLowerCase().contains(onLower)){
						ret.put(key, p); 						
					}
				}
			}
			printersToFilter = ret;
		}
		
		Log.i(TAG,"Filtered printers:" + printersToFilter.size());
		List<Printer> list = new ArrayList<Printer>();
		for(String key : printersToFilter.keySet()){
			list.add(printersToFilter.get(key));
			Log.i(TAG,"Adding printer to filtered:" + printersToFilter.get(key).getPrinterName());
		}
		return list;
	}
	
	/**
	 * Statuses with no branch, including SUBMITTED and null, get the help icon. EXPIRED shows the
	 * stopped icon.
	 */
	public static int getPrintJobIcon(String status){
		if(PrintJob.DONE.equals(status)){
			return R.drawable.job_done;
		}else if(PrintJob.IN_PROGRESS.equals(status)){
			return R.drawable.job_inprogress;
		}else if(PrintJob.QUEUED.equals(status)){
			return R.drawable.job_queued;		
		}else if(PrintJob.ERROR.equals(status)){
			return R.drawable.job_error;
		}else if(PrintJob.EXPIRED.equals(status)){
			return R.drawable.job_stopped;		
		}else if(PrintJob.NO_JOBS.equals(status)){
			return R.drawable.job_minus;		
		}else{
			return R.drawable.action_help;
		}		
	}
	
	/**
	 * EXPIRED shares the error explanation, and any unknown or null status gets the done
	 * explanation.
	 */
	public static int getMessageResourceForJobStatus(String status){
		if(PrintJob.DONE.equals(status)){
			return R.string.explain_job_status_done;
		}else if(PrintJob.ERROR.equals(status)){
			return R.string.explain_job_status_error;
		}else if(PrintJob.EXPIRED.equals(status)){
			return R.string.explain_job_status_error;		
		}else if(PrintJob.QUEUED.equals(status)){
			return R.string.explain_job_status_queued;
		}else if(PrintJob.IN_PROGRESS.equals(status)){
			return R.string.explain_job_status_inprogress;		
		}else if(PrintJob.SUBMITTED.equals(status)){
			return R.string.explain_job_status_submitted;		
		}else{
			return R.string.explain_job_status_done;
		}
	}
	
	/**
	 * The type checks run before isLocal, so a local printer of type DRIVE or
	 * ANDROID_CHROME_SNAPSHOT still gets the type's icon.
	 */
	public static int getPrinterIcon(boolean isLocal, String type){
		if("ANDROID_CHROME_SNAPSHOT".equals(type)){
			return R.drawable.other_apps;
		}else if("DRIVE".equals(type)){
			return R.drawable.drive;
		}else if(isLocal){
			return R.drawable.ic_printer;
		}else{
			return R.drawable.shared_printer;
		}
	}
}
