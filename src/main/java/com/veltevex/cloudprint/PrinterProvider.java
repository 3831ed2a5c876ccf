/*
 * Stores printers in one SQLite table, "printer", and exposes it as a content provider on a
 * whole-table path and a single-row "printers/#" path. Static helpers reach that table through a
 * ContentResolver. They turn rows into Printer objects with getPrinterFromCursor, and turn Printer
 * objects back into ContentValues in savePrinter and renamePrinter. Both of those delete the rows
 * for a printer id and then insert a fresh row. query registers cursors for change notification,
 * and insert, update and delete fire notifyChange so those cursors learn of writes. DatabaseHelper
 * builds the schema on first open and drops it on a version change.
 */
package com.veltevex.cloudprint;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Printer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Content provider storing the known printers in a local SQLite database.
 */
public class PrinterProvider extends ContentProvider {

    /**
     * Log tag used by every log line in this class, including the database helper's upgrade
     * warning.
     */
    public static final String TAG = "cloudprint:" + PrinterProvider.class.getSimpleName();

    private static final String DATABASE_NAME = "clpprinters.db";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it runs onUpgrade, which drops the
     * printer table and every row in it.
     */
    private static final int DATABASE_VERSION = 6;
    /**
     * Match code for the whole-table path; operations under it apply the caller's selection to all
     * rows.
     */
    private static final int PRINTERS = 1;
    /**
     * Match code for a single-row path whose numeric last segment is the _id, which is added to
     * the caller's selection with AND.
     */
    private static final int PRINTER_ID = 2;
    /**
     * Columns read by getPrinterFromCursor, used by getprinterById and getAllPrintes; that method
     * looks each column up with getColumnIndexOrThrow, so dropping one here makes it throw.
     */
    private static final String[] READ_PRINTER_PROJECTION = new String[]{
            "_id",
            "printerid",
            "printername",
            "description",
            "type",
            "proxycolor",
            "proxy",
            "status",
            "capshash",
            "createtime",
            "updatetime",
            "accesstime",
            "numberofdocuments",
            "numberofpages",
            "tags",
            "connectionstatus",
            "capabilities"
    };
    /**
     * Narrow projection for getprinterNameById, which reads only printername from the row.
     */
    private static final String[] READ_PRINTER_NAME_PROJECTION = new String[]{
            "_id",
            "printerid",
            "printername"
    };
    /**
     * Projection for counting and listing; getNumberOfPrinters uses only the row count and
     * getAllPrinterIds reads printerid.
     */
    private static final String[] READ_PRINTER_IDS_PROJECTION = new String[]{
            "_id",
            "printerid",
    };

    private static final String[] READ_PRINTER_PROJECTION_BIG = new String[]{
            "_id",
            "printerid",
            "printername",
            "description",
            "type",
            "proxycolor",
            "proxy",
            "status",
            "capshash",
            "createtime",
            "updatetime",
            "accesstime",
            "numberofdocuments",
            "numberofpages",
            "tags",
            "connectionstatus",
            "capabilities"
    };

