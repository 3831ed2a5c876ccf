/*
 * Stores cloud printers in a single SQLite table, one row per printer, and converts between rows
 * and Printer objects. Every public method opens the database itself and closes it, together with
 * any cursor, in a finally block through closeConnectionToDB, so callers hold no connection
 * between calls. Writes go through getValuesFromPrinter, which flattens a Printer into column
 * values. Reads go through getPrinterFromCursor, which rebuilds one Printer from the current
 * cursor row. addOrUpdatePrinter is the upsert entry point: it checks whether the id is stored,
 * then either merges and updates or inserts. Errors are logged and turned into empty, null, zero
 * or false results instead of being thrown.
 */
package com.veltevex.cloudprint.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.provider.BaseColumns;

import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Printer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Open helper for the printer table. The schema version drives onCreate and onUpgrade, and
 * instances are cheap because getInstance builds a new one on each call.
 */
public class PrintersDB extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "printer";
	public static final String COLUMN_NAME_CREATE_TIME = "createtime";
	public static final String COLUMN_NAME_UPDATED_TIME = "updatetime";
	public static final String COLUMN_NAME_ACCESS_TIME = "accesstime";
	public static final String COLUMN_NAME_PRINTER_ID = "printerid";
	public static final String COLUMN_ACCOUNT_NAME = "accountname";
	public static final String COLUMN_PROXY_COLOR = "proxycolor";
	public static final String COLUMN_PRINTER_NAME = "printername";
	public static final String COLUMN_NAME_DESCRIPTION = "description";
	public static final String COLUMN_NAME_TYPE = "type";
	public static final String COLUMN_NAME_PROXY = "proxy";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_CAPSHASH = "capshash";
	
	/**
	 * Usage counters stored as INTEGER and read back with getInt; getValuesFromPrinter writes them
	 * on every insert and update.
	 */
	public static final String COLUMN_NAME_NUMBEROFDOCUMENTS = "numberofdocuments";
	public static final String COLUMN_NAME_NUMBEROfPAGES = "numberofpages";
	
	public static final String COLUMN_NAME_OWNERID = "ownerid";
	public static final String COLUMN_NAME_TAGS = "tags";
	public static final String COLUMN_NAME_CONNECTION_STATUS = "connectionstatus";
	public static final String COLUMN_NAME_CAPABILITIES = "capabilities";
	
	private static final String DATABASE_NAME = "clpprinters.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * the table and every stored printer.
	 */
	private static final int DATABASE_VERSION = 6;
	/**
	 * Columns are read back by name through getColumnIndexOrThrow, so their order here does not
	 * matter. Every column that getPrinterFromCursor reads must be listed, or the lookup throws
	 * and the row converts to null.
	 */
	private static final String[] READ_PRINTER_PROJECTION = { BaseColumns._ID, //0
		    	COLUMN_NAME_PRINTER_ID, //1
		    	COLUMN_PRINTER_NAME, //2
		    	COLUMN_NAME_DESCRIPTION, //3
		    	COLUMN_NAME_TYPE,  //4
		    	COLUMN_PROXY_COLOR, //5
		    	COLUMN_NAME_PROXY,  //6
		    	COLUMN_NAME_STATUS, //7
		    	COLUMN_NAME_CAPSHASH, //8
		    	COLUMN_NAME_CREATE_TIME, //9
		    	COLUMN_NAME_UPDATED_TIME, //10
		    	COLUMN_NAME_ACCESS_TIME,  //11
		    	COLUMN_NAME_NUMBEROFDOCUMENTS, //12
		    	COLUMN_NAME_NUMBEROfPAGES, //13
		    	COLUMN_NAME_TAGS, //14
		    	COLUMN_NAME_CONNECTION_STATUS,
		    	COLUMN_NAME_CAPABILITIES,
		    	COLUMN_NAME_OWNERID
		};
	
	/**
	 * Narrow projection for the existence check and the id listing, which only need the printer
	 * id.
	 */
	private static final String[] READ_PRINTER_ONLY_ID = { BaseColumns._ID,
    	COLUMN_NAME_PRINTER_ID
	};
	
	
	/**
	 * Narrow projection for getPrinterName, which reads only the name column.
	 */
	private static final String[] READ_PRINTER_ONLY_NAME = { BaseColumns._ID,
    	COLUMN_PRINTER_NAME
	};
	
	private Context context = null;
    
	/**
	 * The printer id column has no UNIQUE constraint. Rows stay one per id only because inserts go
	 * through addOrUpdatePrinter, which checks for an existing id first. Times and counters are
	 * INTEGER columns; tags are a comma-joined TEXT value.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
			    + COLUMN_NAME_PRINTER_ID + " TEXT," //1
			    + COLUMN_PRINTER_NAME + " TEXT," //2
			    + COLUMN_PROXY_COLOR + " INTEGER," //3
			    + COLUMN_NAME_DESCRIPTION + " TEXT," //4
			    + COLUMN_NAME_PROXY + " TEXT," // 5
			    + COLUMN_NAME_STATUS + " TEXT," //6
			    + COLUMN_NAME_TYPE + " TEXT," //7
			    + COLUMN_NAME_CAPSHASH + " TEXT," //8
			    + COLUMN_NAME_CREATE_TIME + " INTEGER," //9
			    + COLUMN_NAME_UPDATED_TIME + " INTEGER," //10 
			    + COLUMN_NAME_ACCESS_TIME + " INTEGER," //11
			    + COLUMN_NAME_NUMBEROFDOCUMENTS + " INTEGER," //12
			    + COLUMN_NAME_NUMBEROfPAGES + " INTEGER," //13
			    + COLUMN_NAME_TAGS + " TEXT, " //14
			    + COLUMN_NAME_CONNECTION_STATUS + " TEXT, " //15
			    + COLUMN_NAME_CAPABILITIES + " TEXT ," //16
			    + COLUMN_NAME_OWNERID +" TEXT );";  //17
	
	public PrintersDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context=context;
		
	}
	
	//Creates table
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the schema on first open; onUpgrade also calls this after dropping the table.
		db.execSQL(CREATE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(PrintersDB.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		
		// The table is dropped without migrating rows, so every version change starts from an
		// empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * Inserts a row for the printer. If a stored copy is found, it is merged in first so that the
	 * stored capabilities and proxy colour can survive. This method inserts without checking for
	 * an existing row, so repeated calls with the same id would add duplicate rows;
	 * addOrUpdatePrinter calls it only after printerExists returns false.
	 */
	private void addPrinter(Printer printer){
		Log.i(PrintersDB.class.getName(), "Adding printer   " + (printer!= null?printer.getId():"null")
				+ " type: " + printer.getType());
		Log.i(PrintersDB.class.getName(), "Saving printer:" + printer.getPrinterName());
		// getPrinter returns a freshly built empty Printer when no row matches, so this is null
		// only when reading the stored row failed. Otherwise the merge runs against whatever
		// getPrinter produced.
		Printer storedPrinter= getPrinter(printer.getId());
		if (storedPrinter!=null){
			Log.i(PrintersDB.class.getName(), "Updating printer:" + storedPrinter.getPrinterName());
			// merge stuff
			printer = mergePrinters(storedPrinter, printer);
		}
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			// Throws when the printer has no id. The catch below swallows that, so the insert is
			// skipped and only a log line records it.
			ContentValues values= getValuesFromPrinter(printer);
			db.insert(TABLE_NAME, 		//tablename
							null,    	//Nullcolumn hack
			        		values); 	//key/value
						
		}catch(Exception e){
			Log.i(CredentialsDB.class.getName(), "Error inserting item");
		}finally{
			closeConnectionToDB(db, null, "addprinter");
		}
	}

	/**
	 * Upsert entry point. An existing id is updated with the incoming printer merged over the
	 * stored one; an unknown id is inserted. The check and the write each open and close their own
	 * connection, so they are not one transaction.
	 */
	public void addOrUpdatePrinter(Printer printer){
		Log.i(CredentialsDB.class.getName(), "addOrUpdatePrinter for  " + (printer!= null?printer.getId():"null")  
				+" type: " + printer.getType());
			// printer is dereferenced here and in the log line above it, so a null printer ends in
			// a NullPointerException and not in the null branch of the log text.
			boolean exists = this.printerExists(printer.getId());
			if (exists){
				this.updatePrinter(mergePrinters(getPrinter(printer.getId()), printer));
			} else {
				this.addPrinter(printer);
			}
	}
	
	/**
	 * Looks up one printer by id with the full projection. Only the first matching row is used.
	 */
	public Printer getPrinter(String printerId){
		Log.i(CredentialsDB.class.getName(), "getPrinter for  " + printerId);
		 SQLiteDatabase db = this.getReadableDatabase();
		 // Starts as an empty Printer, so an id with no row returns this empty object and never
		 // null. Null is returned only when getPrinterFromCursor fails on a row that did match.
		 Printer printer= new Printer();
		 Cursor cursor = null;
		 try{
			 cursor = db.query(
		    		 TABLE_NAME,    						// 1  The table to query
		    		 READ_PRINTER_PROJECTION,     			// 2  The columns to return
		    		 PrintersDB.COLUMN_NAME_PRINTER_ID + "=?",  // 3  select columns
		             new String []{printerId}, 				// 4  select arguments
		             null,                                  // 5  group rows
		             null,                                  // 6  filter rows
		             null,                      			// 7  The sort order          
		             null
		             );
			 if (cursor!=null)
				 if (cursor.getCount()>0){
					 cursor.moveToFirst();
					 printer=  getPrinterFromCursor(cursor);
				 }
		 }catch(Exception e){
			 Log.e(CredentialsDB.class.getName(), "Error retrieving printer ", e);
		 } finally {
			 closeConnectionToDB(db, cursor, "getPrinter");
		 }
		    
        return printer;
	}
	
	/**
	 * Returns the stored name for an id, or null on any failure.
	 */
	public String getPrinterName(String printerId){
		Log.i(CredentialsDB.class.getName(), "getPrinter for  " + printerId);
		 SQLiteDatabase db = this.getReadableDatabase();
		 Cursor cr=null;
		 try {
			 cr = db.query(
		    		 TABLE_NAME,    						// 1  The table to query
		    		 READ_PRINTER_ONLY_NAME,     			// 2  The columns to return
		    		 PrintersDB.COLUMN_NAME_PRINTER_ID + "=?",  // 3  select columns
		             new String []{printerId }, 				// 4  select arguments
		             null,                                  // 5  group rows
		             null,                                  // 6  filter rows
		             null,                      			// 7  The sort order          
		             null
		             );
			 
			if (cr!=null){
				// With no matching row, moveToFirst leaves the cursor unpositioned and getString
				// throws. The catch logs that, and the method falls through to return null.
				cr.moveToFirst();
				return cr.getString(cr.getColumnIndexOrThrow(COLUMN_PRINTER_NAME));
			} 
		 }catch(Exception e){
			 Log.e(CredentialsDB.class.getName(), "Error retrieving printer ", e);
		 }finally {
			 closeConnectionToDB(db, cr, "getPrinter");
		 }
		    
        return null;
	}
	
	/**
	 * Loads every row into a map keyed by printer id. If two rows share an id, the later row read
	 * replaces the earlier one in the map.
	 */
	public HashMap<String, Printer> getAllPrinters(){
		HashMap<String, Printer> printers = new HashMap<String, Printer>();
		Log.i(PrintersDB.class.getName(), "getAllPrinters ");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		 try {
			 db = this.getReadableDatabase();
			 cursor = db.query(
		        TABLE_NAME,                      // The table to query
		        READ_PRINTER_PROJECTION,         // The columns to return
		        null,                          // The columns for the WHERE clause
		        null,                         // The values for the WHERE clause
		        null,                         // don't group the rows
		        null,                         // don't filter by row groups
		        null                          // The sort order
		    );
		 
		    if (cursor.moveToFirst()!=false){
			    do{
			    	// If a row fails to convert, getPrinterFromCursor returns null and getId
			    	// throws here. That ends the loop through the catch, and the map keeps only
			    	// the rows read before it.
			    	Printer printer= getPrinterFromCursor(cursor);
			      	printers.put(printer.getId(), printer);
			    } while (cursor.moveToNext());
		    }
		} catch(Exception e){
			Log.i(PrintersDB.class.getName(), "Error retrieving all printers", e);
		} finally {
			closeConnectionToDB(db, cursor, "getAllPrinters");
		}
		return printers;
		
	}
	
	/**
	 * Counts printers by loading every id, so a failed query counts as 0.
	 */
	public int getNumberOfPrinters(){
		Log.i(PrintersDB.class.getName(), "getNumberOfPrinters ");
		List<String> printerIds= getAllPrinterIds();
		return printerIds.size();
	}

	
	/**
	 * Returns every stored printer id in cursor order, duplicates included. On a query failure it
	 * returns the ids collected so far, possibly none.
	 */
	public List<String> getAllPrinterIds(){
		Log.i(PrintersDB.class.getName(), "getAllPrinterIds ");
		List<String> printerIds= new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		 try{
			 db = this.getReadableDatabase();
			 cursor = db.query(
		        TABLE_NAME,                      // The table to query
		        READ_PRINTER_ONLY_ID,         // The columns to return
		        null,                          // The columns for the WHERE clause
		        null,                         // The values for the WHERE clause
		        null,                         // don't group the rows
		        null,                         // don't filter by row groups
		        null                          // The sort order
		    );
			String id="";
		    if (cursor.moveToFirst()!=false){
			    do{
			    	id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PRINTER_ID));
			    	printerIds.add(id);
			    } while (cursor.moveToNext());
		    }
		 }catch(Exception e){
			 Log.i(CredentialsDB.class.getName(), "Error retrieving number of printers");
		 } finally {
			 closeConnectionToDB(db, cursor, "getNumberOfPrinters");
		 }
		return printerIds;
	}
	
	/**
	 * True only when at least one row has this id. Any error is logged and reported as false, so a
	 * failing query looks like a missing printer.
	 */
	public boolean printerExists(String id) {
		Log.i(CredentialsDB.class.getName(), "printerExists " + id);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			Log.i(CredentialsDB.class.getName(), "Printer " + id + " exists ");
			db = this.getReadableDatabase();
			cursor = db.query(
			        TABLE_NAME,                      // The table to query
			        READ_PRINTER_ONLY_ID,         // The columns to return
			        COLUMN_NAME_PRINTER_ID + "= ?",                          // The columns for the WHERE clause
			        new String[]{id},            // The values for the WHERE clause
			        null,                         // don't group the rows
			        null,                         // don't filter by row groups
			        null,                         // The sort order
			        null
			    );
			
			if (cursor!=null)
				cursor.moveToFirst();
			
			// If query returned null, getCount throws here. The catch turns that into the false
			// return.
			Log.i(CredentialsDB.class.getName(), "Printer " + id + " exists " + cursor.getCount());
			return cursor.getCount()>0;
		} 
		catch (Exception e) {
			Log.e(CredentialsDB.class.getName(), "Error retrieving item", e);
		} 
		finally {
			closeConnectionToDB(db, cursor, "printerExists");
		}
		return false;
	}

	/**
	 * Rewrites every column of the rows matching the printer id and returns how many rows changed.
	 * It returns 0 both when no row has that id and when the write fails, for example because the
	 * id is null.
	 */
	public int updatePrinter(Printer printer){
		Log.i(CredentialsDB.class.getName(), "updatePrinter for  " + (printer!= null?printer.getId():"null"));
		// Gets the data repository in write mode
		SQLiteDatabase db = null;
		try {
			int updatedRecords=0;
			db = this.getWritableDatabase();
			// update the values value
			ContentValues values= getValuesFromPrinter(printer);
			
			// The id comes from the printer itself, so a changed id would match no row and update
			// nothing.
			String where= COLUMN_NAME_PRINTER_ID + " = ?";

			updatedRecords = db.update(TABLE_NAME, values, where, 
		    		new String[]{printer.getId()});
			
			return updatedRecords;
		} 
		catch (Exception e) 
		{
			Log.i(CredentialsDB.class.getName(), "Error updating printer");
		} 
		finally {
			closeConnectionToDB(db,null, "updatePrinter");
		}
		return 0;
	}
	
	/**
	 * Changes only the name column of the matching rows and leaves every other field as stored. It
	 * returns the number of rows changed, which is 0 for an unknown id or on failure.
	 */
	public int renamePrinter(String printerId, String newName){
		Log.i(CredentialsDB.class.getName(), "renaming Printer  " + printerId + " to:" + newName);
		// Gets the data repository in write mode
		SQLiteDatabase db = null;
		try {
			int updatedRecords=0;
			db = this.getWritableDatabase();
			// update the values value
			ContentValues values= new ContentValues();
			values.put(COLUMN_PRINTER_NAME, newName);
			
			String where= COLUMN_NAME_PRINTER_ID + " = ?";

			updatedRecords = db.update(TABLE_NAME, values, where, 
		    		new String[]{printerId});
			
			return updatedRecords;
		} 
		catch (Exception e) 
		{
			Log.i(CredentialsDB.class.getName(), "Error updating printer");
		} 
		finally {
			closeConnectionToDB(db,null, "updatePrinter");
		}
		return 0;
	}

	/**
	 * Removes every row with the given id. It returns true when at least one row went, and false
	 * when none matched or the delete failed.
	 */
	public boolean deletePrinter(String printerKey){
		Log.i(PrintersDB.class.getName(), "deletePrinter for  " + printerKey);
		// Gets the data repository in write mode
		SQLiteDatabase db = null;
		try {
			
			boolean deletedRecords=false;
			Log.i(PrintersDB.class.getName(), "Removing printer from db for " + printerKey );
			
			db = this.getWritableDatabase();

			// specifying criteria for delete 
			String whereClause = COLUMN_NAME_PRINTER_ID + " = ?";
			// deleting row
			int delete = db.delete(TABLE_NAME, //table name
	           whereClause,                   // selections
	            new String[] { printerKey });    // selection args
			
			Log.i(PrintersDB.class.getName(), "Printers deleted :" + delete);
			deletedRecords=delete>0;

			return deletedRecords;
		} 
		catch (Exception e) {
			Log.i(CredentialsDB.class.getName(), "Error updating item");
		} finally {
			closeConnectionToDB(db,null, "deletePrinter");
		}
		return false;
	}
	
