/*
 * Accepts every directory and any file whose lowercase name ends with one of the listed
 * extensions.
 */
package com.veltevex.cloudprint.fileprovider;

import java.io.File;
import java.io.FileFilter;

public class SupportedFileFilter implements FileFilter {
	private String[] extension = {"pdf", "jpg","jpeg","docx","ods","xls","xlsx", "ppt", "pptx", "odp", "odt", "txt", "doc", "xps", "png", "html", "htm"};

	@Override
	public boolean accept(File pathname) {
		// accept only dirs & files of specific type
		if(pathname.isDirectory()){
			return true;
		}
		String filename = pathname.getName().toLowerCase();
		for(String ext : extension){
			// Matches a plain suffix without the dot, so "notepdf" passes too.
			if(filename.endsWith(ext)){
				return true;
			}
		}
		return false;
	}

}
