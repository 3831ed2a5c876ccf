/*
 * Stores authorization tokens in a local SQLite table keyed by service id. The token value is
 * encrypted through SimpleCrypto on write and decrypted on read. Each public method opens the
 * database, does its query or change, and closes the connection in a finally block. Errors are
 * logged rather than thrown, and failed reads give empty objects, empty lists, false or 0.
 * Deleting an entry also invalidates its token with the Android AccountManager.
 */
package com.veltevex.cloudprint.db;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.SimpleCrypto;

import java.util.ArrayList;
import java.util.List;

public class CredentialsDB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "printersettings";
	/**
	 * Raising this version makes onUpgrade drop the table, discarding every stored token.
	 */
	private static final int DATABASE_VERSION = 1;
	// authorization table name
	private static final String TABLE_AUTHORIZATION = "removedprinter";
	// authorization table column names
	private static final String SERVICEID = "serviceId";
	private static final String TOKENVALUE = "value";
	private static final String TYPE = "type";
	private static final String VALIDUNTIL = "validUntil";
	private static final String REFRESHTOKEN = "refreshToken";
	private static final String ACCOUNT = "account";

	private Context context = null;

	public CredentialsDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// serviceId is the primary key, so there is at most one row per service. The type column
		// is declared TEXT but is filled from, and read back as, an int.
		String CREATE_AUTHORIZATION_TABLE = "CREATE TABLE "
				+ TABLE_AUTHORIZATION + "(" + SERVICEID
				+ " STRING PRIMARY KEY," + TOKENVALUE + " TEXT," + TYPE
				+ " TEXT," + VALIDUNTIL + " BIGINT," + REFRESHTOKEN + " TEXT,"
				+ ACCOUNT + " TEXT" + " )";
		db.execSQL(CREATE_AUTHORIZATION_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTHORIZATION);

		// Create tables again

		onCreate(db);
	}

	/**
	 * Clears every row by running the upgrade path, which drops and recreates the table. Unlike
	 * deleteAllAuthorizations, it does not invalidate tokens with AccountManager.
	 */
	public void recreateDb() {
		onUpgrade(this.getWritableDatabase(), DATABASE_VERSION,
				DATABASE_VERSION + 1);
	}

	/**
	 * Inserts a new row; because serviceId is the primary key, inserting for a service that
	 * already has a row does not replace it. Callers that may repeat a service should use
	 * addOrUpdateAuthorization. Any failure, including a null argument, is logged and swallowed.
	 */
	public void addAuthorization(AuthTokenObject authTokenObject) {
		Log.i(CredentialsDB.class.getName(),
				"Adding authorization for  "+
				(authTokenObject!=null?authTokenObject.getServiceId():"null"));

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(SERVICEID, authTokenObject.getServiceId());
			// the token value is stored encrypted
			values.put(TOKENVALUE, SimpleCrypto.encrypt(authTokenObject
					.getValue()));
			values.put(TYPE, authTokenObject.getType());
			values.put(VALIDUNTIL, authTokenObject.getValidUntil());
			values.put(REFRESHTOKEN, authTokenObject.getRefreshToken());
			values.put(ACCOUNT, authTokenObject.getAccount());

			// Inserting Row
			db.insert(TABLE_AUTHORIZATION, null, values);
		} catch (Exception ex) {
			Log.i(CredentialsDB.class.getName(), "Error inserting item");
		} finally {
			closeConnectionToDB(db, null);
		}

	}

	public void addOrUpdateAuthorization(AuthTokenObject authTokenObject) {
		Log.i(CredentialsDB.class.getName(),
				"addOrUpdateAuthorization for  "+
				(authTokenObject!=null?authTokenObject.getServiceId():"null"));
		// The argument must be non-null, because it is dereferenced here outside any try block. If
		// the existence check hits an error it reports false, and a new row is inserted.
		if(serviceExists(authTokenObject.getServiceId())){
			updateAuthorization(authTokenObject);
		}else{
			addAuthorization(authTokenObject);
		}
	}

	public AuthTokenObject getAuthorization(String serviceId) {
		Log.i(CredentialsDB.class.getName(), "getAuthorization for  "+serviceId);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		// Starts as an empty object, so a missing row or a read error returns one with a null
		// value and validUntil 0, which isValid reports as expired.
		AuthTokenObject authTokenObject = new AuthTokenObject();

		try {
			// The column order matches the constructor's order (serviceId, value, account, type,
			// validUntil, refreshToken), so cursor indices 0 to 5 map directly.
			cursor = db.query(TABLE_AUTHORIZATION, new String[] { SERVICEID,
					TOKENVALUE,ACCOUNT, TYPE, VALIDUNTIL, REFRESHTOKEN },
					SERVICEID + "=?", new String[] { serviceId }, null, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				Log.i(CredentialsDB.class.getName(), "Loaded authorization for  "+cursor.getString(0));
				authTokenObject = new AuthTokenObject(cursor.getString(0),
						SimpleCrypto.decrypt(cursor.getString(1)),
						cursor.getString(2),
						cursor.getInt(3), cursor.getLong(4),
						cursor.getString(5));
			}

		} catch (Exception ex) {
			Log.e(CredentialsDB.class.getName(), "Error retrieving item ", ex);
		} finally {
			closeConnectionToDB(db, cursor);
		}
		return authTokenObject;
	}

	public List<AuthTokenObject> getAllAuthorizarionObjects() {
		Log.i(CredentialsDB.class.getName(), "getAllAuthorizarionObjects ");
		List<AuthTokenObject> authTokenList = new ArrayList<AuthTokenObject>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// Select All Query
			String selectQuery = "SELECT  " + SERVICEID + "," + TOKENVALUE
					+ "," + ACCOUNT +","+ TYPE + "," + VALIDUNTIL + "," + REFRESHTOKEN
					+ " FROM " + TABLE_AUTHORIZATION;
			db = this.getWritableDatabase();
			cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				// A do-while is used because moveToFirst has already placed the cursor on the
				// first row. If an error occurs mid-scan, the rows collected so far are returned.
				do {
					AuthTokenObject authTokenObject = new AuthTokenObject(
							cursor.getString(0),
							SimpleCrypto.decrypt(cursor.getString(1)),
							cursor.getString(2),
							cursor.getInt(3),
							cursor.getLong(4),
							cursor.getString(5));
					authTokenList.add(authTokenObject);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Log.i(CredentialsDB.class.getName(), "Error all items");
		} finally {
			closeConnectionToDB(db, cursor);
		}
		return authTokenList;
	}

	public int getAuthorizationCount() {
		Log.i(CredentialsDB.class.getName(), "getAuthorizationCount ");

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			String countQuery = "SELECT  * FROM " + TABLE_AUTHORIZATION;
			db = this.getReadableDatabase();
			cursor = db.rawQuery(countQuery, null);
			// getCount runs before the finally block closes the cursor, so the count comes from an
			// open cursor; on error, execution falls through to return 0.
			return cursor.getCount();
		} catch (Exception ex) {
			Log.i(CredentialsDB.class.getName(), "Error retrieving all items");
		} finally {
			closeConnectionToDB(db, cursor);
		}

		return 0;

	}

	public boolean serviceExists(String serviceId) {
		Log.i(CredentialsDB.class.getName(), "serviceExists "+serviceId);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			Log.i(CredentialsDB.class.getName(), "Service "+serviceId+" exists ");
			db = this.getReadableDatabase();
			cursor = db.rawQuery("select "+SERVICEID+" from "+TABLE_AUTHORIZATION+" where "+SERVICEID+"=?", new String[] { serviceId });
			if (cursor != null) {
                cursor.moveToFirst();
            }
			Log.i(CredentialsDB.class.getName(), "Service "+serviceId+" exists "+cursor.getCount());
			// Any matching row gives true, for example a count of 1 for an existing service; a
			// count of 0 or an error gives false.
			return cursor.getCount()>0; 
			
		} catch (Exception ex) {
			Log.e(CredentialsDB.class.getName(), "Error retrieving item", ex);
		} finally {
			closeConnectionToDB(db, cursor);
		}

		return false;
	}

	/**
	 * Rewrites every column of the row for this service id. Returns the number of rows changed: 1
	 * when the row exists, and 0 when it does not or on error.
	 */
	public int updateAuthorization(AuthTokenObject authTokenObject) {
		Log.i(CredentialsDB.class.getName(),
				"updateAuthorization for  "+
				(authTokenObject!=null?authTokenObject.getServiceId():"null"));

		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(SERVICEID, authTokenObject.getServiceId());
			// the token value is stored encrypted
			values.put(TOKENVALUE, SimpleCrypto.encrypt(authTokenObject
					.getValue()));
			values.put(TYPE, authTokenObject.getType());
			values.put(VALIDUNTIL, authTokenObject.getValidUntil());
			values.put(REFRESHTOKEN, authTokenObject.getRefreshToken());
			values.put(ACCOUNT, authTokenObject.getAccount());

			// updating row
			return db.update(TABLE_AUTHORIZATION, values, SERVICEID + " = ?",
					new String[] { authTokenObject.getServiceId() });
		} catch (Exception ex) {
			Log.i(CredentialsDB.class.getName(), "Error updating item");
		} finally {
			closeConnectionToDB(db, null);
		}
		return 0;
	}

	public void deleteAuthorization(String serviceId) {
		Log.i(CredentialsDB.class.getName(), "deleteAuthorization for  "+serviceId);

		// The token is read before the row is deleted, because afterwards its value could not be
		// found to invalidate it.
		AuthTokenObject authObject = getAuthorization(serviceId);
		SQLiteDatabase db = null;
		try {
			Log.i(CredentialsDB.class.getName(), "Removing authorization from db for "+serviceId);
			db = this.getWritableDatabase();
			db.delete(TABLE_AUTHORIZATION, SERVICEID + " = ?",
					new String[] { serviceId });
		} catch (Exception ex) {
			Log.i(CredentialsDB.class.getName(), "Error updating item");
		} finally {
			closeConnectionToDB(db, null);
		}
		try {
			Log.i(CredentialsDB.class.getName(), "Removing authorization from accountmananger for "+serviceId);
			// getAuthorization never returns null, so the value check is what skips invalidation
			// when no row existed. The token is invalidated under the com.google account type.
			if (authObject != null &&authObject.getValue() != null) {
				AccountManager accountManager = AccountManager.get(context);
				Log.i(CredentialsDB.class.getName(), "Invalidating token for "+serviceId);
				accountManager.invalidateAuthToken("com.google",authObject.getValue());
			}
		} catch (Exception ex) {
			Log.i(CredentialsDB.class.getName(), "Error updating item");
		} finally {
			closeConnectionToDB(db, null);
		}
	}

	public String getAuthTokenValidityTime(String serviceId) {
		Log.i(CredentialsDB.class.getName(), "getAuthTokenValidityTime for  "+serviceId);

		String time = null;
		try {
			AuthTokenObject authTokenObject = getAuthorization(serviceId);
			// A missing row yields the formatted time for validUntil 0, not "none"; "none" appears
			// only when an exception is thrown.
			time = authTokenObject.getStringValidUntil();
		} catch (Exception ex) {
			time = "none";
		}
		return time;
	}

	public void deleteAllAuthorizations() {
		Log.i(CredentialsDB.class.getName(), "deleteAllAuthorizations ");
		// Deletes one service at a time so that each stored token is also invalidated with
		// AccountManager, which costs several database openings per row.
		List<AuthTokenObject> authList = getAllAuthorizarionObjects();
		for (AuthTokenObject authorization : authList) {
			deleteAuthorization(authorization.getServiceId());
		}
	}

	public boolean isTokenValid(String serviceId) {
		Log.i(CredentialsDB.class.getName(), "isTokenValid for  "+serviceId);

		boolean isValid = false;
		AuthTokenObject authTokenObject;
		try {
			authTokenObject = getAuthorization(serviceId);
			// True only when a token value exists and the current time is before validUntil. For
			// example, validUntil one minute ahead gives true, and 0 gives false.
			isValid = authTokenObject.isValid();
		} catch (Exception e) {
		}
		return isValid;
	}

	/**
	 * Accepts null for either argument and logs close errors instead of rethrowing them, so no
	 * exception escapes the callers' finally blocks.
	 */
	private void closeConnectionToDB(SQLiteDatabase db, Cursor cursor) {
		if (db != null) {
			try {
				db.close();
			} catch (Exception ex) {
				Log.i(CredentialsDB.class.getName(), "Error closing db ", ex);
			}
		}
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception ex) {
				Log.i(CredentialsDB.class.getName(), "Error closing cursor ", ex);
			}
		}
	}

	/**
	 * Builds a new helper on every call; no instance is shared.
	 */
	public static CredentialsDB getInstance(Context ctx) {
		return new CredentialsDB(ctx);
	}

}