/**
 * Empties the table. The null where clause deletes every row. It returns false when the table was
 * already empty as well as on failure.
 */
public boolean deleteAllPrinters(){
		Log.i(PrintersDB.class.getName(), "deletePrinter for all ");
		// Gets the data repository in write mode
		SQLiteDatabase db = null;
		try {
			
			boolean deletedRecords=false;
			
			db = this.getWritableDatabase();

			// deleting all rows
			int delete = db.delete(TABLE_NAME, //table name
	           null,                   // selections
	            null);    // selection args
			
			Log.i(PrintersDB.class.getName(), "Printers deleted :" + delete);
			deletedRecords=delete>0;

			return deletedRecords;
		} 
		catch (Exception e) {
			Log.i(CredentialsDB.class.getName(), "Error updating item");
		} finally {
			closeConnectionToDB(db,null, "deletePrinter");
		}
		return false;
	}

	
	/**
	 * Rebuilds a Printer from the current cursor row. The cursor must already be positioned on a
	 * row and must carry every column read here. Any failure, such as a missing column, is logged
	 * and returns null instead of a partly filled object.
	 */
	private static Printer getPrinterFromCursor(Cursor cursor){
		Printer printer = null;
		try{
			printer = new Printer();
			
			printer.setId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PRINTER_ID)));
			printer.setPrinterName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PRINTER_NAME)));
			// getInt and getLong return 0 for NULL cells, so a missing colour, time or counter
			// comes back as 0.
			printer.setProxyColor(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROXY_COLOR)));
			printer.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_DESCRIPTION)));
			printer.setType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_TYPE)));
			printer.setProxy(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PROXY)));
			printer.setStatus(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_STATUS)));
			printer.setCapsHash(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CAPSHASH)));
			printer.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATE_TIME)));
			printer.setUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_UPDATED_TIME)));
			printer.setAccessTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_ACCESS_TIME)));
			printer.setNumberOfDocuments(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_NUMBEROFDOCUMENTS)));
			printer.setNumberOfPages(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_NUMBEROfPAGES)));
			printer.setConnectionStatus(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CONNECTION_STATUS)));
			printer.setOwner(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_OWNERID)));
			
			
			String tags 	= cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_TAGS));
			
			if (tags!=null){
				// Reverses the comma join in getValuesFromPrinter. For example, stored "a,b,"
				// splits to a and b, because split drops trailing empty strings. A stored empty
				// string splits to one empty element, so it adds a single empty tag.
				String[] split = tags.split(Pattern.quote(","));
				for (String tag:split){
					printer.addPrinterTag(tag);
				}
			}
			
			printer.setPrinterJsonCapabilities(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CAPABILITIES)));
			
		}catch (Exception e) {
			Log.e(PrintersDB.class.getName(), "Error retrieving printer from cursor " , e);
			return null;
		}
		return printer;
	}
	
	/**
	 * Closes the database first and then the cursor. Each close has its own try, so a failure
	 * closing one still lets the other close. Either argument may be null.
	 */
	private void closeConnectionToDB(SQLiteDatabase db, Cursor cursor, String action){
		if (db!= null){
			try{
				db.close();
			}catch(Exception e){
				Log.i(CredentialsDB.class.getName(), "Error closing db on " + action, e);
			}
		}
		
		if (cursor!=null){
			try{
			cursor.close();
			}catch(Exception e){
				Log.i(CredentialsDB.class.getName(), "Error closing cursor on " + action, e);
			}
		}
		
	}
	
	/**
	 * Throws when the printer id is null, so callers treat that as a failed write.
	 */
	private ContentValues getValuesFromPrinter(Printer printer) throws Exception{
		// Every column is put explicitly below, even when the getter returns null. The key
		// therefore exists with a null value, which affects the containsKey checks further down.
		ContentValues values = new ContentValues();

		values.put(COLUMN_NAME_PRINTER_ID, printer.getId());
		values.put(COLUMN_PRINTER_NAME, printer.getPrinterName());
		values.put(COLUMN_PROXY_COLOR, printer.getProxyColor());
		values.put(COLUMN_NAME_DESCRIPTION, printer.getDescription());
		values.put(COLUMN_NAME_TYPE, printer.getType());
		values.put(COLUMN_NAME_PROXY, printer.getProxy());
		values.put(COLUMN_NAME_STATUS, printer.getStatus());
		values.put(COLUMN_NAME_CAPSHASH, printer.getCapsHash());
		values.put(COLUMN_NAME_CREATE_TIME, printer.getCreateTime());
		values.put(COLUMN_NAME_UPDATED_TIME, printer.getUpdateTime());
		values.put(COLUMN_NAME_ACCESS_TIME, printer.getAccessTime());
		values.put(COLUMN_NAME_NUMBEROFDOCUMENTS, printer.getNumberOfDocuments());
		values.put(COLUMN_NAME_NUMBEROfPAGES, printer.getNumberOfPages());
		values.put(COLUMN_NAME_OWNERID, printer.getOwner());
		
		// Joins the tags with a comma after each one. For example, a and b become "a,b,", and no
		// tags become an empty string. Tags that contain commas would split into more tags on
		// read.
		StringBuilder sb= new StringBuilder();
			for (String tag: printer.getPrinterTags()){
				sb.append(tag).append(",");
		}
		values.put(COLUMN_NAME_TAGS, sb.toString());
		values.put(COLUMN_NAME_CONNECTION_STATUS, printer.getConnectionStatus());
		values.put(COLUMN_NAME_CAPABILITIES, printer.getPrinterJsonCapabilities());
		
		if (!values.containsKey(COLUMN_PROXY_COLOR))
			values.put(COLUMN_PROXY_COLOR, Color.RED);
		if (!values.containsKey(COLUMN_NAME_CAPABILITIES))
			values.put(COLUMN_NAME_CAPABILITIES, "{}");
		// Checks the value and not just the key, because the id key was always put above, even
		// when it is null.
		if (values.getAsString(COLUMN_NAME_PRINTER_ID) == null){
			Log.e(PrintersDB.class.getName(), "Impossible to insert printer without id");
			throw new Exception("Printer has no id...");
		}
		
		
		if (!values.containsKey(COLUMN_PRINTER_NAME))
			values.put(COLUMN_PRINTER_NAME, Resources.getSystem().getString(android.R.string.untitled));
		if (!values.containsKey(COLUMN_NAME_DESCRIPTION))
			values.put(COLUMN_NAME_DESCRIPTION, Resources.getSystem().getString(android.R.string.untitled));
		if (!values.containsKey(COLUMN_NAME_TYPE))
			values.put(COLUMN_NAME_TYPE, Resources.getSystem().getString(android.R.string.untitled));
		if (!values.containsKey(COLUMN_NAME_PROXY))
			values.put(COLUMN_NAME_PROXY, Resources.getSystem().getString(android.R.string.untitled));
		if (!values.containsKey(COLUMN_NAME_STATUS))
			values.put(COLUMN_NAME_STATUS, Resources.getSystem().getString(android.R.string.untitled));
		if (!values.containsKey(COLUMN_NAME_CAPSHASH))
			values.put(COLUMN_NAME_CAPSHASH, Resources.getSystem().getString(android.R.string.untitled));
		if (!values.containsKey(COLUMN_NAME_CREATE_TIME)){
				values.put(COLUMN_NAME_CREATE_TIME,  System.currentTimeMillis());
		}
		// One timestamp is shared so that the update and access times match when both are filled
		// here.
		Long time = System.currentTimeMillis();
		if (!values.containsKey(COLUMN_NAME_UPDATED_TIME))
			values.put(COLUMN_NAME_UPDATED_TIME, time);
		if (!values.containsKey(COLUMN_NAME_ACCESS_TIME))
			values.put(COLUMN_NAME_ACCESS_TIME, time);
		
		if (!values.containsKey(COLUMN_NAME_NUMBEROFDOCUMENTS))
			values.put(COLUMN_NAME_NUMBEROFDOCUMENTS, 0);
		if (!values.containsKey(COLUMN_NAME_NUMBEROfPAGES))
			values.put(COLUMN_NAME_NUMBEROfPAGES, 0);

		if (!values.containsKey(COLUMN_NAME_TAGS))
			values.put(COLUMN_NAME_TAGS, Resources.getSystem().getString(android.R.string.untitled));
		if (!values.containsKey(COLUMN_NAME_CONNECTION_STATUS))
			values.put(COLUMN_NAME_CONNECTION_STATUS, Resources.getSystem().getString(android.R.string.untitled));
		
		if (!values.containsKey(COLUMN_NAME_OWNERID))
			values.put(COLUMN_NAME_OWNERID, Resources.getSystem().getString(android.R.string.untitled));
		
		return values;
	}

	/**
	 * Returns a new helper on every call; nothing is cached or shared between callers.
	 */
	public static PrintersDB getInstance(Context context) {
		return new PrintersDB(context);
	}

	/**
	 * Folds stored values into the incoming printer and returns that same incoming object, now
	 * changed. For example, incoming capabilities of "{}" are shorter than 5 characters, so the
	 * stored capabilities replace them. A stored proxy colour other than 0 always overrides the
	 * incoming colour. All other fields keep their incoming values.
	 */
	private static Printer mergePrinters(Printer pfrom, Printer pto){
		// Both arguments are dereferenced here, so a null stored or incoming printer throws before
		// any merge happens.
		Log.i(PrintersDB.class.getName(), "Properties printer:" + pfrom.getPrinterJsonCapabilities());
		Log.i(PrintersDB.class.getName(), "Properties printer:" + pto.getPrinterJsonCapabilities());
		if (pto.getPrinterJsonCapabilities() == null || pto.getPrinterJsonCapabilities().length() < 5)
			pto.setPrinterJsonCapabilities(pfrom.getPrinterJsonCapabilities());
		if (!(pfrom.getProxyColor() == 0))
			pto.setProxyColor(pfrom.getProxyColor());
				
		return pto;
	}
}
