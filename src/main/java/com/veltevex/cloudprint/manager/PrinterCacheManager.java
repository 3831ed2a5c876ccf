package com.veltevex.cloudprint.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.db.PrintersDB;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Printer;

import java.util.HashMap;
import java.util.Set;

/**
 * Keeps a PrintersDB copy of the account's cloud printers, served from the db unless forced or
 * empty.
 */
public class PrinterCacheManager
{
	public static final String TAG = "cloudprint:"+PrinterCacheManager.class.getSimpleName();
		
	private Context context = null;
	private PrintersDB db = null;
	
	public PrinterCacheManager(Context context)
	{
		if (context == null)
			Log.i(TAG, "CONTEXT IS NULL");
		this.context = context;
		this.db = PrintersDB.getInstance(context);
	}

	/*
	 * Get all printer from cache or GCP
	 */
	public HashMap<String, Printer> getAllPrinters(String account, boolean forceRefresh)
	{
		HashMap<String, Printer> printers = new HashMap<String, Printer>();

		Log.i(TAG, "get printers, is force refresh:"+forceRefresh);

		if (forceRefresh == false)
		{
			// get printers from cache on db
			printers = this.db.getAllPrinters();
			Log.i(TAG,"Printers returned from db are:" + ( printers!=null ? printers.size() : "0"));
			// A null or empty cache counts as a miss, so an account with no printers hits the
			// server on every call.
			if (printers!=null && printers.size() > 0) {
				return printers;
			}
		}

		Log.i(TAG,"Printers are not available on db or this is a force refresh");
		// printers were not found on database: update from gcp
		printers = this.updatePrintersFromGcp();

		return printers;
	}

	/**
	 * Lock is this object, so it serializes only refreshes made through the same manager; the
	 * delete and save loops below must not interleave.
	 */
	public synchronized HashMap<String, Printer> updatePrintersFromGcp()
	{
        HashMap<String, Printer> printers = new HashMap<String, Printer>();
        try {
            // Get printer from gcp
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean excludeDormantPrinters = sharedPrefs.getBoolean("excludedormantprinters", false);
            Log.i(TAG,"excludeDormantPrinters:"+excludeDormantPrinters);
            printers = CloudPrintManager.getPrinters(CredentialsDB.getInstance(context).getAuthorization("cloudprint"), excludeDormantPrinters);
            Log.i(TAG,"Printers returned from clp are:" + ( printers!=null ? printers.size() : "0"));
            // The refresh time is saved whenever getPrinters returns, even if it returned null and
            // the db was not synced.
            CurrentPreferencesUtils.saveLastForceRefreshPrinterTime(context,System.currentTimeMillis());
            // Sync cache with gcp
            if (printers != null) {
                Set<String> printersActuallyOnGcp  = printers.keySet();
                // Stale ids are removed before saving, so afterwards the db holds exactly the ids
                // the server returned.
                for(String id : this.db.getAllPrinterIds())
                {
                    if (!printersActuallyOnGcp.contains(id)) {
                        Log.i(TAG, "Removing from db printer: "+id);
                        this.db.deletePrinter(id);
                    }
                }
                Log.i(TAG,"Will save in db: "+printersActuallyOnGcp.size()+" printers.");
                // save found printers on this account on db
                for(String id : printersActuallyOnGcp)
                {
                    Printer p = printers.get(id);
                    Log.i(TAG, "Saving in db " + (p!=null ? p.getPrinterName() : "no name")+" - " + (p!=null ? p.getId() : "no id"));
                    this.db.addOrUpdatePrinter(p);
                }
                // The map is re-read from the db so callers get what was actually stored.
                printers = this.db.getAllPrinters();
                Log.i(TAG,"Actually saved on db:" + ( printers!=null ? printers.size() : "0"));
            }
        } catch (Exception e) {
            Log.i(TAG,"Error updating printers from gcp:",e);
            // On failure the caller gets an empty map, never null, and a network-error toast is
            // shown with this context on the main thread.
            printers = new HashMap<String, Printer>();
            // Refreshes run on worker threads, where a toast can't be made.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context,context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            });
        }

        // Set shared preference on printer owner if selected account is cloudprint
        setAccountFromPrinters(printers);
        return printers;
	}

