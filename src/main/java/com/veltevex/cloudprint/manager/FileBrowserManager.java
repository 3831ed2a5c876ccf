/*
 * Builds a listing of one directory as two parallel lists: labels in item and full paths in paths,
 * matched by index. getPathAtPosition maps a chosen position back to its path. Each ListFiles call
 * replaces both lists, so positions taken from an earlier listing may point elsewhere. Below the
 * root, the listing starts with entries for the root and the parent directory. Readable
 * subdirectories come next, then files that pass ProjectFilter, each group sorted by lowercase
 * name.
 */
package com.veltevex.cloudprint.manager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FileBrowserManager {
	ArrayList<String> item = new ArrayList<String>();
	/**
	 * Used when ListFiles gets null. It is compared by exact string equality, so "/sdcard/" counts
	 * as not the root.
	 */
	private String root = "/sdcard";
	ArrayList<String> paths = new ArrayList<String>();

	/**
	 * Throws IndexOutOfBoundsException for a position outside the current paths list.
	 */
	public String getPathAtPosition(int position) {
		return paths.get(position);
	}

	public ArrayList<String> getItem() {
		return item;
	}

	public void setItem(ArrayList<String> item) {
		this.item = item;
	}

	public ArrayList<String> getPaths() {
		return paths;
	}

	public void setPaths(ArrayList<String> paths) {
		this.paths = paths;
	}

	public void ListFiles(String path) {

		if(path == null) path = root;

		ArrayList<String> fileItem = new ArrayList<String>(); 
		ArrayList<String> filePaths = new ArrayList<String>();
		ArrayList<String> dirItem = new ArrayList<String>();
		ArrayList<String> dirPaths = new ArrayList<String>();

		item = new ArrayList<String>();
		paths = new ArrayList<String>();

		int i;
		File f = new File(path);
		File[] files = f.listFiles(new ProjectFilter());
		// listFiles returns null when the directory can't be listed
		if(files == null) files = new File[0];

		// nao está na raiz
		if(!path.equals(root))
		{
			// Listing "/sdcard/Download" starts with "/sdcard" mapped to "/sdcard", then "../"
			// mapped to "/sdcard".
			item.add(root);
			paths.add(root);
			item.add("../");
			paths.add(f.getParent());
		}

		for(File file : files)
		{
			if(file.isDirectory())
			{
				// Unreadable directories are left out, while files are kept without a read check.
				if(file.canRead()){
					dirItem.add(file.getName()+"/");
					dirPaths.add(file.getPath());
				}
			}
			else
			{
				filePaths.add(file.getPath());
				fileItem.add(file.getName());
			}
		}

		//ordena os strings em ordem alfabetica
		for(int k = 0; k < fileItem.size(); k++){
			// This is a bubble sort. Each swap of names is mirrored in filePaths so the pairs stay
			// aligned, e.g. "b.pdf","A.txt" becomes "A.txt","b.pdf".
			for (i = 0; i < fileItem.size()-1; i++){
				if(fileItem.get(i).toLowerCase().compareTo(fileItem.get(i+1).toLowerCase()) > 0){
					String tempWord = fileItem.get(i);
					fileItem.set(i, fileItem.get(i+1));
					fileItem.set(i+1, tempWord);

					tempWord = filePaths.get(i);
					filePaths.set(i, filePaths.get(i+1));
					filePaths.set(i+1, tempWord);
				}
			}
		}
		for(int k = 0; k < dirItem.size(); k++){
			for (i = 0; i < dirItem.size()-1; i++){
				if(dirItem.get(i).toLowerCase().compareTo(dirItem.get(i+1).toLowerCase()) > 0){
					String tempWord = dirItem.get(i);
					dirItem.set(i, dirItem.get(i+1));
					dirItem.set(i+1, tempWord);

					tempWord = dirPaths.get(i);
					dirPaths.set(i, dirPaths.get(i+1));
					dirPaths.set(i+1, tempWord);
				}
			}
		}


		// Directories go before files, and both come after the root and parent entries.
		item.addAll(dirItem); item.addAll(fileItem);
		paths.addAll(dirPaths); paths.addAll(filePaths);
	}

	class ProjectFilter implements FileFilter {
		private String[] extension = { "pdf", "jpg", "jpeg", "docx",  "ods", "xls", "xlsx", "ppt", "odp", "txt", "doc", "xps", "png", "html"};
		public boolean accept(File pathname) {
			// Directories always pass so they can be browsed; readability is checked later in
			// ListFiles.
			if (pathname.isDirectory()) {
				return true;
			}
			// A name passes if, in lowercase, it ends with any listed string, so "REPORT.PDF"
			// passes; no dot is required.
			String path = pathname.getName().toLowerCase();
			for (String anExt : extension) {
				if (path.endsWith(anExt)) {
					return true;
				}
			}
			return false;
		}
	}
}
