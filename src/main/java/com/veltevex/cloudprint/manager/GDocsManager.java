/*
 * Reads a folder listing from the Google Docs JSON feed and downloads documents into the app's
 * cache directory. getDriveContents fetches a feed URL, using the root folder when none is given.
 * It turns each entry into a GdocsItem with title, timestamps, id, source link and folder flag,
 * and returns them ordered by GdocViewComparator. downloadFileFromWeb requests a PDF export of an
 * item's source link, writes the body to a cache file and returns its path. Both add authorization
 * headers through Utilities.addGdriveHeaders from the caller's AuthTokenObject.
 */
package com.veltevex.cloudprint.manager;

import android.content.Context;

import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.utils.GdocsItem;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDocsManager {

	public static final String TAG = "cloudprint:"+GDocsManager.class.getSimpleName();
	
	public ArrayList<GdocsItem> getDriveContents(AuthTokenObject authTokenObject,String url) throws AuthorizationException{
		ArrayList<GdocsItem> gdocsToReturn = new ArrayList<GdocsItem>();
		HttpClient httpclient = new DefaultHttpClient();
		// A null url or the marker string rootpath selects the root folder feed; the host can be
		// replaced through the gdocs.url system property.
		if (url==null || "rootpath".equals(url)){
			url  = System.getProperty("gdocs.url", "https://docs.google.com") + "/feeds/default/private/full/folder%3Aroot/contents?alt=json";
		}
		HttpGet httpget = new HttpGet(url);
		Log.i(TAG, "Path:"+httpget.getURI().toString());
		Utilities.addGdriveHeaders(httpget, authTokenObject);
        String responseBody = null;
        try {
            
            HttpResponse httpResponse = httpclient.execute(httpget);
            if (httpResponse.getStatusLine()!=null 
            		&& httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED){
            	// AuthorizationException is not among the caught types below, so an HTTP 401
            	// propagates to the caller instead of yielding an empty list.
            	throw new AuthorizationException("Error in authorization");
            }
            responseBody  = EntityUtils.toString(httpResponse.getEntity());
            
            JSONObject feed = new JSONObject(responseBody).getJSONObject("feed");
            Log.i(TAG, "feed title:"+feed.getString("title"));
            Map<String, String> types = new HashMap<String, String>();
            boolean hasEntry =feed.has("entry");
            if (hasEntry){
            	JSONArray entries = feed.getJSONArray("entry");
            	for (int i=0;i<entries.length();i++){
                    JSONObject entry = entries.getJSONObject(i);
                    
                    GdocsItem gdocsItem = new GdocsItem();
                    gdocsItem.setTitle(entry.getJSONObject("title").getString("$t"));
                    try{
                    	gdocsItem.setLastUpdated(entry.getJSONObject("updated").getString("$t"));
                    }catch(Exception e){
                    	//se adiciona epoca en caso de que el elemento no tenga la 
                    	//marca de tiempo de última actualizacion
                    	gdocsItem.setLastUpdated(new Date(0));
                    }
                    // Because lastViewed falls back through lastUpdated to the epoch, an entry
                    // with neither timestamp sorts after every dated entry.
                    try{
                    	gdocsItem.setLastViewed(entry.getJSONObject("gd$lastViewed").getString("$t"));
                    }catch(Exception e){
                	//se adiciona igual al last updated
                    	gdocsItem.setLastViewed(gdocsItem.getLastUpdated());
                    }
                    // Unlike the timestamps, the id, content src and category fields are required:
                    // a missing one throws JSONException, which stops the loop and returns only
                    // the items already added.
                    gdocsItem.setId(entry.getJSONObject("gd$resourceId").getString("$t"));
                    gdocsItem.setSource(entry.getJSONObject("content").getString("src"));
                    JSONArray categories = entry.getJSONArray("category");
                    for (int j=0;j<categories.length();j++){
                    	JSONObject category = categories.getJSONObject(j);
                    	// An entry is marked as a folder only if one of its categories pairs the
                    	// kind scheme with the folder term; otherwise the folder flag is not set
                    	// here.
                    	if ("http://schemas.google.com/g/2005#kind".equals(category.getString("scheme"))
                    			&& "http://schemas.google.com/docs/2007#folder".equals(category.getString("term"))){
                        	gdocsItem.setFolder(true);
                    	}
                    }
                    
                    gdocsToReturn.add(gdocsItem);
                    //ordena los items
                    Collections.sort(gdocsToReturn, new GdocViewComparator());
            	}
            }else{
                Log.i(TAG,"There are no documents");
            }
            
            Log.i(TAG,"types Map:"+types.keySet());
        } catch (JSONException e) {
        	Log.i(TAG,"Response:"+responseBody);
            e.printStackTrace();
        }catch (ClientProtocolException e) {
            e.printStackTrace();
        } 
        catch (IOException e) {
            e.printStackTrace();
        } 
        
        return gdocsToReturn;
    }
	
	
	/**
	 * Orders folders before files, then by title ignoring case; a null item or a null title makes
	 * the pair compare equal.
	 */
	public class GdocsItemComparator implements Comparator<GdocsItem>{

		public int compare(GdocsItem object1, GdocsItem object2) {
			if (object1==null || object2==null){
				return 0;
			}
			if (object1.isFolder() && !object2.isFolder()){
				return -1;
			}
			if (object2.isFolder() && !object1.isFolder()){
				return 1;
			}
			if (object1.getTitle()==null || object2.getTitle()==null){
				return 0;
			}
			return object1.getTitle().compareToIgnoreCase(object2.getTitle());
		}
		
	}
	
	/**
	 * Orders by lastViewed, newest first: an item viewed later returns -1 against an earlier one,
	 * and equal times return 0. getLastViewed must be non-null for both items.
	 */
	public class GdocViewComparator implements Comparator<GdocsItem>{
		public int compare(GdocsItem object1, GdocsItem object2) {
			if (object1==null || object2==null){
				return 0;
			}
			if (object1.getLastViewed().after(object2.getLastViewed())){
				return -1;
			}
			return object1.getLastViewed().equals(object2.getLastViewed()) ? 0 : 1;
		}
		
	}
	
	/**
	 * True only when the file's canonical path lies inside the canonical cache directory; since
	 * '..' and links are resolved first, a title such as '../x' fails the check.
	 */
	private static boolean isInCacheDir(File file, Context context) throws IOException {
		String base = context.getCacheDir().getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	public static String downloadFileFromWeb(AuthTokenObject authTokenObject,
			String title,String url,Context context){
		FileOutputStream fos = null;
		try {
			String name = title;
			// The export parameter is appended with '&', so url is expected to already carry a
			// query string.
			String exportUrl = url+"&exportFormat=pdf";
			Log.i(TAG, "Downloading :"+exportUrl);
			File filePDF = new File(context.getCacheDir()+"/"+title+".pdf");
			Log.i(TAG, "isfile :"+filePDF.exists());
			// The raw title is kept only for a file that already exists inside the cache.
			// Otherwise every character outside ASCII letters and digits becomes '_', so a title
			// 'Q3 plan.v2' is saved as Q3_plan_v2.pdf.
			if (!filePDF.exists() || !isInCacheDir(filePDF, context)){
				Log.i(TAG, "Title is:"+title);
				//el titulo tiene algunas caracteres que no se permiten
				title= title.replaceAll("[^a-zA-Z0-9]", "_");
				Log.i(TAG, "Title  was:"+title);
				filePDF = new File(context.getCacheDir()+"/"+title+".pdf");
				Log.i(TAG, "isfile :"+filePDF.exists());
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(exportUrl);
			Utilities.addGdriveHeaders(httpget, authTokenObject);
            HttpResponse httpResponse = httpclient.execute(httpget);
            if (httpResponse!=null && httpResponse.getStatusLine()!=null){
                Log.i(TAG,"Response status code:"+httpResponse.getStatusLine().getStatusCode());
            }
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Any status other than 200 returns the empty string, the same value returned for
                // every failure below.
                return "";
            }
            Header type = httpResponse.getFirstHeader("Content-Type");
            // Only the last path component of the original title is used, so a title
            // 'a/b/report.docx' is saved as report.docx in the cache directory; a response without
            // a Content-Type header keeps the .pdf name.
            if (type != null && !type.getValue().startsWith("application/pdf")) {
                // an uploaded file comes back as it is, so it keeps its own name and type
                filePDF = new File(context.getCacheDir(), new File(name).getName());
            }
            InputStream is = httpResponse.getEntity().getContent();
            fos = new FileOutputStream(filePDF);
            byte[] buffer = new byte[4096];
            long size = 0;
            int len = 0;
             // The body is streamed to the file in 4 KB chunks until read returns -1, with bytes
             // counted only for the log line.
             do {
                len = is.read(buffer);
                if (len != -1) {
                        fos.write(buffer, 0, len);
                        fos.flush();
                        size += len;
                }
              } while (len != -1);
            fos.close();
            Log.i(TAG,"saved as :"+filePDF.getPath()+" size:"+size);
            return filePDF.getPath();
          } catch (UnknownHostException e) {
        	  Log.i(TAG,"Error ",e);
          } catch (IOException e) {
        	  Log.i(TAG,"Error ",e);
          }catch (Exception e) {
        	  Log.i(TAG,"Error ",e);
          }finally{
        	  // Closing again here covers the paths where an exception is thrown after the stream
        	  // was opened.
        	  if (fos!=null){
        		  try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	  }
          }
        return "";
	}

		
	
}
