/*
 * Lists one local directory at a time into two parallel lists: orderedFiles holds the File for
 * each row and nameList its label, so label i matches the File the position accessors read.
 * listFiles must run before any accessor, since both lists start empty and each listing replaces
 * them.
 */
package com.veltevex.cloudprint.fileprovider;

import android.os.Environment;

import com.veltevex.cloudprint.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FileSystemProvider extends GenericFileProvider {

	public static final String TAG = "cloudprint:"
			+ FileSystemProvider.class.getSimpleName();
	private List<File> orderedFiles = new ArrayList<File>();
	private File[] files = null;
	private String ROOT1 = "/sdcard";
	private String ROOT2 = "/sdcard-ext";
	private String ROOT3 = "/";
	private List<String> nameList = new ArrayList<String>();
	private String rootPath = ROOT3;
	/**
	 * Picks the first existing of /sdcard, then /sdcard-ext, else "/"; this root serves a null
	 * dirpath and the "/" row.
	 */
	public FileSystemProvider(){
		if(new File(ROOT1).exists()){
			this.rootPath = ROOT1;
		}else if (new File(ROOT2).exists()){
			this.rootPath = ROOT2;
		}else{
			this.rootPath = ROOT3;
		}
		Log.i(TAG, "getExternalStorageState    :"+Environment.getExternalStorageState());
		Log.i(TAG, "getExternalStorageDirectory:"+Environment.getExternalStorageDirectory());
		Log.i(TAG, "getRootDirectory           :"+Environment.getRootDirectory());
		Log.i(TAG, "getDataDirectory           :"+Environment.getDataDirectory());
		Log.i(TAG, "getDownloadCacheDirectory  :"+Environment.getDownloadCacheDirectory());

	}
	
	@Override
	public long getFileSizeAtPosition(int i) {
		return orderedFiles.get(i).length();
	}

	@Override
	public boolean isDir(int i) {
		return orderedFiles.get(i).isDirectory();
	}

	@Override
	public String getFilePathAtPosition(int i) {
		return orderedFiles.get(i).getPath();
	}
	

	@Override
	public String getName(int position) {
		// Returns the full path, not the bare name; the label shown comes from getOrderedNames.
		return orderedFiles.get(position).getPath();
	}

	@Override
	public List<String> getOrderedNames() {
		return nameList;
	}

	@Override
	public void listFiles(String dirpath) {
		Log.i(TAG, "dirpath:"+dirpath);
		Log.i(TAG, ROOT1 + " exists:"+new File(ROOT1).exists());
		Log.i(TAG, ROOT2 + " exists:"+new File(ROOT2).exists());
		Log.i(TAG, ROOT3 + " exists:"+new File(ROOT3).exists());
		if(null == dirpath){
			dirpath = rootPath;
		}
		File dir = new File(dirpath);
		// Null when dirpath is not a readable directory; the filter keeps directories and
		// supported extensions only.
		files = dir.listFiles(new SupportedFileFilter());
		// Each listing replaces the previous one.
		orderedFiles.clear();
		nameList.clear();
		// Except for a readable "/", the first two entries are the parent ("../", "/" itself for
		// "/") and the root ("/"). If the listing fails, these are the only entries added.
		if(!dirpath.equals("/") || files == null){
			// A path with no parent, such as a relative single name, becomes its own "../" entry.
			// The "/" row points at rootPath, so with /sdcard present it leads there, not to the
			// file system root.
			orderedFiles.add(dir.getParentFile() != null ? dir.getParentFile() : dir);
			nameList.add("../");
			orderedFiles.add(new File(rootPath));
			nameList.add("/");
		}
		if(files != null){
			List<File> folders = new ArrayList<File>();
            for (final File f : files) {
                if (f.isDirectory() && f.canRead()) {
                    folders.add(f);
                }
            }
            // Directories come first, then files, each sorted by name ignoring case; unreadable
            // entries are dropped. For /sdcard/Docs holding b.pdf and A/, the order is parent,
            // root, A, b.pdf.
            Collections.sort(folders, new FileComparator());
            orderedFiles.addAll(folders);
            
            List<File> nonfolders = new ArrayList<File>();
            for (final File f : files) {
                if (!f.isDirectory() && f.canRead()) {
                	nonfolders.add(f);
                }
            }
            Collections.sort(nonfolders, new FileComparator());
            orderedFiles.addAll(nonfolders);
			
			// skip the parent and root entries, which already have names
			Iterator<File> it = orderedFiles.iterator();
			// nameList holds 2 here only when the header rows were added, so the iterator skips
			// their Files and labels stay aligned by index.
			if(nameList.size() == 2 && it.hasNext()){
				it.next();
				if(it.hasNext()){
					it.next();
				}
			}
			while(it.hasNext()){
				File f = it.next();
				// Directory labels get a trailing slash, e.g. "A/" beside "b.pdf".
				nameList.add(f.getName() + (f.isDirectory()?"/":""));
			}
		}
	}
	
	/**
	 * Compare files ignoring cases
	 */
	public class FileComparator implements Comparator<File>{
	    @Override
	    public int compare(File f1, File f2)
	    {
	        // "a.pdf" and "A.PDF" compare equal, so the stable sort keeps their listing order; a
	        // null argument also counts as equal.
	        if( f1== null || f2 == null )
	            return 0;

	        if( f1.getName() == null || f2.getName() == null )
	            return 0;

	        return f1.getName().compareToIgnoreCase(f2.getName());
	    }
	}
	

}
