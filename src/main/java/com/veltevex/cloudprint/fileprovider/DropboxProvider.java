/*
 * Lists one Dropbox folder at a time for a file browser, keeping entries, display names and MIME
 * types in three parallel lists indexed by position. listFiles must run before the position
 * getters are used. Outside the root it first adds two navigation entries, "../" for the parent
 * and "/" for the root. After those come the folder's subfolders, then its files, each group
 * sorted by name ignoring case. getOrderedNames and getOrderedMimeTypes return the live lists, so
 * their contents change on the next listing.
 */
package com.veltevex.cloudprint.fileprovider;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.veltevex.cloudprint.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DropboxProvider extends GenericFileProvider{

	public final static String TAG = "cloudprint:" + DropboxProvider.class.getSimpleName();
	
	private List<Entry> orderedEntries = new ArrayList<Entry>();
	private DropboxAPI<AndroidAuthSession> mDBApi = null;
	private List<String> nameList = new ArrayList<String>();
	private List<String> mimeTypeList = new ArrayList<String>();

	
	public DropboxProvider(DropboxAPI<AndroidAuthSession> mDBApi ){
		this.mDBApi = mDBApi;
	}
	
	public boolean isDir(int pos){
		Log.i(TAG, orderedEntries.get(pos) + " isdir:" + orderedEntries.get(pos).isDir );
		return orderedEntries.get(pos).isDir;
	}

	public String getName(int pos){
		// Folder names get a trailing "/", the same format listFiles uses.
		return orderedEntries.get(pos).fileName() + (orderedEntries.get(pos).isDir?"/":"");
	}

	public long getFileSizeAtPosition(int pos){
		return orderedEntries.get(pos).bytes;
	}

	public String getFilePathAtPosition(int pos){
		return orderedEntries.get(pos).path;
	}
	
	public Entry getEntryAtPosition(int pos){
		return orderedEntries.get(pos);
	}
	
	public String getMimeType(int pos){
		return orderedEntries.get(pos).mimeType;
	}

	
	public List<String>getOrderedNames(){
		return nameList;
	}

	
	public List<String> getOrderedMimeTypes(){
		return mimeTypeList;
	}
	
	
	/**
	 * Each listing replaces the previous one in the three lists. Entries, names and mime types
	 * share one index per position.
	 */
	public void listFiles(String dirPath) throws Exception {

		Log.i(TAG, "List files for dropbox in path " + dirPath);
		orderedEntries.clear();
		nameList.clear();
		mimeTypeList.clear();
		
		if (dirPath == null)
			dirPath = "/";

		if (!dirPath.equals("/")) {

			Entry en = new Entry();
			// For "/a/b" the parent entry points to "/a", and for "/a" it points to "/".
			en.path = (new File(dirPath)).getParentFile().getPath();
			en.isDir = true;
			orderedEntries.add(en);
			nameList.add("../");
			// A null MIME type keeps the three lists aligned by index.
			mimeTypeList.add(null);
			
			en = new Entry();
			en.path = "/";
			en.isDir = true;
			orderedEntries.add(en);
			nameList.add("/");
			mimeTypeList.add(null);

		}

		// Failures propagate to the caller, leaving the lists with only the navigation entries.
		List<Entry> allEntries = mDBApi.metadata(dirPath, -1, null, true, null).contents;
	
		Log.i(TAG, "List files for dropbox in path :" + allEntries.size());
		
		List<Entry> tempEntries = new ArrayList<Entry>();

		for (Entry en : allEntries) 
			if (en.isDir) 
				tempEntries.add(en);

		// Sorting folders and files separately is what places every folder ahead of every file.
		Collections.sort(tempEntries, new EntryComparator());

		orderedEntries.addAll(tempEntries);

		tempEntries = new ArrayList<Entry>();

		for (Entry en : allEntries) 
			if (!en.isDir) 
				tempEntries.add(en);

		Collections.sort(tempEntries, new EntryComparator());

		orderedEntries.addAll(tempEntries);
		
		Iterator<Entry> it = orderedEntries.iterator();

		// skip the navigation entries whose names were already added
		if(nameList.size()==2){
			if(it.hasNext())
				it.next(); 
			if(it.hasNext())
				it.next(); 
		}
		
		// Names are built after the entries so that positions in nameList match positions in
		// orderedEntries.
		for (; it.hasNext();) {
			Entry fl = it.next();
			nameList.add(fl.fileName() + (fl.isDir  ? "/" : ""));
			Log.i(TAG, "Mimetype added is : " + fl.mimeType);
			mimeTypeList.add(fl.mimeType);
		}

	
	}
	
	public class EntryComparator implements Comparator<Entry> {

		public int compare(Entry obj1, Entry obj2) {

			// Entries or names that are null compare as equal, so the stable sort keeps them in
			// their listed order.
			if (obj1 != null && obj2 != null && obj1.fileName() != null && obj2.fileName() != null)
			return obj1.fileName().compareToIgnoreCase(obj2.fileName());
			else
				return 0;
		}
	}
}
