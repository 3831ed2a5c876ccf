package com.veltevex.cloudprint.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.veltevex.cloudprint.R;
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class with information and methods to handle the app behavior
 * 
 */
public class Utils {
	/**
	 * getDeviceLog and getDeviceLog1 keep only log lines containing "cloudprint:". Tags whose
	 * lines should appear in the collected log need this prefix.
	 */
	public static final String TAG = "cloudprint:" + com.veltevex.cloudprint.utils.Utils.class.getSimpleName();

	public static final String FILE_NAME_FROM_APP = "filenamefromapp";
	public static final String FILE_FROM_APP = "filefromapp";

	public static final String DEBUG_INFO_ITEM_TO_PRINT = "filenameitemtoprint";
	public static final String DEBUG_INFO_METHOD_TO_PRINT = "filenamemethodtoprint";

	public static final String PRINT_TITLE_MESSAGE = "printtitlemessage";
	public static final String PRINT_DESCRIBE_MESSAGE = "printdescribemessage";

	public static final String DEBUG_STACKTRACE_INFO = "stacktrace";
	public static final String DEBUG_INFO_MESSAGE_AFTER_PRINT = "messageafterprint";
	public static final String DEBUG_INFO_CODE_AFTER_PRINT = "codeaftertoprint";

	public static final String ACTIVITY_FROM = "activityfrom";
	public static final String URL_FROM_APP = "urlfromapp";

	public static final String TEST_PAGE = "http://www.google.com/landing/cloudprint/testpage.pdf";
	public static final String TEST_PAGE_NAME = "Cloud Print test page";

	public static final String PRINTING_NAME = "printingname";
	public static final String PRINTING_PATH = "printingpath";
	public static final String PRINTING_STATUS = "printingstatus";

	public static final String PRINTING_ISURL = "printingisurl";
	public static final String PRINTING_ISFILE = "printingisfile";

	public static final String PRINTING_ISWEBPAGE = "printingiswebpage";

	public static final String LOG_APPINFO = "appinfo";

	public static final String INITIAL_CLIPBOARD_TEXT = "initialclipboardtext";

	public static final String PREFS_NAME = "simplecloudprint";

	public static final String GOTO = "goto";

	public static final String GOTOSTORE = "gotostore";

	public static final String GOTOSENDLOG = "gotolog";

	/**
	 * Randomness used mainly to name cached files
	 */
	private static final Random random = new Random();
	/**
	 * A set of chars to select the random chars
	 */
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuwxyz";
	private static final String RANDOM_CHARS_WITH_DIGITS = "abcdefghijklmnopqrstuwxyz1234567890";

	/**
	 * Method used to create automatically the Http transport used by all Google
	 * services
	 * 
	 * @return
	 */
	public static HttpTransport getTransport() {

		HttpTransport transport = null;
		// Apache http client up to FROYO, java.net transport on newer versions
		if (Build.VERSION.SDK_INT <= FROYO) {
			transport = new ApacheHttpTransport();
		} else {
			transport = new NetHttpTransport();
		}
		GoogleHeaders headers = new GoogleHeaders();
		// The service getters below cast defaultHeaders to GoogleHeaders, so it has to stay a
		// GoogleHeaders instance.
		transport.defaultHeaders = headers;

		return transport;
	}

	public static HttpTransport getCloudPrintTransport(Context context) {
		// Each call builds a new transport and reads the token stored for the given service key at
		// that moment.
		HttpTransport transport = getTransport();
		((GoogleHeaders) transport.defaultHeaders).setGoogleLogin(CurrentPreferencesUtils
				.getAuthTokenValue(context, "cloudprint"));

		return transport;
	}

	public static HttpTransport getGoogleDocsTransport(Context context) {
		HttpTransport transport = getTransport();
		((GoogleHeaders) transport.defaultHeaders).setGoogleLogin(CurrentPreferencesUtils
				.getAuthTokenValue(context, "writely"));

		return transport;
	}

	public static HttpTransport getSpreadsheetsTransport(Context context) {
		HttpTransport transport = getTransport();
		((GoogleHeaders) transport.defaultHeaders).setGoogleLogin(CurrentPreferencesUtils
				.getAuthTokenValue(context, "wise"));

		return transport;
	}

	public static HttpTransport getCalendarTransport(Context context) {
		HttpTransport transport = getTransport();
		((GoogleHeaders) transport.defaultHeaders).setGoogleLogin(CurrentPreferencesUtils
				.getAuthTokenValue(context, "cl"));

		return transport;
	}

	public static HttpTransport getPicasaTransport(Context context) {
		HttpTransport transport = getTransport();
		((GoogleHeaders) transport.defaultHeaders).setGoogleLogin(CurrentPreferencesUtils
				.getAuthTokenValue(context, "lh2"));

		return transport;
	}

	/**
	 * API level of Android 2.2 (Froyo)
	 */
	private final static int FROYO = 8;

	/**
	 * method to generate a random port number to set the server listening
	 * collection
	 * 
	 * @return
	 */
	public static int generatePort() {
		// nextInt(5001) gives 0 to 5000, so ports run from 5000 to 10000 inclusive. Because the
		// seed is the clock, two calls in the same millisecond return the same port.
		return new Random(System.currentTimeMillis()).nextInt(5001) + 5000;
	}