    /**
     * Runs only when no account is preferred or it is "cloudprint". It takes the owner of the
     * first printer tagged "^own". HashMap order is unspecified, so with several owners the choice
     * is undefined. With none, the account is left as it is.
     */
    private void setAccountFromPrinters(HashMap<String, Printer> printers)
    {
        Log.i(TAG,"currently selected account is:"+ CurrentPreferencesUtils.getPreferedAccount(context));
        if ((CurrentPreferencesUtils.getPreferedAccount(context) == null || "cloudprint".equals(CurrentPreferencesUtils.getPreferedAccount(context))) && printers != null) {
			// Choose owner as email
            Log.i(TAG, "Findind owner of :" + printers.size());
            for(String k : printers.keySet())
            {
                Log.i(TAG, "Findind  key :" + k);
				Printer p = printers.get(k);
				if (p != null && p.hasTag("^own")) {
                    Log.i(TAG, "owneris :" + p.getOwner());
                    CurrentPreferencesUtils.setGoogleAccountOnly(context, p.getOwner());
                    return;
				}
            }
        }
    }
	
	public Printer getPrinterById(String id) {
		Log.i(TAG,"At printer cachemanager to get:" + id);
		return this.db.printerExists(id) ? this.db.getPrinter(id) : null;
	}
	
	public String getPrinterNameById(String id) {
		return this.db.getPrinterName(id);
	}

	public boolean renamePrinter(String printerId, String newName)
	{
		CredentialsDB cDb = CredentialsDB.getInstance(context);		
		AuthTokenObject authorization = cDb.getAuthorization("cloudprint");
		
		Printer p = CloudPrintManager.getPrinterInfo(authorization, printerId);
		boolean renamed = CloudPrintManager.renamePrinter(authorization, printerId, newName);
		if (renamed)
		{
			// The local name changes only after the server confirms the rename.
			this.db.renamePrinter(printerId, newName);
		}
		
			
		return renamed;
	}
	
	
	public Printer getPrinterWithCapabilities(String account, boolean forceRefresh, String id) {
		Printer ret = new Printer();
		Log.i(TAG,"Reading properties for printer "+ id + " forcerefresh:"+forceRefresh);
		if (forceRefresh == false) {
				// get printers off db
				ret = this.db.getPrinter(id);
				// Capabilities of 5 characters or fewer, such as "{}", are treated as absent and
				// refetched from the server.
				if (ret != null && ret.getPrinterJsonCapabilities()!=null && ret.getPrinterJsonCapabilities().length() > 5) {
					Log.i(TAG,"Properties for printer ON DB :"+ id + " lenght:"+(ret.getPrinterJsonCapabilities()==null?0:ret.getPrinterJsonCapabilities().length()));

					return ret;
				}
		}
		Log.i(TAG,"Properties for printer "+ id + " NOT FOUND ON DB");
		// printers were not found on database: update from gcp
		CredentialsDB cDb = CredentialsDB.getInstance(context);		
		AuthTokenObject authorization = cDb.getAuthorization("cloudprint");		
		ret = CloudPrintManager.getPrinterInfo(authorization, id);
		if (ret != null) {
			Log.i(TAG,"Properties for printer FROM GCP :"+ id);

			// got the capabilities for this printer - update it's value on db
			this.db.addOrUpdatePrinter(ret);
		}
		else {
			Log.i(TAG,"Properties for printer "+ id + " NOT FOUND ON GCP");
		};
		// Null when the server returns no printer; the db is then left as it was.
		return ret;		
	}

	/*
	 * Delete printer on ccp and cache
	 */
	public boolean deletePrinterById(String id)
	{
		boolean printerDeleted = false;
		CredentialsDB cdb = CredentialsDB.getInstance(context);
		AuthTokenObject authorization = cdb.getAuthorization("cloudprint");
		printerDeleted = CloudPrintManager.deletePrinter(authorization, id);
		Log.i(TAG,"printer deleted on GCP server: "+ printerDeleted);
		// The cache entry is removed only after the server confirms; otherwise it stays cached.
		if (printerDeleted == true)
			return this.db.deletePrinter(id);
		return false;
	}

	/**
	 * Removes the printer locally only; the next server refresh re-adds it if it still exists
	 * there.
	 */
	public boolean deletePrinterByIdFromCache(String id) {
		Log.i(TAG,"Removing printer from cache: ");
		return  this.db.deletePrinter(id);      
	}

	/**
	 * Remove all printer from local cache
	 */
	public void deleteAllPrinters() {
		Log.i(TAG,"Removing all printers ");
		this.db.deleteAllPrinters();		
	}
}
