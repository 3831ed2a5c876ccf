package com.veltevex.cloudprint;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Expose printer database Serialization
 */
public final class PrinterDBItem {

	/** Authority of the content provider */
	public static final String AUTHORITY = "com.veltevex.cloudprint.printer";

	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Static fields initialize in textual order. buildUriMatcher reads only compile-time
	 * constants, so its position relative to BASE_URI doesn't matter.
	 */
	public static final UriMatcher URI_MATCHER = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {

		// A URI that matches neither pattern below yields NO_MATCH (-1).
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// .../printers maps to PATH_TOKEN (100), meaning the whole table.
		matcher.addURI(AUTHORITY, Printer.PATH, Printer.PATH_TOKEN);
		// The * wildcard matches any single text segment, so .../printers/abc maps to
		// PRINTER_ID_PATH_POSITION (200). Ids need not be numeric, as they would be with #.
		matcher.addURI(AUTHORITY, Printer.PATH_FOR_ID, Printer.PRINTER_ID_PATH_POSITION);
		return matcher;

	}

	/** Do not instantiate */
	private PrinterDBItem() {

	}

	/**
	 * Columns of the printer table
	 */
	public static class Printer implements BaseColumns {
		
		/** TABLE_NAME */
		public static final String TABLE_NAME = "printer";

		/** Table contents for map entries */
		public static final String PATH = "printers";

		/** Table contents for single map entry */
		public static final String PATH_FOR_ID = "printers/*";

		/** Table contents for map entries: PATH_TOKEN */
		public static final int PATH_TOKEN = 100;

		/** Table contents for single map entry */
		public static final int PRINTER_ID_PATH_POSITION = 200;

		/** Printer name */
		public static final String COLUMN_PRINTER_NAME = "printername";
		/** Account name */
		public static final String COLUMN_ACCOUNT_NAME = "accountname";

		/** URI for the row contents */
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH)
				.build();

		/** URI for a printer id contents */
		public static final Uri CONTENT_URI_ID = BASE_URI.buildUpon()
				.appendEncodedPath(PATH_FOR_ID).build();

		/** The mime type of the directory of items */
		public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.cloudprint.printers";

		/** The mime type of a single item */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.cloudprint.printer";

		/** Default sort order for printer */
		public static final String DEFAULT_SORT_ORDER = Printer.COLUMN_NAME_ACCESS_TIME + " DESC";

		/** unique id column */
		public static final String COLUMN_NAME_PRINTER_ID = "printerid";


		/** Proxy */
		public static final String COLUMN_NAME_PROXY = "proxy";

		/** Description of the printer device */
		public static final String COLUMN_NAME_DESCRIPTION = "description";
		
		/** Connection status */
		public static final String COLUMN_NAME_CONNECTION_STATUS = "connectionstatus";

		/** Status of the device */
		public static final String COLUMN_NAME_STATUS = "status";

		/** Type of the device */
		public static final String COLUMN_NAME_TYPE = "type";

		/** Proxy color */
		public static final String COLUMN_PROXY_COLOR = "proxycolor";

		/** Printer tags */
		public static final String COLUMN_NAME_TAGS = "tags";

		/** Printer capabilities */
		public static final String COLUMN_NAME_CAPABILITIES = "capabilities";

		/** capabilities hash */
		public static final String COLUMN_NAME_CAPSHASH = "capshash";
		
		/** CreateTime */
		public static final String COLUMN_NAME_CREATE_TIME = "createtime";
		
		/** UpdateTime */
		public static final String COLUMN_NAME_UPDATED_TIME = "updatetime";
		
		/** accessTime */
		public static final String COLUMN_NAME_ACCESS_TIME = "accesstime";
		
		/** number of documents */
		public static final String COLUMN_NAME_NUMBEROFDOCUMENTS = "numberofdocuments";
		
		/** number of pages */
		public static final String COLUMN_NAME_NUMBEROfPAGES = "numberofpages";
		

	}

}
