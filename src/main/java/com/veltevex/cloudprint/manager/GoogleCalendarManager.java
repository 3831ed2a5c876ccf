/*
 * Talks to Google Calendar using the caller's AuthTokenObject. getallCalsString lists the user's
 * calendars as a map from calendar id to title. downloadFileFromWeb fetches a calendar export URL
 * until the server answers with a PDF, then stores it in the app's cache directory. Both add
 * authorization headers through Utilities.addGCalendarHeaders and report failures by logging
 * rather than throwing.
 */
package com.veltevex.cloudprint.manager;

import android.content.Context;

import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCalendarManager {

	public static final String TAG = "cloudprint:"+GoogleCalendarManager.class.getSimpleName();
	public static HashMap<String, String> getallCalsString(AuthTokenObject authToken) {
		HttpClient httpClient = new DefaultHttpClient();
		// The host defaults to the public Google address and can be replaced through the
		// gcalendar.url system property.
		HttpGet httpget = new HttpGet(
				 System.getProperty("gcalendar.url", "https://www.google.com") + "/calendar/feeds/default/allcalendars/full?alt=json");
		Utilities.addGCalendarHeaders(httpget, authToken);
		 StringBuilder sb = new StringBuilder();
		 JSONObject jsonObject;
		 HashMap<String, String> calMap = new HashMap<String, String>();
		 try {
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			String str =EntityUtils.toString(entity);
			Log.i("utils", "str response:"+str);
			jsonObject = new JSONObject(str);
			JSONObject feed = jsonObject.getJSONObject("feed");
			// A feed without an entry array throws JSONException here, so the map comes back
			// empty.
			JSONArray entry = feed.getJSONArray("entry");
			for (int i = 0; i < entry.length(); i++) {
				JSONObject calendar = entry.getJSONObject(i);
				String title = calendar.getJSONObject("title").getString("$t");
				Log.i("utils", "title:"+title);
				
				JSONArray linkArray = calendar.getJSONArray("link");
				for (int j = 0; j < linkArray.length(); j++) {
					JSONObject link = linkArray.getJSONObject(j);
					if ("self".equals(link.getString("rel"))) {
						String href = link.getString("href");
						Log.i("utils", "href:"+href);
						// The key is the text after the last '/' of the calendar's self link, so
						// an href ending in /full/abc maps abc to the calendar title; a later
						// calendar with the same id overwrites the earlier title.
						calMap.put(href.substring(href.lastIndexOf("/") +1, href.length()), title);
						sb.append("src=" + href.substring(href.lastIndexOf("/") +1, href.length()) + "&");
					}
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				}
			// On any caught error, the map holds the calendars read before the failure.
			return calMap;
	}

	private static boolean isInCacheDir(File file, Context context) throws IOException {
		String base = context.getCacheDir().getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public static String downloadFileFromWeb(AuthTokenObject authTokenObject,
			String title, String url, Context context) {

		  try {
			  DefaultHttpClient httpclient = new DefaultHttpClient();
	            HttpGet httpget = new HttpGet(url);
	            Utilities.addGCalendarHeaders(httpget, authTokenObject);
	            HttpResponse httpResponse = null;
	            boolean isPDF = false;
	            // savedTitle starts as the caller's title and is replaced by a filename from a
	            // Content-Disposition header when one can be extracted.
	            String savedTitle = title;
	            int count = 0;
	            // retry until the server answers with a PDF, at most 6 attempts
	            do {
	            	
	            	// Each attempt uses a new client on the same HttpGet, so no cookies carry over
	            	// between attempts.
	            	httpclient = new DefaultHttpClient();
	            	count++;
	            	Log.i(TAG, "***************TRYING NUMBER : "+count+" with url "+url);
	            	for (Cookie cookie : httpclient.getCookieStore().getCookies())
	            	{
	            	    Log.i(TAG,"COOKIE:"+cookie.getName() + " " + cookie.getValue());
	            	}
		            
		           
		            httpResponse = httpclient.execute(httpget);
		            Log.i(TAG, "response code on file download "+httpResponse.getStatusLine().getStatusCode());
		            for (Header header : httpResponse.getAllHeaders())
	            	{
		            	Log.i(TAG, header.getName() + " - " + header.getValue());
		            	// Only an exact, case-sensitive value of application/pdf counts, while the
		            	// header name is compared case-insensitively; once set, isPDF is never
		            	// cleared.
		            	if (header!=null 
		            			&& header.getName()!=null 
		            			&& "content-type".equals(header.getName().toLowerCase())
		            			&& "application/pdf".equals(header.getValue())){
		            		//we have PDF
		            		isPDF = true;
		            	}
		            	
		            	if (header!=null 
		            			&& header.getName()!=null 
		            			&& "content-disposition".equals(header.getName().toLowerCase())
		            			&& header.getValue()!=null){
		            		//extract the proper title
		            		String fileName= header.getValue();
		            		try{
		            			// Takes the text between the first and last double quote, so
		            			// attachment; filename="week.pdf" gives week.pdf; without quotes,
		            			// substring(0, -1) throws and the earlier title stays.
		            			savedTitle = fileName.substring(fileName.indexOf("\"")+1, fileName.lastIndexOf("\""));
		            		}catch (Exception e) {
		            			//ignore;
		            		}
		            	}
	            	}
		            
		            // A non-PDF body is read to its end and discarded, then the thread waits three
		            // seconds; over six attempts this adds up to eighteen seconds of waiting
		            // before giving up with null.
		            if (isPDF==false){
		            	 InputStream in = httpResponse.getEntity().getContent();
		            	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		     	        StringBuilder out = new StringBuilder();
		     	        String line;
		     	        while ((line = reader.readLine()) != null) {
		     	            out.append(line);
		     	        }
		     	        Thread.sleep(3000);
		            }
		            
				} while ((isPDF==false)&& count <6);
		            if (!isPDF) {
		            	return null;
		            }
		        
	            Log.i(TAG, "Downloading :"+url);
	            // A Content-Disposition name such as week.pdf still gets .pdf appended, and unless
	            // week.pdf.pdf already exists in the cache it is sanitized to week_pdf.pdf.
	            File filePDF = new File(context.getCacheDir()+"/"+savedTitle+".pdf");
	            Log.i(TAG, "isfile :"+filePDF.exists());
                if (!filePDF.exists() || !isInCacheDir(filePDF, context)){
                        Log.i(TAG, "Title is:"+savedTitle);
                        //el titulo tiene algunas caracteres que no se permiten
                        savedTitle = savedTitle.replaceAll("[^a-zA-Z0-9]", "_");
                        Log.i(TAG, "Title  was:"+savedTitle);
                        filePDF = new File(context.getCacheDir()+"/"+savedTitle+".pdf");
                        Log.i(TAG, "isfile :"+filePDF.exists());
                }
	            
		          // The entity read here comes from the last attempt, the one whose headers marked
		          // it as PDF.
		          InputStream is = httpResponse.getEntity().getContent();
		                 
		                
		                FileOutputStream fos = new FileOutputStream(filePDF);
		                
		                        byte[] buffer = new byte[4096];
		                        long size = 0;
		                        int len = 0;
		                 // Streams the body in 4 KB chunks until read returns -1; size only feeds
		                 // the log.
		                 do {
		                    len = is.read(buffer);
		                    if (len != -1) {
		                            fos.write(buffer, 0, len);
		                            fos.flush();
		                            size += len;
		                    }
		                  } while (len != -1);
		                    fos.close();
		                Log.i(TAG, "saved as :"+filePDF.getPath()+" size:"+size);
		                
		                return filePDF.getPath();
		                
		  } catch (UnknownHostException e) {
		          Log.i(TAG, "Error ", e);
		  } catch (IOException e) {
			  Log.i(TAG, "Error ", e);
		  } catch (Exception e) {
			  // This also catches InterruptedException from the sleep; every failure returns null,
			  // unlike the empty string used by GDocsManager.
			  Log.i(TAG, "Error ", e);
		  }
		  
		  return null;
	
	}

	
}
