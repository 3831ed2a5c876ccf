/*
 * Defines a directory lister: listFiles fills a listing, then the position methods and
 * getOrderedNames read its rows by index.
 */
package com.veltevex.cloudprint.fileprovider;

import java.util.List;

public abstract class GenericFileProvider {
	
	public abstract long getFileSizeAtPosition(int i);
	public abstract boolean isDir(int i);
	public abstract String getFilePathAtPosition(int i);
	public abstract String getName(int i);
	public abstract void listFiles(String dirpath)throws Exception;

	public abstract List<String> getOrderedNames();

}
