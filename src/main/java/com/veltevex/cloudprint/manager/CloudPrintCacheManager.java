/*
 * Keeps the latest print-jobs response as printjobs.cache in the app's cache directory and
 * rebuilds PrintJob lists from it. Saving accepts only text that parses as a JSON object. Reading
 * hands the stored text to CloudPrintManager.parsePrintJobs, so both sides share the file name and
 * its JSON format.
 */
package com.veltevex.cloudprint.manager;

import android.content.Context;

import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.PrintJob;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudPrintCacheManager {
	
	
	public static void savePrintJobInLocalCache(String printjobs, Context context) throws IOException{
		
		try {
			Log.i(CloudPrintCacheManager.class.getName(), "Saving printjobs:"+printjobs);
			// only valid JSON is cached
			new JSONObject(printjobs);
			saveInLocalCache("printjobs.cache",printjobs , context);
			Log.i(CloudPrintCacheManager.class.getName(), "Saved printjobs");
		} catch (Exception e) {
			// Reached when the text is not a JSON object; nothing is written, so any previous
			// cache file stays in place, and the throws clause is never exercised from here.
			Log.i(CloudPrintCacheManager.class.getName(), "Response is not a json, not saved");
		}
	}
	
	public static ArrayList<PrintJob> getPrintJobInLocalCache(Context context) throws IOException, JSONException{
		return readFileFromLocalCache("printjobs.cache", context);
	}
	
	private static ArrayList<PrintJob> readFileFromLocalCache(String fileName, Context context) throws JSONException{

		StringBuilder out = null;
		try {
			File cpcFolder = context.getCacheDir();
			File fileInCache = new File(cpcFolder, fileName);
			// The builder is created before the file is opened, so a missing or unreadable file
			// still leaves out non-null. In that case parsePrintJobs receives whatever was read,
			// possibly an empty string; the empty-list branch runs only if the failure comes
			// earlier.
			out = new StringBuilder();
			BufferedReader reader = new BufferedReader(new FileReader(fileInCache));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, which keeps JSON valid since its line
				// breaks can only be whitespace between tokens.
				out.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			Log.i(CloudPrintCacheManager.class.getName(), "Error reading file from cache ", e );
		}
		
		if (out!=null){
			return CloudPrintManager.parsePrintJobs(out.toString());
		} else {
			return new ArrayList<PrintJob>();
		}
	}

	private static void saveInLocalCache(String fileName, String inString, Context context) throws IOException{

		try {
			// Copies the string's bytes into the file in 16 KB chunks; an empty string writes
			// nothing but still leaves an empty file, since opening the stream creates or
			// truncates it.
			byte[] buffer = new byte[16 * 1024];
	        int len;
	        ByteArrayInputStream in = new ByteArrayInputStream(inString.getBytes());
	        File cpcFolder = context.getCacheDir();
	        File fileInCache = new File(cpcFolder, fileName);
			FileOutputStream fos = new FileOutputStream(fileInCache);
	        do {
	           len = in.read(buffer);
	           if (len > 0) {
	        	   fos.write(buffer, 0, len);
		     }
	         } while (len > 0);
	        fos.flush();
		} catch (Exception e) {
			Log.i(CloudPrintCacheManager.class.getName(), "Error saving file in cache ", e );
			e.printStackTrace();
			
		}
		
	}
	

}