    /**
     * Projection passed by printerExists(Context, Printer); only whether a first row exists is
     * used, not any column value.
     */
    private static final String[] CHECKIFEXISTS_PROJECTTION = new String[]{
            "_id",
            "printerid",
            "printername",
            "description",
            "type",
            "proxycolor",
            "proxy",
            "status",
            "capshash",
            "createtime",
            "updatetime",
            "accesstime",
            "numberofdocuments",
            "numberofpages",
            "tags",
            "connectionstatus",
            "capabilities"
    };
    /**
     * Filled in the static block; maps incoming URIs to PRINTERS or PRINTER_ID, and to no match
     * otherwise.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Identity map from requested column names to table columns, filled in the static block and
     * applied by query to limit which columns callers may name.
     */
    private static HashMap<String, String> sPrinterProjectionMap;
    /**
     * Created in onCreate; every provider operation asks it for a database, so none can run before
     * onCreate.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Only builds the helper; SQLiteOpenHelper opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call, so the schema is built on first use rather
     * than here.
     */
    public boolean onCreate() {

        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * For a single-row URI the _id condition goes into the builder's own where clause, which
     * SQLiteQueryBuilder joins to the caller's selection with AND, so a caller's selection can
     * only narrow that one row.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("printer");

        switch (sUriMatcher.match(uri)) {
            case PRINTERS:
                // With a projection map set, a null projection returns every mapped column, and
                // asking for a column that is not in the map makes the builder throw
                // IllegalArgumentException.
                qb.setProjectionMap(sPrinterProjectionMap);
                break;

            case PRINTER_ID:
                qb.setProjectionMap(sPrinterProjectionMap);
                // "printers/#": the row id is the second path segment
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // A null or empty sort order falls back to most recently accessed first; the static
        // helpers all pass null, so their cursors come back in this order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "accesstime DESC";
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Registers the cursor for change notifications on this URI, which insert, update and
        // delete fire through notifyChange.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * The dir type is returned for the whole table and the item type for a single "printers/#" row.
     * Any other URI throws.
     */
    public String getType(Uri uri) {
        String mimeType;
        switch (sUriMatcher.match(uri)) {
            case PRINTERS:
                mimeType = "vnd.android.cursor.dir/vnd.cloudprint.printers";
                break;
            case PRINTER_ID:
                mimeType = "vnd.android.cursor.item/vnd.cloudprint.printer";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mimeType;
    }

    /**
     * Writes defaults into the caller's ContentValues before inserting. The proxycolor and
     * capabilities defaults are set on every call, but a row is only written when printerid is
     * present; without printerid nothing is inserted and null is returned.
     */
    public Uri insert(Uri uri, ContentValues contentvalues) {
        Uri resultUri = null;
        // One timestamp is taken up front, so createtime, updatetime and accesstime all get the
        // same value when they are missing.
        Long now = Long.valueOf(System.currentTimeMillis());
        if (!contentvalues.containsKey("proxycolor")) {
            // Red becomes the stored color when none is given; because it is non-zero,
            // mergePrinters keeps it over whatever color a later savePrinter call brings.
            contentvalues.put("proxycolor", Color.RED);
        }

        if (!contentvalues.containsKey("capabilities")) {
            // The default is an empty JSON object; mergePrinters treats any capabilities string
            // shorter than five characters, such as this two-character one, as absent.
            contentvalues.put("capabilities", "{}");
        }

        // The remaining defaults apply only when a printer id is given: text columns get the
        // platform's "untitled" system string and the two counters start at zero.
        if (contentvalues.containsKey("printerid")) {
            if (!contentvalues.containsKey("printername")) {
                contentvalues.put("printername", Resources.getSystem().getString(android.R.string.untitled));
            }
            if (!contentvalues.containsKey("description")) {
                contentvalues.put("description", Resources.getSystem().getString(android.R.string.untitled));
            }
            if (!contentvalues.containsKey("type")) {
                contentvalues.put("type", Resources.getSystem().getString(android.R.string.untitled));
            }
            if (!contentvalues.containsKey("proxy")) {
                contentvalues.put("proxy", Resources.getSystem().getString(android.R.string.untitled));
            }
            if (!contentvalues.containsKey("status")) {
                contentvalues.put("status", Resources.getSystem().getString(android.R.string.untitled));
            }
            if (!contentvalues.containsKey("capshash")) {
                contentvalues.put("capshash", Resources.getSystem().getString(android.R.string.untitled));
            }
            if (!contentvalues.containsKey("createtime")) {
                contentvalues.put("createtime", now);
            }
            if (!contentvalues.containsKey("updatetime")) {
                contentvalues.put("updatetime", now);
            }
            if (!contentvalues.containsKey("accesstime")) {
                contentvalues.put("accesstime", now);
            }
            if (!contentvalues.containsKey("numberofdocuments")) {
                contentvalues.put("numberofdocuments", 0);
            }
            if (!contentvalues.containsKey("numberofpages")) {
                contentvalues.put("numberofpages", 0);
            }
            if (!contentvalues.containsKey("tags")) {
                contentvalues.put("tags", Resources.getSystem().getString(android.R.string.untitled));
            }

            if (!contentvalues.containsKey("connectionstatus")) {
                contentvalues.put("connectionstatus", Resources.getSystem().getString(android.R.string.untitled));
            }

            Log.i(TAG, "Inserting record");

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // The URI is matched against PrinterDBItem.URI_MATCHER; only its PATH_TOKEN is
            // accepted, and any other URI throws UnsupportedOperationException after the defaults
            // have already been written into contentvalues.
            int token = PrinterDBItem.URI_MATCHER.match(uri);
            switch (token) {
                case PrinterDBItem.Printer.PATH_TOKEN:
                    // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and
                    // that value becomes the last segment of the returned URI.
                    long id = db.insert("printer", null, contentvalues);

                    Log.i(TAG, "Record inserted :" + id);
                    // Fires the change that cursors registered in query listen for.
                    getContext().getContentResolver().notifyChange(uri, null);
                    // For example, a new row id of 12 yields CONTENT_URI with the path segment
                    // "12" appended.
                    resultUri = PrinterDBItem.Printer.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                    break;

                default:
                    throw new UnsupportedOperationException("URI: " + uri + " not supported.");
            }

        }
        return resultUri;


    }

    /**
     * For a single-row URI the _id from the path is put in front of the caller's clause:
     * "printers/7" with where "status = ?" becomes "_id = 7 AND status = ?", and whereArgs still
     * bind only to the caller's placeholders. Observers of the URI are notified even when no row
     * was deleted.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        switch (sUriMatcher.match(uri)) {
            case PRINTERS:
                count = db.delete("printer", where, whereArgs);
                break;
            case PRINTER_ID:
                String finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.delete("printer", finalWhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Works like delete: the whole-table URI applies the caller's clause as given, a single-row
     * URI puts "_id = n AND" in front of it, and notifyChange fires whatever the count.
     */
    public int update(Uri uri, ContentValues contentvalues, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case PRINTERS:
                count = db.update("printer", contentvalues, where, whereArgs);
                break;
            case PRINTER_ID:
                String finalWhere;
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.update("printer", contentvalues, finalWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    DatabaseHelper getOpenHelperForTest() {
        return mOpenHelper;
    }

    /**
     * Matches printerid with LIKE against the printer's id and returns true for one or more rows,
     * whereas printerExists(Context, String) needs exactly one.
     */
    public static boolean printerExists(Context context, Printer printr) {

        Cursor cursor = context.getContentResolver().query(PrinterDBItem.Printer.CONTENT_URI,
                CHECKIFEXISTS_PROJECTTION,
                "printerid" + " LIKE ?", new String[]{printr.getId()}, null);
        Log.i(TAG, "Printers found for id:" + printr.getId() + ": " + cursor.getCount());
        if (cursor.moveToFirst()) {
            Log.i(TAG, "Printer :" + printr.getId() + " exists ");
            // The cursor is closed on both branches before returning.
            closeConnections(cursor, "printerExists");
            return true;
        } else {
            closeConnections(cursor, "printerExists");
            return false;
        }
    }

    /**
     * Counts rows by fetching only the id columns across the whole table, with no selection.
     */
    public static int getNumberOfPrinters(Context context) {

        Cursor cursor = context.getContentResolver().query(PrinterDBItem.Printer.CONTENT_URI,
                READ_PRINTER_IDS_PROJECTION,
                null,
                null,
                null);
        int total = cursor.getCount();
        closeConnections(cursor, "getNumberOfPrinters");
        return total;
    }

    /**
     * Returns null unless exactly one row has this printerid, so zero or duplicate rows both give
     * null, which savePrinter treats as a new printer. An extra count query runs only to feed the
     * first log line.
     */
    public static Printer getprinterById(Context context, String id) {
        Printer printr = null;
        Log.i(TAG, "GetprinterById by id:" + id + " total:" + getNumberOfPrinters(context));
        Cursor cursor = context.getContentResolver().query(PrinterDBItem.Printer.CONTENT_URI,
                READ_PRINTER_PROJECTION,
                "printerid" + " = ? ",
                new String[]{id},
                null);
        Log.i(TAG, "URI:" + PrinterDBItem.Printer.CONTENT_URI + ""
                + "  clause : " + "printerid" + " like '" + id + "'");
        Log.i(TAG, "Printers found for id:" + id + ": " + cursor.getCount());

        if (cursor.getCount() == 1 && (cursor.moveToFirst())) {
            printr = getPrinterFromCursor(cursor);
        }
        closeConnections(cursor, "getprinterById");
        return printr;
    }


    /**
     * Exact-match existence check that, like getprinterById, is true only for a single row; two
     * rows with the same id give false.
     */
    public static boolean printerExists(Context context, String id) {

        Log.i(TAG, "printerExists by id:" + id);
        Cursor cursor = context.getContentResolver().query(PrinterDBItem.Printer.CONTENT_URI,
                READ_PRINTER_PROJECTION,
                "printerid" + " = ?",
                new String[]{id},
                null);
        Log.i(TAG, "URI:" + PrinterDBItem.Printer.CONTENT_URI + ""
                + "  clause : " + "printerid" + " like '" + id + "'");
        Log.i(TAG, "Printers found for id:" + id + ": " + cursor.getCount());

        boolean exists = false;
        if (cursor.getCount() == 1 && (cursor.moveToFirst())) {
            exists = true;
        }
        closeConnections(cursor, "printerExists");
        return exists;
    }

    /**
     * Returns the stored name when exactly one row has this printerid, and otherwise the empty
     * string it started with.
     */
    public static String getprinterNameById(Context context, String id) {
        String name = "";
        Log.i(TAG, "GetprinterNameById by id:" + id);
        Cursor cursor = context.getContentResolver().query(PrinterDBItem.Printer.CONTENT_URI,
                READ_PRINTER_NAME_PROJECTION,
                "printerid" + " = ? ",
                new String[]{id},
                null);
        Log.i(TAG, "URI:" + PrinterDBItem.Printer.CONTENT_URI + ""
                + "  clause : " + "printerid" + " like '" + id + "'");
        Log.i(TAG, "Printers found for id:" + id + ": " + cursor.getCount());
        if (cursor.getCount() == 1 && (cursor.moveToFirst())) {
            name = cursor.getString(cursor.getColumnIndexOrThrow("printername"));
            Log.i(TAG, "NAME FOUND" + name);
        }
        closeConnections(cursor, "getprinterNameById");
        return name;
    }

    /**
     * Collects the printerid of every row in the query's default order; duplicate ids are kept,
     * one entry per row.
     */
    public static ArrayList<String> getAllPrinterIds(Context context) {
        ArrayList<String> printerList = new ArrayList<String>();
        Log.i(TAG, "getAllPrinterIds ");

        Cursor cursor = context.getContentResolver().query(PrinterDBItem.Printer.CONTENT_URI,
                READ_PRINTER_IDS_PROJECTION,
                null,
                null,
                null);
        Log.i(TAG, "Printers found :" + cursor.getCount());
        // moveToNext starts before the first row, so the loop visits every row and does nothing on
        // an empty cursor.
        while (cursor.moveToNext()) {
            printerList.add(cursor.getString(cursor.getColumnIndexOrThrow("printerid")));
        }
        closeConnections(cursor, "getAllPrinterIds");
        return printerList;
    }

    /**
     * Closes the cursor and catches any exception, so the helper that called it still returns its
     * result; method only labels the log lines.
     */
    private static void closeConnections(Cursor cursor, String method) {
        try {
            Log.i(TAG, "Closing cursor for :" + method);
            cursor.close();
        } catch (Exception e) {
            Log.i(TAG, "Error " + method + " on close cursor");
        }
    }

    /**
     * Builds a map keyed by printer id; when two rows share an id, the row read later replaces the
     * earlier one, and the HashMap keeps no row order.
     */
    public static HashMap<String, Printer> getAllPrintes(Context context) {
        Log.i(TAG, "getAllPrintes ");

        Cursor cursor = context.getContentResolver().query(PrinterDBItem.Printer.CONTENT_URI,
                READ_PRINTER_PROJECTION,
                null,
                null,
                null);
        Log.i(TAG, "Printers found :" + cursor.getCount());
        HashMap<String, Printer> hasMapPrinters = new HashMap<String, Printer>();
        while (cursor.moveToNext()) {
            Printer printr = getPrinterFromCursor(cursor);
            hasMapPrinters.put(printr.getId(), printr);
        }

        closeConnections(cursor, "getAllPrintes");
        return hasMapPrinters;
    }

    /**
     * Copies each column into a new Printer; the cursor must already sit on a row and hold every
     * column read here, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    private static Printer getPrinterFromCursor(Cursor cursor) {
        Printer printr = new Printer();
        printr.setId(cursor.getString(cursor.getColumnIndexOrThrow("printerid")));
        printr.setPrinterName(cursor.getString(cursor.getColumnIndexOrThrow("printername")));
        printr.setProxyColor(cursor.getInt(cursor.getColumnIndexOrThrow("proxycolor")));
        printr.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        printr.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        printr.setProxy(cursor.getString(cursor.getColumnIndexOrThrow("proxy")));
        printr.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
        printr.setCapsHash(cursor.getString(cursor.getColumnIndexOrThrow("capshash")));
        printr.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow("createtime")));
        printr.setUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow("updatetime")));
        printr.setAccessTime(cursor.getLong(cursor.getColumnIndexOrThrow("accesstime")));
        printr.setNumberOfDocuments(cursor.getInt(cursor.getColumnIndexOrThrow("numberofdocuments")));
        printr.setNumberOfPages(cursor.getInt(cursor.getColumnIndexOrThrow("numberofpages")));

        printr.setConnectionStatus(cursor.getString(cursor.getColumnIndexOrThrow("connectionstatus")));
        // savePrinter and renamePrinter store tags joined with a trailing comma; String.split
        // drops trailing empty strings, so "a,b," yields the two tags a and b.
        String tagList = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
        if (tagList != null) {
            String[] allTags = tagList.split(",");

            for (String st : allTags) {
                printr.addPrinterTag(st);
            }
        }
        printr.setPrinterJsonCapabilities(cursor.getString(cursor.getColumnIndexOrThrow("capabilities")));
        return printr;
    }

    /**
     * Saves by printer id. If exactly one row already has the id, it is merged into the new
     * printer; then every row with that id is deleted and a fresh row is inserted, so the printer
     * gets a new _id on each save. The delete and the insert are separate provider calls with no
     * transaction between them.
     */
    public static void savePrinter(Context context, Printer newPrinter) {

        Log.i(TAG, "Saving printer:" + newPrinter.getPrinterName());

        //READ PRINTER TO CHECK IF EXISTS..
        Printer oldPrinter = getprinterById(context, newPrinter.getId());

        if (oldPrinter != null) {

            Log.i(TAG, "Updating printer:" + oldPrinter.getPrinterName());
            // mergePrinters changes and returns newPrinter itself, so the caller's object also
            // carries the merged fields.
            newPrinter = mergePrinters(oldPrinter, newPrinter);
        }


        ContentValues values = new ContentValues();
        values.put("printerid", newPrinter.getId());
        values.put("printername", newPrinter.getPrinterName());
        values.put("proxycolor", newPrinter.getProxyColor());
        values.put("description", newPrinter.getDescription());
        values.put("type", newPrinter.getType());
        values.put("proxy", newPrinter.getProxy());
        values.put("status", newPrinter.getStatus());
        values.put("capshash", newPrinter.getCapsHash());
        values.put("createtime", newPrinter.getCreateTime());
        values.put("updatetime", newPrinter.getUpdateTime());
        values.put("accesstime", newPrinter.getAccessTime());
        values.put("numberofdocuments", newPrinter.getNumberOfDocuments());
        values.put("numberofpages", newPrinter.getNumberOfPages());
        // Tags "a" and "b" are stored as "a,b,", which getPrinterFromCursor splits back into two
        // tags.
        StringBuilder allTags = new StringBuilder();
        for (String tag : newPrinter.getPrinterTags()) {
            allTags.append(tag).append(",");
        }
        values.put("tags", allTags.toString());
        values.put("connectionstatus", newPrinter.getConnectionStatus());
        values.put("capabilities", newPrinter.getPrinterJsonCapabilities());

        // The table has no unique constraint on printerid, so deleting first is what keeps one row
        // per printer; inserting alone would add a duplicate, and getprinterById would then return
        // null.
        removePrinter(context, newPrinter.getId());
        // Every column is put above, even when its getter returns null, so insert's containsKey
        // checks find each key and fill in no defaults for this row.
        Uri inserURI = context.getContentResolver().insert(PrinterDBItem.Printer.CONTENT_URI, values);
        Log.i(TAG, "Inserted printer URI:" + inserURI.toString());
        Log.i(TAG, "Number of printers after save:" + getNumberOfPrinters(context));
    }

    /**
     * Rewrites the whole row with only printername changed, through the same delete-then-insert
     * path as savePrinter, so the row gets a new _id. updatetime and the other fields are copied
     * unchanged, and nothing is written when getprinterById finds no single row.
     */
    public static void renamePrinter(Context context, String printerid, String newName) {
        Log.i(TAG, "Renaming printer:" + printerid + " to :" + newName);
        Printer newPrinter = getprinterById(context, printerid);

        if (newPrinter != null) {
            ContentValues values = new ContentValues();
            values.put("printerid", newPrinter.getId());
            values.put("printername", newName);
            values.put("proxycolor", newPrinter.getProxyColor());
            values.put("description", newPrinter.getDescription());
            values.put("type", newPrinter.getType());
            values.put("proxy", newPrinter.getProxy());
            values.put("status", newPrinter.getStatus());
            values.put("capshash", newPrinter.getCapsHash());
            values.put("createtime", newPrinter.getCreateTime());
            values.put("updatetime", newPrinter.getUpdateTime());
            values.put("accesstime", newPrinter.getAccessTime());
            values.put("numberofdocuments", newPrinter.getNumberOfDocuments());
            values.put("numberofpages", newPrinter.getNumberOfPages());
            values.put("connectionstatus", newPrinter.getConnectionStatus());
            StringBuilder allTags = new StringBuilder();
            for (String tag : newPrinter.getPrinterTags()) {
                allTags.append(tag).append(",");
            }
            values.put("tags", allTags.toString());
            values.put("capabilities", newPrinter.getPrinterJsonCapabilities());

            removePrinter(context, newPrinter.getId());
            Uri inserURI = context.getContentResolver().insert(PrinterDBItem.Printer.CONTENT_URI, values);
            Log.i(TAG, "Inserted printer URI:" + inserURI.toString());
            Log.i(TAG, "Number of printers after rename:" + getNumberOfPrinters(context));
        } else {
            Log.i(TAG, "Printer not updated, not found");
        }
    }

    /**
     * A null selection on the whole-table URI deletes every row; the counts before and after are
     * only logged.
     */
    public static void removeAllPrinters(Context context) {
        Log.i(TAG, "Number of printers before removeall:" + getNumberOfPrinters(context));
        int done = context.getContentResolver().delete(PrinterDBItem.Printer.CONTENT_URI, null, null);
        Log.i(TAG, "Deleted items:" + done + " number of printers after removeall:" + getNumberOfPrinters(context));

    }

    /**
     * Deletes every row whose printerid equals id and returns true when at least one row went.
     */
    public static boolean removePrinter(Context context, String id) {
        Log.i(TAG, "Removing  :" + id);

        int done = context.getContentResolver().delete(PrinterDBItem.Printer.CONTENT_URI,
                "printerid" + " = ? ",
                new String[]{id});
        Log.i(TAG, "Printers deleted with id :" + id + " -> " + done);
        boolean sucess = false;
        if (done > 0) {
            sucess = true;
        }

        return sucess;
    }

    /**
     * Fills gaps in the new printer from the stored one. Capabilities that are null or shorter
     * than five characters, such as "{}" with two, are replaced by the stored string, and a
     * non-zero stored proxy color always wins over the new one. newPrinter is changed in place and
     * returned.
     */
    private static Printer mergePrinters(Printer oldPrinter, Printer newPrinter) {


        Log.i(TAG, "Properties printer:" + oldPrinter.getPrinterJsonCapabilities());
        Log.i(TAG, "Properties printer:" + newPrinter.getPrinterJsonCapabilities());

        if (newPrinter.getPrinterJsonCapabilities() == null || newPrinter.getPrinterJsonCapabilities().length() < 5) {
            newPrinter.setPrinterJsonCapabilities(oldPrinter.getPrinterJsonCapabilities());
        }

        if (oldPrinter.getProxyColor() != 0) {
            newPrinter.setProxyColor(oldPrinter.getProxyColor());
        }

        return newPrinter;
    }

    static {
        // Match codes PRINTERS and PRINTER_ID are what query, getType, delete and
        // update switch on. With UriMatcher.NO_MATCH, unregistered paths reach
        // each switch's default branch and throw.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.veltevex.cloudprint.printer", "printers", PRINTERS);
        sUriMatcher.addURI("com.veltevex.cloudprint.printer", "printers/#", PRINTER_ID);
        // Each key maps to itself; ownerid has no entry, so query cannot return it.
        sPrinterProjectionMap = new HashMap<String, String>();
        sPrinterProjectionMap.put("_id", "_id");
        sPrinterProjectionMap.put("printerid", "printerid");
        sPrinterProjectionMap.put("printername", "printername");
        sPrinterProjectionMap.put("description", "description");
        sPrinterProjectionMap.put("type", "type");
        sPrinterProjectionMap.put("proxy", "proxy");
        sPrinterProjectionMap.put("proxycolor", "proxycolor");
        sPrinterProjectionMap.put("status", "status");
        sPrinterProjectionMap.put("capshash", "capshash");
        sPrinterProjectionMap.put("createtime", "createtime");
        sPrinterProjectionMap.put("updatetime", "updatetime");
        sPrinterProjectionMap.put("accesstime", "accesstime");
        sPrinterProjectionMap.put("numberofdocuments", "numberofdocuments");
        sPrinterProjectionMap.put("numberofpages", "numberofpages");
        sPrinterProjectionMap.put("tags", "tags");
        sPrinterProjectionMap.put("connectionstatus", "connectionstatus");
        sPrinterProjectionMap.put("capabilities", "capabilities");
    }

    /**
     * Creates the printer table on first open and recreates it empty whenever the stored version
     * differs from DATABASE_VERSION.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The same file, version and schema as PrintersDB, which shares the table.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * _id INTEGER PRIMARY KEY is the row id that insert returns. The ownerid column is created
         * here but is never written or read by this class and is not in the projection map.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE printer (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "printerid" + " TEXT," +
                    "printername" + " TEXT," +
                    "proxycolor" + " INTEGER," +
                    "description" + " TEXT," +
                    "proxy" + " TEXT," +
                    "status" + " TEXT," +
                    "type" + " TEXT," +
                    "capshash" + " TEXT," +
                    "createtime" + " INTEGER," +
                    "updatetime" + " INTEGER," +
                    "accesstime" + " INTEGER," +
                    "numberofdocuments" + " INTEGER," +
                    "numberofpages" + " INTEGER," +
                    "tags" + " TEXT, " +
                    "connectionstatus" + " TEXT, " +
                    "capabilities" + " TEXT ," +
                    "ownerid" + " TEXT " +
                    ");");
        }

        /**
         * Any version change drops the table and builds it again empty; for example, opening a
         * version-5 file with DATABASE_VERSION 6 loses all stored printers until they are saved
         * again.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS printer");
            onCreate(db);
        }
    }
}
