/*
 * Reads Picasa Web Albums JSON feeds and downloads pictures into the cloudprint folder on external
 * storage. getItemsList fetches either the signed-in user's album feed or one album's photo feed,
 * and turns each usable entry into a PicasaItem. An album item's id can be passed back as albumid
 * to list that album's photos. downloadFileFromWeb streams one picture URL to a file and returns
 * its path, using isInsideFolder to decide whether the caller's title may be used unchanged. Both
 * methods are static, open a fresh HttpClient per call and share no state.
 */
package com.veltevex.cloudprint.manager;

import android.os.Environment;

import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.picasa.PicasaItem;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaManager {
	public static final String TAG = "cloudprint:" + PicasaManager.class.getSimpleName();

	/**
	 * Never returns null. Network, protocol and top-level JSON errors are printed, and whatever
	 * items were already collected (often none) are returned. Entries that lack an id, title or
	 * media content are left out instead of failing the whole feed.
	 */
	public static List<PicasaItem> getItemsList(String authorizationtoken,
			String albumid) {

		// The base host can be overridden with the picasa.url system property. A null albumid
		// selects the user feed; any other value is inserted into the path unescaped. alt=json
		// asks for JSON instead of Atom.
		String url = System.getProperty("picasa.url", "https://picasaweb.google.com");
		if (albumid == null) {
			url = url + "/data/feed/api/user/default?alt=json";
		} else {
			url = url + "/data/feed/api/user/default/albumid/"+albumid+"?alt=json";
		}
		
		ArrayList<PicasaItem> items = new ArrayList<PicasaItem>();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		// The bare token is wrapped in an AuthTokenObject of the account-manager type and handed
		// to the shared header helper for this request.
		Utilities.addGCalendarHeaders(httpget, new AuthTokenObject("lh2", authorizationtoken, null,
				AuthTokenObject.AUTH_TOKEN_TYPE_ACCOUNTMANAGER, 0, null));

		try {
			HttpResponse response = httpClient.execute(httpget);
			String strResponse = EntityUtils.toString(response.getEntity());
			Log.i(TAG, "item in strResponse:" + strResponse);
			JSONObject obj = new JSONObject(strResponse);
			// Every item sits under the top-level "feed" object; without it getJSONObject throws
			// and the empty list is returned.
			obj = obj.getJSONObject("feed");
			// A feed with no "entry" array, such as an empty album, yields an empty list.
			if (obj.has("entry")) {
				JSONArray array = obj.getJSONArray("entry");
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					PicasaItem picasaItem = new PicasaItem();
					// The user's feed lists albums, an album's feed its photos.
					picasaItem.setType(albumid == null ? PicasaItem.ALBUM : PicasaItem.PHOTO);

					try {
						// Picasa's JSON puts text values under "$t", and the picture URL is taken
						// from the first media$content element. An entry missing any of these
						// three jumps to the catch below and is skipped.
						picasaItem.setId(entry.getJSONObject("gphoto$id").getString("$t"));
						picasaItem.setItemName(entry.getJSONObject("title").getString("$t"));
						picasaItem.setPictureUrl(entry.getJSONObject("media$group").getJSONArray("media$content").getJSONObject(0).getString("url"));
					    try {
							// A missing thumbnail is not fatal: the full picture URL is reused, so
							// every added item carries a thumbnail URL.
							picasaItem.setThumbnailUrl(entry.getJSONArray("media$thumbnail").getJSONObject(0).getString("url"));
						} catch (Exception e) {
							 picasaItem.setThumbnailUrl(picasaItem.getPictureUrl()); 
						}
						Log.i(TAG, "getItemName:" + picasaItem.getItemName());
					    Log.i(TAG, "getPictureUrl:" + picasaItem.getPictureUrl());
						Log.i(TAG, "getThumbnailUrl:" + picasaItem.getThumbnailUrl());
						Log.i(TAG, "getType:" + picasaItem.getType());
						items.add(picasaItem);
					} catch (Exception e2) {
						// The failing entry is only logged with whatever fields were set before
						// the error; it is not added to the list.
						Log.i(TAG, "Error getItemName:" + picasaItem.getItemName());
						Log.i(TAG, "Error getPictureUrl:" + picasaItem.getPictureUrl());
						Log.i(TAG, "Error getThumbnailUrl:" + picasaItem.getThumbnailUrl());
						Log.i(TAG, "Error getType:" + picasaItem.getType());
					} 
				}

			} else {
				Log.i(TAG, "There are no albums");
			}
			Log.i(TAG, "ALBUNS FOUND:" + items.size());

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return items;
	}
	
	/**
	 * Returns the path of the written file, or null when any exception occurs, in which case a
	 * partly written file may remain. An existing file with the chosen name is overwritten,
	 * because FileOutputStream is opened without append.
	 */
	public static String downloadFileFromWeb(String authorizationToken, String title, String picturesurl) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			Log.i(TAG, "Downloading :" +  picturesurl);
			int read;
			HttpResponse response;
			HttpClient httpclient = new DefaultHttpClient();
			File filetodownload = new File(Environment.getExternalStorageDirectory() + "/cloudprint/");
			// The result of mkdirs is ignored, so a folder that cannot be created only shows up as
			// an IOException when the output stream is opened.
			filetodownload.mkdirs();
			File downloadFolder = filetodownload;
			filetodownload = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + title);
			Log.i(TAG, "isfile :" + filetodownload.exists());
			// The raw title is kept only when a file of that name already exists and resolves
			// inside the download folder. Otherwise every character outside a-z, A-Z, 0-9 and "."
			// becomes "_", so "My pic.jpg" is saved as "My_pic.jpg" and keeps its type.
			if (!filetodownload.exists() || !isInsideFolder(downloadFolder, filetodownload)) {
				Log.i(TAG, "Title is:"+ title);
				String s = title.replaceAll("[^a-zA-Z0-9.]", "_");
				Log.i(TAG, "Title  was:"+ s);
				filetodownload = new File(Environment.getExternalStorageDirectory() + "/cloudprint/" + s);
				Log.i(TAG, "isfile :" + filetodownload.exists());
			}

			HttpGet httpget = new HttpGet(picturesurl);
			// The caller passes the bare token.
			httpget.addHeader("Authorization", "GoogleLogin auth=" + authorizationToken);
			httpget.setHeader("Accept-Encoding", "gzip, deflate");
			response = httpclient.execute(httpget);
			is = response.getEntity().getContent();
			fos = new FileOutputStream(filetodownload);
			// The body is copied in 4096-byte chunks, and cont totals the bytes for the log line
			// only. For example, a 10000-byte image takes reads of 4096, 4096 and 1808.
			byte[] buffer = new byte[4096];
			long cont = 0;
			while ((read = is.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
				fos.flush();
				cont = cont + read;
			}

			// Closed here so the file is complete before its path is returned; the finally block
			// closes it again, which has no effect on an already closed FileOutputStream.
			fos.close();

			Log.i(TAG, "saved as :" + filetodownload.getPath() + " size:" + cont);
			return filetodownload.getPath();
		} catch (UnknownHostException ex) {
			Log.i(TAG, "Error ", ex);
		} catch (IOException ex) {
			Log.i(TAG, "Error ", ex);
		} catch (Exception ex) {
			Log.i(TAG, "Error ", ex);
		} finally {
			// Runs on success and on failure alike, so both streams are released even when the
			// copy throws.
			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (IOException ex) {
				Log.i(TAG, "Error ", ex);
			}
		}
		return null;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, against the folder path
	 * plus a trailing separator. For example, a title of "../x.jpg" resolves outside the folder
	 * and fails. The separator keeps a sibling such as "cloudprint2" from matching the
	 * "cloudprint" prefix. getCanonicalPath can throw IOException, which the caller's catch turns
	 * into a null result.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

}
