package com.veltevex.cloudprint.manager;

import android.content.Context;

import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class to handle pdf services like joliprint or pdfmyurl
 *
 */
public class PDFManager {
	
	public static final String TAG = "cloudprint:"+PDFManager.class.getSimpleName();


	public static int PDFMYURL = 0;
	/**
	 * The pdfmyurl service's address, a setting so that a run can point it at a local server.
	 */
	static final String PDFMYURL_URL = System.getProperty("pdfmyurl.url", "http://pdfmyurl.com/");
	
	/**
	 * Converts a url to pdf using the pdfmyurl.com website
	 * @param url the web page to convert
	 * @param context context whose cache directory receives the pdf
	 * @return the path of the downloaded pdf, or null on failure
	 */
	
	public static String getPdfMyUrlLink(final String url,Context context) {
		String contentAsAString=null;
		String encoded=null;
		try {
			encoded = URLEncoder.encode(url, "UTF-8");
			contentAsAString= convertUrlToPDF(PDFMYURL_URL+"?url="+encoded+"&-O=Portrait",context);
		} catch (UnsupportedEncodingException uex) {
			// Every Java platform must support UTF-8, so this branch is not expected to run; if it
			// did, the url would be appended unencoded.
			contentAsAString= convertUrlToPDF(PDFMYURL_URL+"?url="+url+"&-O=Portrait",context);
		}
		return contentAsAString;
	}
	
	/**
	 * Alternative to the apache httpClient download, using URLConnection.
	 * @param webpage
	 * @param context
	 */
	
	private static String convertUrlToPDF2(String webpage, Context context) {
		File outputFile=null;
		try {
			File root = context.getCacheDir();

			// The name depends only on Utilities.getStringDate(), so two downloads that get the
			// same string write to the same file.
			outputFile = new File(root, "webpage_"+Utilities.getStringDate()+".pdf");

			URL url = new URL(webpage);
			long start = System.currentTimeMillis();
			Log.d(TAG,"download begining");
			Log.d(TAG,"download url:" + url);
			Log.d(TAG,"downloaded file name:" + outputFile.getName());

			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
			FileOutputStream fos = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024];
			int read;

			while ((read = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, read);

			}

			fos.flush();

			fos.close();
			if (outputFile.length()==0) {
				Log.d(TAG,"download not done in" + ((System.currentTimeMillis() - start) / 1000)	+ " file at " + outputFile.getAbsolutePath() + " has size " + outputFile.length());
				return null;
			}

			// The elapsed time is whole seconds from integer division, so 1999 ms logs as 1.
			Log.d(TAG,"download ready in" + ((System.currentTimeMillis() - start) / 1000) + " sec stored at "+ outputFile.getAbsolutePath() + " with size " + outputFile.length());

		} catch (Exception e) {
			Log.d(TAG,"Error: " + e);
			return null;
		}
		return outputFile.getAbsolutePath();
	}


	
	
	/**
	 * Downloads the given url with an HTTP GET into the cache directory. Returns the file's
	 * absolute path, or null on failure.
	 */
	private static String convertUrlToPDF(String webpage, Context context) {
		File outputFile=null;

		try {
			Log.d(TAG,"webpage:" + webpage);
			// The host only chooses the file-name prefix; the request itself is identical for both
			// services.
			if(webpage.contains("api.joliprint.com")) {
				outputFile=new File(context.getCacheDir(), "joliprint_"+Utilities.getStringDate()+".pdf");
			}
			else {
				outputFile=new File(context.getCacheDir(), "pdfmyurl_"+Utilities.getStringDate()+".pdf");
			}
			long start = System.currentTimeMillis();
			Log.d(TAG,"download begining");
			Log.d(TAG,"download url:" + webpage);
			Log.d(TAG,"downloading to file :" + outputFile.getName());

			/* Open a connection to that URL. */
			HttpClient httpClient = null;
			httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet( webpage );
			httpget.setHeader("User-Agent", "Mozilla/5.0 (X11; Linux i686) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.63 Safari/535.7");
			HttpResponse httpResponse = httpClient.execute(httpget);
			InputStream is = httpResponse.getEntity().getContent();

			FileOutputStream fos = new FileOutputStream(outputFile);
			int inByte;
			byte[] buffer = new byte[4096];
			// Only the count returned by read() is written, because the last chunk usually fills
			// the buffer partially; -1 marks end of stream.
			while((inByte = is.read(buffer)) != -1) {
				fos.write(buffer, 0, inByte);
				fos.flush();
			}

			fos.close();
			// A zero-length body counts as failure and returns null, but the empty file stays in
			// the cache directory.
			if (outputFile.length()==0) {
				Log.d(TAG,"download not done in" + ((System.currentTimeMillis() - start) / 1000)	+ " file at " + outputFile.getAbsolutePath() + " has size " + outputFile.length());
				return null;
			}

			Log.d(TAG,"download ready in" + ((System.currentTimeMillis() - start) / 1000) + " sec stored at "+ outputFile.getAbsolutePath() + " with size " + outputFile.length());

		} catch (Exception e) {
			Log.d(TAG,"Error: " + e);
			return null;
		}
		return outputFile.getAbsolutePath();
	}

	/**
	 * Returns "PdfMyUrl" for any id; PDFMYURL (0) is the only id declared here.
	 */
	public static String getServiceNameByid(int whichService) {
		return "PdfMyUrl";
	}	
}