	/**
	 * Extract a String from a stream object (searches the entire stream before
	 * returning the full String - WATCHOUT with streams with no end)
	 * 
	 * @param is
	 * @return
	 */
	public static String getStreamAsString(InputStream is) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line breaks, and lines are joined without a separator, so "a\nb"
			// comes back as "ab". That suits single-line JSON but loses the structure of text. The
			// stream is not closed here, and null is returned on IOException.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				Log.i(TAG, line);
			}

			return sb.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the mimetype based on the file name, by the file extension. If none
	 * extension is found, then the "doc" extension is used by default
	 * 
	 * @param file
	 * @return
	 */
	public static String getMimeTypeFromFile(String file) {
		Log.i(TAG, "File:" + file);
		String ext = getExtentionFromName(file);
		Log.i(TAG, "Extension:" + ext);
		HashMap<String, String> mimetypeMap = new HashMap<String, String>();
		// The "doc" fallback applies only to an empty or blank extension, such as the one from
		// "file.". A name with no dot is looked up whole and usually yields null, as does any
		// extension not listed below.
		if (ext == null || ext.trim().length() == 0) {
			ext = "doc";
		}
		Log.i(TAG, "Extension:" + ext);
		mimetypeMap.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
		mimetypeMap.put("xls", "application/vnd.ms-excel");
		mimetypeMap.put("odp", "application/vnd.oasis.opendocument.presentation");
		mimetypeMap.put("xps", "application/vnd.ms-xpsdocument");
		mimetypeMap.put("png", "image/png");
		mimetypeMap.put("doc", "application/msword");
		mimetypeMap.put("pdf", "application/pdf");
		mimetypeMap.put("pot", "application/vnd.ms-powerpoint");
		mimetypeMap.put("pps", "application/vnd.ms-powerpoint");
		mimetypeMap.put("ppt", "application/vnd.ms-powerpoint");
		mimetypeMap.put("bmp", "image/bmp");
		mimetypeMap.put("gif", "image/gif");
		mimetypeMap.put("jpeg", "image/jpeg");
		mimetypeMap.put("jpg", "image/jpeg");
		mimetypeMap.put("css", "text/css");
		mimetypeMap.put("htm", "text/html");
		mimetypeMap.put("html", "text/html");
		mimetypeMap.put("stm", "text/html");
		mimetypeMap.put("txt", "text/plain");

		mimetypeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		mimetypeMap.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
		mimetypeMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		mimetypeMap.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		mimetypeMap.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
		mimetypeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		mimetypeMap.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");

		// Lookup is case-insensitive, so "PHOTO.JPG" gives image/jpeg.
		return mimetypeMap.get(ext.toLowerCase());
	}

	/**
	 * Gets the file extension for the given mimetype. If the mimetype is not
	 * known, then return "pdf" by default
	 * 
	 * @param mimeType
	 * @return
	 */
	public static String getExtentionFromMimeType(String mimeType) {
		Log.i(TAG, "mimeType:" + mimeType);
		HashMap<String, String> mimetypeMap = new HashMap<String, String>();

		mimetypeMap.put("application/vnd.oasis.opendocument.spreadsheet", "ods");
		mimetypeMap.put("application/vnd.ms-excel", "xls");
		mimetypeMap.put("application/vnd.oasis.opendocument.presentation", "odp");
		mimetypeMap.put("application/vnd.ms-xpsdocument", "xps");
		mimetypeMap.put("application/msword", "doc");
		mimetypeMap.put("application/pdf", "pdf");
		// For repeated keys the last put wins. vnd.ms-powerpoint maps to "ppt", image/jpeg to
		// "jpg" and text/html to "stm", so reordering these lines changes the result.
		mimetypeMap.put("application/vnd.ms-powerpoint", "pot");
		mimetypeMap.put("application/vnd.ms-powerpoint", "pps");
		mimetypeMap.put("application/vnd.ms-powerpoint", "ppt");
		mimetypeMap.put("image/png", "png");
		mimetypeMap.put("image/bmp", "bmp");
		mimetypeMap.put("image/gif", "gif");
		mimetypeMap.put("image/jpeg", "jpeg");
		mimetypeMap.put("image/jpeg", "jpg");
		mimetypeMap.put("text/css", "css");
		mimetypeMap.put("text/html", "htm");
		mimetypeMap.put("text/html", "html");
		mimetypeMap.put("text/html", "stm");
		mimetypeMap.put("text/plain", "txt");

		mimetypeMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		mimetypeMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx");
		mimetypeMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
		mimetypeMap.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx");
		mimetypeMap.put("application/vnd.openxmlformats-officedocument.presentationml.template", "potx");
		mimetypeMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		mimetypeMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx");

		// Unknown types fall back to "pdf". A null mimeType throws NullPointerException.
		return mimetypeMap.containsKey(mimeType.toLowerCase()) ? mimetypeMap.get(mimeType.toLowerCase()) : "pdf";
	}

	/**
	 * getExternalIpAddress:This method makes a request to the ip address
	 * service to obtain the IP adress and returns it
	 */
	public static HashMap<String, String> getExternalIpAddress() {
		long time = System.currentTimeMillis();
		Log.i(TAG, "--------------------------------------------------getExternalIpAddress");
		final HttpClient client = new DefaultHttpClient();
		final HttpGet get = new HttpGet("http://ip-lookup.example/ipaddress");
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				String returnstr = Utils.getStreamAsString(response.getEntity().getContent());
				// The body must be a JSON object with ipaddress, debug and pub. A missing key
				// throws JSONException and the method returns null, as it also does for any status
				// other than 200.
				JSONObject json = new JSONObject(returnstr);
				String ip = json.getString("ipaddress");
				String debug = json.getString("debug");
				boolean pub = json.getBoolean("pub");

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ip", ip);
				map.put("debug", debug);
				// All map values are strings, and pub is "true" or "false".
				map.put("pub", "" + pub);

				Log.i(TAG, "ip:" + ip);
				Log.i(TAG, "pub:" + pub);
				Log.i(TAG, "time to request ip:" + (System.currentTimeMillis() - time));
				return map;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the src file to the dst file
	 * 
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public static void copy(File src, File dst) throws IOException {
		// An existing dst is overwritten from the start.
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * creates a temp file with the cl prefix to ensure it is deleted when we
	 * cancel a print or change settings.
	 * 
	 * @param src
	 * @return
	 * @throws IOException
	 */
	public static File createTempFile(File src) throws IOException {
		// The name is "cl", then 20 random chars, then the source extension, so "photo.jpg" gives
		// cl, 20 chars and ".jpg". mkdirs returns false when the folder already exists, and that
		// case needs no handling.
		String filename = "cl" + Utils.generateRandomString();
		File filetoprint = new File(Environment.getExternalStorageDirectory() + "/cloudprint/");
		filetoprint.mkdirs();
		File filetoprint1 = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + filename + "."
				+ getExtentionFromName(src.getName()));
		Utils.copy(src, filetoprint1);
		return filetoprint1;
	}

	/**
	 * Copies the file to the cloudprint/ folder in the SDCard
	 * 
	 * @param src
	 * @return
	 * @throws IOException
	 */
	public static String saveToCloudprintFolderFromStream(File src) throws IOException {

		File dst = new File(Environment.getExternalStorageDirectory() + "/cloudprint/");
		String filename = "cl" + Utils.generateRandomString();
		dst.mkdirs();
		File dst1 = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + filename + "."
				+ getExtentionFromName(src.getName()));
		Utils.copy(src, dst1);

		return dst1.getPath();
	}

	/**
	 * Saves the stream to the cloudprint/ folder in the SDCard
	 * 
	 * @param in
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static String saveToCloudprintFolderFromStream(InputStream in, String name) throws IOException {
		File dst = new File(Environment.getExternalStorageDirectory() + "/cloudprint/");
		String filename = "cl" + Utils.generateRandomString();
		dst.mkdirs();

		File dst1 = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + filename + "."
				+ getExtentionFromName(name));
		OutputStream out = new FileOutputStream(dst1);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		// The caller's stream is closed here once the copy completes.
		in.close();
		out.close();

		return dst1.getPath();
	}

	/**
	 * Get the extension.
	 * 
	 * 
	 * @param fileName the file name of the desired file
	 * @return a string with the file extension
	 */
	public static String getExtentionFromName(String fileName) {
		// Without a dot, lastIndexOf gives -1 and the whole name is returned. "report" gives
		// "report", "a.tar.gz" gives "gz" and "file." gives "". A null name throws.
		int mid = fileName.lastIndexOf(".");
		return fileName.substring(mid + 1, fileName.length());
	}

	/**
	 * Gets the file name from the url
	 * 
	 * @param url
	 * @return
	 */
	public static String getNameFromUrl(String url) {
		if (url != null && url.contains(".") && url.contains("/")) {
			return url.substring(url.lastIndexOf("/") + 1, url.length());
		}
		return "file_" + Utils.getStringDate() + ".pdf";
	}

	/**
	 * returns the file name without the extension
	 * 
	 * @param fileName the file name of the desired file
	 * @return a string with the file name without the extension
	 */
	public static String getNameFromFileName(String fileName) {
		// The name must contain a dot. Otherwise mid is -1 and substring throws
		// StringIndexOutOfBoundsException.
		int mid = fileName.lastIndexOf(".");
		return fileName.substring(0, mid);
	}

	/**
	 * builds a random file name keeping the extension of the given file name
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getKeyBasedFileName(String fileName) {
		// Only the extension of the given name survives, so "notes.txt" becomes 20 random chars
		// followed by ".txt".
		return generateRandomString() + "." + Utils.getExtentionFromName(fileName);
	}

	/**
	 * Generates a random string (20 chars) to be used to name the temporary
	 * usage files
	 * 
	 * @return
	 */
	public static String generateRandomString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			buffer.append(RANDOM_CHARS_WITH_DIGITS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return buffer.toString();
	}

	/**
	 * Gets a random string with limited size
	 * 
	 * @param size
	 * @return
	 */
	public static String generateRandomString(int size) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < size; i++) {
			buffer.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return buffer.toString();
	}

	/**
	 * Shortens the name to the given size, ending it with "..." when it is
	 * longer
	 * 
	 * @param name
	 * @param size
	 * @return
	 */
	public static String getMaxString(String name, int size) {
		// The result is exactly size chars long: a 60-char name with size 50 gives 47 chars plus
		// "...". When name is longer, size must be at least 3 or substring throws. Null and short
		// names come back unchanged.
		if (name != null && name.length() > size) {
			return name.substring(0, size - 3) + "...";
		}
		return name;
	}

	/**
	 * clears the url and returns a formated version. ie: gets the link from a
	 * string that starts with "ud30 h:about:blank http://www.example.com"
	 */
	public static String getLink(String str) {
		/** remove junk from uris and shortens to first occurence of " " **/
		if (str.contains("http")) {
			// lastIndexOf keeps only the last link when several appear, and the cut at the first
			// space then drops any trailing text. A string without "http" is only cut at its first
			// space. A null string throws.
			str = str.substring(str.lastIndexOf("http"), str.length());
		}
		if (str.contains(" ")) {
			str = str.substring(0, str.indexOf(" "));
		}
		return str;
	}

	/**
	 * Bubble sort algorithm to order the print jobs from the newest to the
	 * older
	 * 
	 * @param jobs
	 * @return
	 */
	public static ArrayList<PrintJob> getOrderedPrintJobs(ArrayList<PrintJob> jobs) {
		// The given list is sorted in place, newest update time first, and the same list is
		// returned. Swaps happen only on a strict less-than, so jobs with equal times keep their
		// relative order. There are n passes over n-1 pairs, so the cost is quadratic; empty and
		// single-element lists are returned as they are.
		PrintJob tempjob = null;
		for (int j = 0; j < jobs.size(); j++) {
			for (int i = 0; i < jobs.size() - 1; i++) {
				if (jobs.get(i).getUpdateTime() < jobs.get(i + 1).getUpdateTime()) {
					tempjob = jobs.get(i);
					jobs.set(i, jobs.get(i + 1));
					jobs.set(i + 1, tempjob);
				}
			}
		}
		return jobs;
	}

	/**
	 * returns the name for the building release of android on the phone
	 * 
	 * @return
	 */
	public static String getPhoneSoftwareVersionName() {
		String versionName = "";
		switch (android.os.Build.VERSION.SDK_INT) {
		// 10000 is the level reported by an in-development platform build.
		case android.os.Build.VERSION_CODES.CUR_DEVELOPMENT:
			versionName = "Current dev";
			break;
		case android.os.Build.VERSION_CODES.BASE:
			versionName = "Base ";
			break;
		case android.os.Build.VERSION_CODES.BASE_1_1:
			versionName = "Base 1.1";
			break;
		case android.os.Build.VERSION_CODES.CUPCAKE:
			versionName = "Cupcake 1.5";
			break;
		case android.os.Build.VERSION_CODES.DONUT:
			versionName = "Donut 1.6";
			break;
		case android.os.Build.VERSION_CODES.ECLAIR:
			versionName = "Eclair 2.0";
			break;
		case android.os.Build.VERSION_CODES.ECLAIR_0_1:
			versionName = "Eclair 2.0.1";
			break;
		case android.os.Build.VERSION_CODES.ECLAIR_MR1:
			versionName = "Eclair 2.1";
			break;
		case android.os.Build.VERSION_CODES.FROYO:
			versionName = "Froyo 2.2";
			break;
		case android.os.Build.VERSION_CODES.GINGERBREAD:
			versionName = "Gingerbread 2.3";
			break;
		case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:
			versionName = "Gingerbread 2.3.3";
			break;
		// Any level above GINGERBREAD_MR1 lands here.
		default:
			versionName = "after gingerbread";
			break;
		}
		return versionName;
	}

	/**
	 * gets real path for documents and pictures on your phone memory or SD
	 * Card.
	 */
	public static String getRealPathFromURI(Activity act, Uri contentUri) {
		Log.i(TAG, "getRealPathFromURI:" + contentUri.toString());
		String url = null;
		if (contentUri.toString().startsWith("file:///")) {
			url = contentUri.toString().replace("file://", "");
		}
		if (contentUri.toString().startsWith("/")) {
			url = contentUri.toString();
		}
		if (url != null) {
			try {
				// URLDecoder also turns "+" into a space. On UnsupportedEncodingException the path
				// is returned undecoded.
				Log.i(TAG, "will return :" + URLDecoder.decode(url, "UTF_8"));
				url = URLDecoder.decode(url, "UTF_8");
			} catch (UnsupportedEncodingException e) {
				Log.i(TAG, "will return encoded:" + url);
			}
		} else {
			try {
				// Any failure is swallowed and null is returned. This covers a null cursor, a
				// missing column and an empty result, where moveToFirst fails and getString
				// throws. managedQuery ties the cursor to the activity's lifecycle, so it is not
				// closed here.
				String[] proj = { MediaStore.Images.Media.DATA };
				Log.i(TAG, proj.toString());
				Cursor cursor = act.managedQuery(contentUri, proj, // Which
																	// columns
																	// to
																	// return
						null, // WHERE clause; which rows to return (all rows)
						null, // WHERE clause selection arguments (none)
						null); // Order-by clause (ascending by name)
				Log.i(TAG, cursor.toString());
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				Log.i(TAG, "" + column_index);
				cursor.moveToFirst();
				Log.i(TAG, cursor.getString(column_index));
				url = cursor.getString(column_index);
			} catch (Exception e) {
			}

		}
		return url;
	}

	/**
	 * Find the icon by the filename
	 * 
	 * @param filename
	 * @param printType
	 * @return
	 */
	public static int getIconByFilename(String filename, int printType) {
		// Matching is on the suffix only, without the dot, so "stxt" also gets the text icon.
		// Extension checks run before the print-type checks, so a web page or Google Docs item
		// named "x.pdf" gets the PDF icon. "../" has to be tested before the bare "/" that it also
		// ends with.
		if (filename == null) {
			return R.drawable.app_icon_big;
		} else if (filename.toLowerCase().endsWith("jpg")) {
			return R.drawable.jpg;
		} else if (filename.toLowerCase().endsWith("jpeg")) {
			return R.drawable.jpg;
		} else if (filename.toLowerCase().endsWith("pdf")) {
			return R.drawable.pdf;
		} else if (filename.toLowerCase().endsWith("png")) {
			return R.drawable.jpg;
		} else if (filename.toLowerCase().endsWith("txt")) {
			return R.drawable.txt;
		} else if (filename.toLowerCase().endsWith("docx")) {
			return R.drawable.doc;
		} else if (filename.toLowerCase().endsWith("doc")) {
			return R.drawable.doc;
		} else if (filename.toLowerCase().endsWith("ods")) {
			return R.drawable.xls;
		} else if (filename.toLowerCase().endsWith("xls")) {
			return R.drawable.xls;
		} else if (filename.toLowerCase().endsWith("xlsx")) {
			return R.drawable.xls;
		} else if (filename.toLowerCase().endsWith("ppt")) {
			return R.drawable.ppt;
		} else if (filename.toLowerCase().endsWith("html")) {
			return R.drawable.web;
		} else if (filename.toLowerCase().endsWith("htm")) {
			return R.drawable.web;
		} else if (filename.toLowerCase().endsWith("odp")) {
			return R.drawable.doc;
		} else if (filename.toLowerCase().endsWith("/sdcard")) {
			return R.drawable.home;
		} else if (filename.toLowerCase().endsWith("../")) {
			return R.drawable.back;
		} else if (filename.toLowerCase().endsWith("/")) {
			return R.drawable.folder;
		} else if (ItemToPrint.TYPE_GDOCS == printType) {
			return R.drawable.google_docs;
		} else if (ItemToPrint.TYPE_WEBPAGE == printType) {
			return R.drawable.web;
		}

		return R.drawable.app_icon_big;
	}

	/**
	 * Find the icon by the document type
	 * 
	 * @param type
	 * @return
	 */
	public static int getIconByDocumentType(String type) {
		// Null and unknown types fall through to the app icon.
		if ("document".equals(type)) {
			return R.drawable.doc;

		} else if ("drawing".equals(type)) {
			return R.drawable.jpg;
		} else if ("pdf".equals(type)) {
			return R.drawable.pdf;
		} else if ("presentation".equals(type)) {
			return R.drawable.ppt;
		} else if ("spreadsheet".equals(type)) {
			return R.drawable.xls;
		}

		return R.drawable.app_icon_big;
	}

	/**
	 * saveSMSMessagesToSdCard Description: saves the SMS thread to the SD card,
	 * as an html file or as a text file
	 */
	public static String saveSMSMessagesToSdCard(ThreadSMSConversation threadsms, boolean asHtml) {
		// The HTML branch returns the path even if writing failed. The text branch returns null on
		// failure.
		if (asHtml) {
			return saveSMSThreadAsHtml(threadsms);
		} else {
			return saveStringToFile("sms_" + Utils.getStringDate(), getSmsThreadAsString(threadsms));
		}
	}

	/**
	 * getSmsThreadAsString Description: formats the SMS thread as plain text
	 */
	public static String getSmsThreadAsString(ThreadSMSConversation threadsms) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		StringBuffer buffer = new StringBuffer();
		for (SMSMessage sms : threadsms.getThreadSMSlist()) {
			// Concatenation prints a null address or body as "null".
			buffer.append(sms.getAddress() + " @ " + sdf.format(new Date(sms.getTimestamp())) + "\n");
			buffer.append(sms.getBody() + "\n");
			buffer.append("----------------\n");
		}
		return buffer.toString();
	}

	/**
	 * saveSMSThreadAsHtml saves the SMS thread as an html file in the
	 * cloudprint folder and returns its path
	 */
	public static String saveSMSThreadAsHtml(ThreadSMSConversation threadsms) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		String templateStart = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><head><style>"
				+ ".char{border-top: 1px solid #aaaaaa; font-weight: bold; background-color: #e0e0e5; margin-bottom: 4px; padding: 5px;}"
				+ ".whole_page {font-family: arial,sans-serif; font-size: 80%;}"
				+ ".data {vertical-align: top; font-size: 80%;}"
				+ ".last_data {vertical-align: top; padding-bottom: 6px; font-size: 80%;}"
				+ ".data_header {vertical-align: top; text-align: right; color: #a5a5a5; padding-right: 8px; font-size: 80%; white-space: nowrap;}"
				+ ".name {border-top: 1px solid #aaaaaa; font-weight: bold; background-color: #e0e0e0; margin-bottom: 4px; padding: 2px;width: 100%}"
				+ ".extra_name {padding-left: 2px;}"
				+ ".last_extra_name {padding-left: 2px; margin-bottom: 6px;}</style></head><body><div class=whole_page>  ";

		String templateEnd = "</div></body></html>";

		File filetoprint = new File(Environment.getExternalStorageDirectory() + "/cloudprint/");
		filetoprint.mkdirs();
		// The file name has minute resolution, so two exports in the same minute write to the same
		// file.
		File filetoprint1 = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + "sms_"
				+ Utils.getStringFormatedDate(new Date(System.currentTimeMillis())) + ".html");

		BufferedWriter out = null;
		try {
			FileWriter fw = new FileWriter(filetoprint1);
			out = new BufferedWriter(fw);
			out.write(templateStart);
			for (SMSMessage sms : threadsms.getThreadSMSlist()) {
				out.write("<table cellpadding=0>");
				// message texts are escaped so they are shown as written
				out.write("<div class=name>" + TextUtils.htmlEncode(String.valueOf(sms.getAddress())) + " @ "
						+ sdf.format(new Date(sms.getTimestamp())) + "</div>");
				// String.valueOf turns a null address or body into the text "null" before it is
				// encoded.
				out.write("<tr><td class=data>" + TextUtils.htmlEncode(String.valueOf(sms.getBody())) + "</td></tr>");
				out.write("</table>");
			}
			out.write(templateEnd);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The path is returned even when an IOException left the file partial or missing.
		return filetoprint1.getPath();

	}

	/**
	 * getStringDate:This is a method to get the current date as a string
	 */
	public static String getStringDate() {
		String stringdate = null;
		// The pattern avoids ':' and spaces, so the result can be used in file names. If
		// formatting fails, the epoch milliseconds are used as text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
		try {
			stringdate = sdf.format(new Date(System.currentTimeMillis()));
		} catch (Exception e) {
			stringdate = System.currentTimeMillis() + "";
		}
		return stringdate;
	}

	/**
	 * getStringFormatedDate:This is a method to get the date as a string
	 */
	public static String getStringFormatedDate(Date date) {
		String stringdate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
		try {
			stringdate = sdf.format(date);
		} catch (Exception e) {
			stringdate = System.currentTimeMillis() + "";
		}
		return stringdate;
	}

	/**
	 * getStringFormatedSmallDate:This is a method to get the date as a short
	 * string, only the time for today's dates
	 */
	public static String getStringFormatedSmallDate(Date date) {
		String stringdate = null;
		SimpleDateFormat sdfs = new SimpleDateFormat("HH-mm yyyy-MM-dd", Locale.US);
		try {
			SimpleDateFormat sdf;
			Date datenow = new Date(System.currentTimeMillis());
			// Local year, month and day are compared through the deprecated Date getters. A date
			// from today shows only HH:mm, and any other day shows only yyyy-MM-dd. A null date
			// throws inside the try and gives the milliseconds fallback.
			if (date.getYear() == datenow.getYear() && date.getMonth() == datenow.getMonth()
					&& date.getDate() == datenow.getDate()) {
				sdf = new SimpleDateFormat("HH:mm", Locale.US);
			} else {
				sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);// this will
																	// show only
																	// date
																	// information
			}
			stringdate = sdf.format(date);
		} catch (Exception e) {
			stringdate = System.currentTimeMillis() + "";
		}
		return stringdate;
	}

	/**
	 * saveStringToFile Description:Saves an string to a file
	 */
	public static String saveStringToFile(String name, String text) {
		return saveStringToFile(name, "txt", text);
	}

	/**
	 * readStringFromTextFile this method reads the string from a file.
	 */
	public static String readStringFromTextFile(String path) {
		StringBuilder text = new StringBuilder();
		String line = "";
		String result = "";

		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			while ((line = br.readLine()) != null) {
				text.append(line);
				// Every line gets a trailing '\n', so a file without a final newline gains one.
				text.append('\n');
			}

			// This is assigned only after the whole file has been read, so any read error returns
			// "" rather than partial text.
			result = text.toString();

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return result;
	}

	/**
	 * saveStringToFile Description: this method saves an string to a file in
	 * the cloudprint folder and returns its path
	 */
	public static String saveStringToFile(String name, String ext, String text) {
		BufferedWriter out = null;
		try {

			File filetoprint = new File(Environment.getExternalStorageDirectory() + "/cloudprint/");
			filetoprint.mkdirs();
			// An existing file with the same name and extension is overwritten.
			File filetoprint1 = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + name + "." + ext);
			FileWriter fw = new FileWriter(filetoprint1);

			out = new BufferedWriter(fw);
			out.write(text);

			// The return value is fixed here, but the finally block still closes the writer, and
			// that close is what flushes the buffered text to disk.
			return filetoprint1.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * getDeviceLog1 returns the lines of the device log written by the app
	 */
	public static String getDeviceLog1() {
		try {
			// Only lines containing "cloudprint:" are kept. An empty result means no app lines
			// were found, and "log unavailable" means logcat could not be started.
			Process process = Runtime.getRuntime().exec("logcat -d cloudprint:D");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = "";
			StringBuilder log = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				if (line.contains("cloudprint:")) {
					log.append("\n" + line);
				}
			}
			return log.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "log unavailable";
	}

	/**
	 * getDeviceLog returns the lines of the device log written by the app,
	 * together with the exceptions that involve the app
	 */
	public static String getDeviceLog() {
		StringBuilder log = new StringBuilder();

		BufferedReader reader = null;
		try {
			Process mLogcatProc = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "AndroidRuntime:E cloudprint:D" });
			reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
			String line = "";
			String separator = System.getProperty("line.separator");

			// Exceptions are collected only after at least one app line has been seen, and this
			// flag is never reset.
			boolean okToLogExp = false;

			while ((line = reader.readLine()) != null) {
				if (line.contains("cloudprint:")) {
					log.append(line);
					log.append(separator);
					okToLogExp = true;

				} else if (line.matches(".*Exception") && okToLogExp) {// should
																		// see
																		// the
																		// next
																		// 10
																		// lines
																		// by
																		// default
					log.append("EXCEPTION:" + line);
					log.append(separator);
					// String.matches needs the whole line to match, so only lines ending in
					// "Exception" open this branch. A line such as "...NullPointerException:
					// message" does not. The next 10 lines are read ahead and kept only if one of
					// them mentions the app package; the "EXCEPTION:" line above is logged either
					// way. Lines consumed here are not tested against the app tag.
					int count = 0;

					StringBuilder templogBuilder = new StringBuilder();
					line = reader.readLine();
					while (line != null && count < 10) {
						count++;
						templogBuilder.append("EXCEPTION:" + line);
						templogBuilder.append(separator);
						line = reader.readLine();
					}
					if (templogBuilder.toString().contains("com.veltevex")) {
						log.append(templogBuilder.toString());
					}
				}
			}

		} catch (IOException ex) {
			log.append(" IO error on creating the log:" + getStrackTraceFromException(ex));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.append("closing reader: " + getStrackTraceFromException(e));
				}
			}
		}
		return log.toString();
	}

	/**
	 * getStrackTraceFromException This method is used to get the stack trace
	 * from the Exception information
	 **/
	public static String getStrackTraceFromException(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * deleteCachedFiles deletes all the temporary files used by the app,
	 * removing the files in the cloudprint folder in the SD card
	 */
	public static void deleteCachedFiles() {
		Log.i(TAG, "Cleaning cache");
		File file = new File(Environment.getExternalStorageDirectory() + "/cloudprint/");
		// mkdirs runs first so that listFiles sees a directory. For a missing folder listFiles
		// would return null and the loop would throw.
		file.mkdirs();
		// Everything in the folder is deleted, not only "cl" temp files: SMS exports, saved text
		// and downloads go too. File.delete reports failure by returning false rather than
		// throwing, and it does not remove a non-empty subfolder.
		for (File fl : file.listFiles()) {
			try {
				fl.delete();
				Log.i(TAG, "deleted successfully " + fl.getPath());
			} catch (Exception ex) {
				Log.i(TAG, "error deleting " + fl.getPath());
			}
		}
	}

	/**
	 * Pulls links from the shared text. Then transforms those strings to
	 * SharedItems, more handled and organized
	 * 
	 * @param name
	 * @param text
	 * @return
	 */
	public static ArrayList<SharedItem> pullLinks(String name, String text) {
		// Only when both are null is an empty list returned.
		if (name == null && text == null) {
			return new ArrayList<SharedItem>();
		}
		ArrayList<SharedItem> links = new ArrayList<SharedItem>();
		// With a name, the searched text is the name, a newline, then the text.
		String s = (name == null ? "" : name + "\n") + text;
		String regex = "\\(?\\b(htt.*://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(s);
		while (m.find()) {
			String urlStr = m.group();
			if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
				urlStr = urlStr.substring(1, urlStr.length() - 1);
			}
			SharedItem tempSharedItem = new SharedItem();
			tempSharedItem.setFullText(urlStr);
			tempSharedItem.setName(name);
			// Links are shown up to 50 chars and the remaining text up to 100, both through
			// getMaxString.
			tempSharedItem.setTextrepresentation(getMaxString(urlStr, 50));
			tempSharedItem.setType(1);
			links.add(tempSharedItem);
		}
		SharedItem tempSharedItem = new SharedItem();
		// The text item's full text is the original string with its links. Only its shown
		// representation has them removed.
		tempSharedItem.setFullText(s);
		tempSharedItem.setName("text");

		for (SharedItem sh : links) {
			s = s.replace(sh.getFullText(), "");
		}

		// The text item is added only if something remains after the links are removed, and
		// leftover whitespace counts.
		if (s != null && !"".equals(s)) {
			tempSharedItem.setTextrepresentation(getMaxString(s, 100));
			tempSharedItem.setType(0);
			links.add(tempSharedItem);
		}

		return links;
	}

	/**
	 * checkEmail This method is used to check if the email format is a valid
	 * email address.
	 */
	public static boolean checkEmail(String email) {
		Log.i(TAG, "Validating:" + email);
		Pattern EMAIL_ADDRESS_PATTERN = Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\."
						+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Gets the selected option on the JSON returned by cloudprint based on the
	 * property string passed
	 * 
	 * @param json
	 * @param property
	 * @return
	 */
	public static String getSelectedOptionByProperty(String json, String property) {
		Log.i(TAG, "----getSelectedOptionByProperty json:" + json);
		try {
			JSONObject caps = new JSONObject();
			if (json != null) {
				caps = new JSONObject(json);
				JSONArray array = caps.getJSONArray("capabilities");
				JSONObject tempObj = null;
				for (int i = 0; i < array.length(); i++) {
					tempObj = array.getJSONObject(i);
					if (property.equals(tempObj.getString("name"))) {
						// The first entry of "options" for the matching capability is returned.
						// The result is null for null json, for no matching name, or for any parse
						// error.
						return tempObj.getJSONArray("options").getJSONObject(0).getString("name");
					}
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * returns the parsed object for the gmail objects
	 * 
	 * @param threadid
	 * @param attid
	 * @return
	 */
	public static String getGmailPrintObject(long threadid, String attid) {
		JSONObject obj = new JSONObject();
		try {
			// The thread id is stored as a string, so 42 gives {"thid":"42"}. attid is left out
			// when it is null.
			obj.put("thid", "" + threadid);
			if (attid != null) {
				obj.put("attid", attid);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * returns the message parsed to string so it is visible on the screen
	 * 
	 * @param message
	 * @return
	 */
	public static String getStringFromGmailMessage(GmailMessage message) {
		StringBuilder builder = new StringBuilder();
		builder.append(Utils.extractSenderName(message.getEmailFrom()) + "\n");
		builder.append(Utils.getStringFormatedDate(message.getSentDate()) + "\n\n");
		builder.append(message.getBody());

		return builder.toString();
	}

	/**
	 * Gets the sender name from the email line Ex: "John Doe" <john@example.com>
	 * will return "John Doe"
	 * 
	 * @param name
	 * @return
	 */
	public static String extractSenderName(String name) {
		Matcher matcher = null;
		String senderAdress = "";
		String senderName = "";
		try {
			// When find() fails, group() throws IllegalStateException; that is swallowed and the
			// next form is tried. The quoted name is preferred, then the part inside angle
			// brackets, then the input unchanged.
			matcher = Pattern.compile("\"(.+?)\"").matcher(name);
			matcher.find();
			senderName = matcher.group(1);
		} catch (Exception e) {
		}

		try {
			matcher = Pattern.compile("<(.+?)>").matcher(name);
			matcher.find();

			senderAdress = matcher.group(1);
		} catch (Exception e) {
		}
		return senderName.length() > 0 ? senderName : (senderAdress.length() > 0 ? senderAdress : name);

	}

	/**
	 * Get user readable file size <br>
	 * 
	 * @param size file size
	 * @return readable file size in b, Kb or Mb
	 */
	public static String getFormatedFileSize(int size) {
		DecimalFormat df2 = new DecimalFormat("#,###,###,##0.00");
		String ret = "empty";
		try {
			// Sizes up to 1024 are shown in bytes and sizes up to 1024999 in Kb, divided by 1024.
			// Larger sizes are shown in Mb, divided by 1024*1000. For example, 1024 gives "1024
			// b", 2048 gives "2.00 Kb", 1024000 gives "1,000.00 Kb" and 2048000 gives "2.00 Mb".
			// Separators follow the default locale.
			if (size < 1025) {
				ret = size + " b";
			} else if (size < 1025000) {
				ret = df2.format(size / 1024.0) + " Kb";
			} else {
				ret = df2.format(size / (1024 * 1000.0)) + " Mb";
			}
		} catch (Exception exception) {
		}
		return ret;
	}

	/**
	 * gets the google account by name
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static Account getGoogleAccountByName(Context context, String name) {

		if (name != null) {

			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccounts();

			for (Account account : accounts) {

				// Only accounts of type com.google are considered, matched by exact,
				// case-sensitive name. The result is null when none matches or when name is null.
				if (account.type.equals("com.google")) {
					if (name.equals(account.name)) {
						return account;
					}
				}

			}

		}

		return null;
	}

	/**
	 * Generate the parameters from custom date time range
	 * 
	 * @param startYear
	 * @param startMonth
	 * @param startDay
	 * @param endYear
	 * @param endMonth
	 * @param endDay
	 * @return
	 */
	public static String getCustomTimeParameters(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {

		Calendar cal = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);

		cal.set(Calendar.YEAR, startYear);
		// Calendar months are 0-based, so 0 is January. The calendar is lenient, so an
		// out-of-range day rolls over into the next month.
		cal.set(Calendar.MONTH, startMonth);
		cal.set(Calendar.DATE, startDay);
		String starttime = sdf.format(cal.getTime());

		cal.set(Calendar.YEAR, endYear);
		cal.set(Calendar.MONTH, endMonth);
		cal.set(Calendar.DATE, endDay);
		String endtime = sdf.format(cal.getTime());

		cal.setTime(new Date(System.currentTimeMillis()));
		// This moves to the locale's first day of the week and then one day later. start2 and end2
		// span seven days from there.
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		cal.add(Calendar.DAY_OF_YEAR, 1);
		String start2 = sdf.format(cal.getTime());

		cal.add(Calendar.DAY_OF_YEAR, 7);
		String end2 = sdf.format(cal.getTime());

		StringBuilder builder = new StringBuilder();
		// %2F is the URL-encoded "/" between the two dates. The other range builders use it the
		// same way.
		builder.append("prsd=" + starttime).append("&pred=" + endtime).append("&dates=").append(start2).append("%2F").append(end2).append("&mode=WEEK");

		return builder.toString();
	}

	/**
	 * get the parameters for today
	 * 
	 * @return
	 */
	public static String getTodayParameters() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String start = sdf.format(new Date(System.currentTimeMillis()));

		Calendar cal = new GregorianCalendar();
		// end1 is tomorrow, so prsd and pred span one day.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		String end1 = sdf.format(cal.getTime());

		// The week is taken from tomorrow: the first day of its week plus one, and then seven days
		// on.
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		cal.add(Calendar.DAY_OF_YEAR, 1);
		String start2 = sdf.format(cal.getTime());

		cal.add(Calendar.DAY_OF_YEAR, 7);
		String end2 = sdf.format(cal.getTime());

		StringBuilder builder = new StringBuilder();
		builder.append("prsd=" + start).append("&pred=" + end1).append("&dates=").append(start2).append("%2F").append(end2).append("&mode=AGENDA");

		return builder.toString();
	}

	/**
	 * get the parameters for the week range
	 * 
	 * @return
	 */
	public static String getThisWeekParameters() {

		Calendar cal = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// The first day of the week depends on the default locale, Sunday in the US. The end is
		// seven days later, on the first day of the next week.
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		String startoftheweek = sdf.format(cal.getTime());

		cal.add(Calendar.DATE, 7);
		String endoftheweek = sdf.format(cal.getTime());

		StringBuilder builder = new StringBuilder();
		builder.append("prsd=" + startoftheweek).append("&pred=" + endoftheweek).append("&dates=").append(startoftheweek).append("%2F").append(endoftheweek)
				.append("&mode=WEEK");

		return builder.toString();
	}

	/**
	 * get the parameters for the month range
	 * 
	 * @return
	 */
	public static String getThisMonthParameters() {

		Calendar cal = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);

		cal.setTime(new Date(System.currentTimeMillis()));
		cal.set(Calendar.DATE, 1);
		String start = sdf.format(cal.getTime());

		// getActualMaximum follows the month: 29 for February in a leap year, 30 for April.
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		String end = sdf.format(cal.getTime());

		StringBuilder builder = new StringBuilder();
		builder.append("prsd=" + start).append("&pred=" + end).append("&dates=").append(start).append("%2F").append(end).append("&mode=MONTH");

		return builder.toString();
	}

	/**
	 * get the parameters for the year range
	 * 
	 * @return
	 */
	public static String getThisYearParameters() {

		Calendar cal = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);

		cal.setTime(new Date(System.currentTimeMillis()));
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DATE, 1);
		String start = sdf.format(cal.getTime());

		// The month is set before the day, so getActualMaximum(DATE) measures December and the end
		// is December 31.
		cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		String end = sdf.format(cal.getTime());

		StringBuilder builder = new StringBuilder();
		builder.append("prsd=" + start).append("&pred=" + end).append("&dates=").append(start).append("%2F").append(end).append("&mode=YEAR");

		return builder.toString();
	}

	/**
	 * downloads the file from the web to the SD card, so the gmail attachments
	 * can be previewd or printed
	 * 
	 * @return the local path for the file
	 */
	public static String downloadFileFromWeb(String url) {
		String title = null;
		try {

			if (url != null) {
				// Only these four suffixes give a title from the URL itself. Any other URL depends
				// on the Content-Disposition header below for its name.
				if (url.toLowerCase().endsWith("jpg")) {
					title = "picture_" + Utils.getStringDate() + ".jpg";
				} else if (url.toLowerCase().endsWith("jpeg")) {
					title = "picture_" + Utils.getStringDate() + ".jpeg";
				} else if (url.toLowerCase().endsWith("png")) {
					title = "picture_" + Utils.getStringDate() + ".png";
				} else if (url.toLowerCase().endsWith("pdf")) {
					title = "file_" + Utils.getStringDate() + ".pdf";
				}
			}

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);

			Log.i(TAG, "response code on file download " + response.getStatusLine().getStatusCode());
			Header[] headersResp = response.getAllHeaders();
			String headerValue = null;
			for (Header header : headersResp) {
				Log.i(TAG, header.getName() + " - " + header.getValue());
				if (header != null && header.getName() != null) {
					if ("content-disposition".equals(header.getName().toLowerCase())) {
						if (header.getValue() != null) {
							headerValue = header.getValue();
							try {
								// The text between the first and last double quote becomes the
								// title, so attachment; filename="scan.pdf" gives "scan.pdf".
								// Without quotes the end index is -1 and substring throws. The
								// exception is swallowed, so the title from the URL suffix stays.
								title = headerValue.substring(headerValue.indexOf("\"") + 1, headerValue.lastIndexOf("\""));
							} catch (Exception e) {

							}
						}
					}
				}
			}

			File filetodownload = null;
			File downloadFolder = new File(Environment.getExternalStorageDirectory() + "/cloudprint/");
			filetodownload = downloadFolder;
			filetodownload.mkdirs();
			filetodownload = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + title);

			Log.i(TAG, "isfile :" + filetodownload.exists());

			// A title that names a file which already exists inside the folder is kept, and that
			// file is overwritten. Any other title, including one that would resolve outside the
			// folder, is rebuilt from letters and digits only.
			if (!filetodownload.exists() || !isInsideFolder(downloadFolder, filetodownload)) {
				// The extension is taken before the replace below, because the replace turns the
				// dot into "_" as well. For "../x.pdf" the extension is "pdf", the title becomes
				// "___x_pdf" and the file is "___x_pdf.pdf".
				String ext = Utils.getExtentionFromName(title);
				Log.i(TAG, "Title is:" + title);
				title = title.replaceAll("[^a-zA-Z0-9]", "_");
				Log.i(TAG, "Title  is now :" + title);
				filetodownload = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + title + "." + ext);
				Log.i(TAG, "isfile :" + filetodownload.exists());
			}

			InputStream is = response.getEntity().getContent();
			FileOutputStream fos = new FileOutputStream(filetodownload);
			byte[] buffer = new byte[4096];
			int len;
			long cont = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				fos.flush();
				cont += len;
			}
			fos.close();
			Log.i(TAG, "saved as :" + filetodownload.getPath() + " size:" + cont);
			return filetodownload.getPath();

		} catch (HttpResponseException e) {
			// Every failure is only logged, and the method then returns null.
			Log.i(TAG, "Error ", e);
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
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test. The
	 * separator is appended so that a sibling folder sharing only the prefix is rejected. With
	 * folder "/mnt/sdcard/cloudprint" the base is "/mnt/sdcard/cloudprint/", so
	 * "/mnt/sdcard/cloudprint2/a.pdf" fails. getCanonicalPath can throw IOException, which the
	 * caller catches and turns into a null result.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

}
