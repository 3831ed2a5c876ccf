/*
 * Static getters and setters over one shared preferences file, "simplecloudprint", holding the
 * pending print item, the chosen account and printer, purchase and contributor flags, first-run
 * and release-notes markers, and trial and token timers. Most methods open the file in private
 * mode and commit each editor at once, so no state is held in the class and every read sees the
 * last write. Printer selection is mirrored into static CloudPrint fields, and the reset and token
 * methods also clear CredentialsDB and PrintersDB. The pending item is written by setPrintingInfo,
 * tested by hasItemToPrint, read by getItemToPrint and cleared by cleanPrintingInfo.
 */
package com.veltevex.cloudprint.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.veltevex.cloudprint.AuthDialogActivity;
import com.veltevex.cloudprint.CloudPrint;
import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.db.PrintersDB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CurrentPreferencesUtils {

    public static final String TAG = "cloudprint:" + CurrentPreferencesUtils.class.getSimpleName();

    /**
     * Replaces any earlier pending item: the old keys are removed in one commit, then the new
     * values go in a second commit. A null fileName becomes "file" or "webpage" depending on
     * isFiles, so hasItemToPrint's name check still passes when no name was given. A null path or
     * mimetype removes that key, because SharedPreferences treats putString with null as a
     * removal.
     */
    public static void setPrintingInfo(String path, String fileName, boolean isFiles, boolean isWebPage,
                                       boolean isUrl, int printType, String mimetype, Context context) {
        //clear any previous item
        cleanPrintingInfo("setPrintingInfo", context);

        // Mode 0 is Context.MODE_PRIVATE; each method below opens the same file this way, so all
        // of them share one set of keys.
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("printingisfile", isFiles);
        if (fileName == null) {
            fileName = isFiles ? "file" : "webpage";
        }
        editor.putString("printingname", fileName);
        editor.putString("printingpath", path);
        editor.putString("printingcontentType", mimetype);
        editor.putBoolean("printingiswebpage", isWebPage);
        editor.putBoolean("printingisurl", isUrl);
        // The print type is keyed by the ItemToPrint.TYPE_PRINT constant rather than a literal, so
        // getItemToPrint and cleanPrintingInfo must use that same constant.
        editor.putInt(ItemToPrint.TYPE_PRINT, printType);
        // commit() writes before returning; its boolean result is not checked here or in any other
        // method of this class.
        editor.commit();
    }

    /**
     * Each setter runs only when its key exists, so the fallback arguments to the getters never
     * decide a value; an absent key leaves whatever the ItemToPrint constructor set.
     */
    public static ItemToPrint getItemToPrint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);

        ItemToPrint item = new ItemToPrint();
        if (prefs.contains("printingisfile")) {
            item.setFile(prefs.getBoolean("printingisfile", false));
        }
        if (prefs.contains("printingpath")) {
            item.setPath(prefs.getString("printingpath", Utilities.TEST_PAGE));
        }
        if (prefs.contains("printingname")) {
            item.setName(prefs.getString("printingname", "Cloud Print test page"));
        }
        if (prefs.contains("printingiswebpage")) {
            item.setWebpage(prefs.getBoolean("printingiswebpage", true));
        }
        if (prefs.contains("printingisurl")) {
            item.setUrl(prefs.getBoolean("printingisurl", false));
        }
        if (prefs.contains(ItemToPrint.TYPE_PRINT)) {
            item.setPrintType(prefs.getInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_TESTPAGE));
        }
        if (prefs.contains("printingcontentType")) {
            item.setContentType(prefs.getString("printingcontentType", null));
        }
        return item;
    }

    /**
     * A pending item needs the file flag, path, name and webpage keys to exist, with path and name
     * non-null; the url flag, print type and content type are not required. Example:
     * setPrintingInfo with a null path leaves no printingpath key, so this returns false.
     */
    public static boolean hasItemToPrint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        if (prefs.contains("printingisfile") && prefs.contains("printingpath") && prefs.contains
                ("printingname") && prefs.contains("printingiswebpage")
                && prefs.getString("printingpath", null) != null && prefs.getString("printingname", null)
                != null) {
            Log.i(TAG, "--> has file to print");
            return true;
        } else {
            Log.i(TAG, "--> does not have file to print");
        }
        return false;
    }

    /**
     * The from argument only labels the log line with the caller.
     */
    public static void cleanPrintingInfo(String from, Context context) {
        Log.i(TAG, "Removing print service from " + from);
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("printingisfile");
        editor.remove("printingname");
        editor.remove("printingpath");
        editor.remove("printingiswebpage");
        editor.remove("printingisurl");
        editor.remove(ItemToPrint.TYPE_PRINT);
        editor.commit();
    }

    /**
     * Sets the flag isRated reads; no method in this class turns it back to false.
     */
    public static void setRated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rated", true);
        editor.commit();
    }

    /**
     * Reads false until setSharedWithFriends has run; like the rated flag, it is only ever set to
     * true here.
     */
    public static boolean isSharedWithFriends(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getBoolean("sharedwithfriends", false);
    }

    public static void setSharedWithFriends(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sharedwithfriends", true);
        editor.commit();
    }

    /**
     * Returns null before any name is stored or after removeFacebookName.
     */
    public static String getFacebookName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("facebookname", null);
    }

    public static void setFacebookName(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("facebookname", name);
        editor.commit();
    }

    public static void removeFacebookName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("facebookname");
        editor.commit();
    }

    /**
     * Returns null before setBoxName has run or after removeBoxName.
     */
    public static String getBoxName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("boxname", null);
    }

    public static void setBoxName(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("boxname", name);
        editor.commit();
    }

    public static void removeBoxName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("boxname");
        editor.commit();
    }

    /**
     * Defaults to true, so the option counts as enabled until setEnableMoreApps stores false.
     */
    public static boolean isMoreAppsEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getBoolean("enablemoreapps", true);
    }

    public static void setEnableMoreApps(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enablemoreapps", value);
        editor.commit();
    }

    /**
     * Stored as a packed ARGB int; Color.BLACK is returned until setColor has run.
     */
    public static int getColor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getInt("drawcolor", Color.BLACK);
    }

    public static void setColor(Context context, int color) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("drawcolor", color);
        editor.commit();
    }

    public static boolean isRated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getBoolean("rated", false);
    }

    /**
     * Stores the caller's value as given; getLastForceRefreshPrinterTime returns 0 until this has
     * run.
     */
    public static void saveLastForceRefreshPrinterTime(Context context, long lastCheck) {
        Log.i(TAG, "-----------------------------saveLastForceRefreshPrinterTime :" + lastCheck);
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastforceprinterrefresh", lastCheck);
        editor.commit();
    }

    public static long getLastForceRefreshPrinterTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getLong("lastforceprinterrefresh", 0);
    }

    /**
     * The printer must be non-null, since its name is read before anything is written. Only the
     * name and id are persisted, and the static CloudPrint selection is updated in the same call
     * so the stored and in-memory choices change together.
     */
    public static void setPreferedPrinter(Context context, Printer printer) {
        Log.i(TAG, "-----------------------------setprinter :" + printer.getPrinterName());
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("printerName", printer.getPrinterName());
        editor.putString("printerId", printer.getId());
        editor.commit();
        CloudPrint.printerSelected = printer;
        CloudPrint.hasPrinterSelected = true;
    }

    /**
     * Counterpart of setPreferedPrinter: clears both keys and the static selection.
     */
    public static void removePreferedPrinter(Context context) {
        Log.i(TAG, "-----------------------------removing prefered printer");
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("printerName");
        editor.remove("printerId");
        editor.commit();
        CloudPrint.printerSelected = null;
        CloudPrint.hasPrinterSelected = false;
    }

    /**
     * Writes any boolean key into the shared file, so a property name equal to another key of this
     * class, such as "rated" or "pp", overwrites that setting.
     */
    public static void setPropertyStatus(Context context, String property, boolean value) {
        Log.i(TAG, "SET:" + property + " AS " + value);
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(property, value);
        editor.commit();
    }

    /**
     * Absent keys read as false; the value is read once for the log and again for the result.
     */
    public static boolean getPropertyStatus(Context context, String property) {
        Log.i(TAG, "SET:" + property);
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        Log.i(TAG, "IS:" + prefs.getBoolean(property, false));
        return prefs.getBoolean(property, false);
    }

    public static void setBoxToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BOX_AUTH_TOKEN", token);
        editor.commit();
    }

    public static void removeBoxToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("BOX_AUTH_TOKEN");
        editor.commit();
    }

    /**
     * Returns null before setBoxToken has run or after removeBoxToken.
     */
    public static String getBoxToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("BOX_AUTH_TOKEN", null);
    }

    /**
     * Stores isReset under the item name itself, the same key space isPro reads, so saving true
     * for a product key makes isPro(context, item) return true.
     */
    public static void saveItemStateInCacheStore(Context context, String item, boolean isReset) {
        Log.i(TAG, "item : " + item + " set enabled:" + isReset);
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(item, isReset);
        editor.commit();
    }

    /**
     * Checks the "noads" product flag, keeping the contributor fallback of the two-argument form.
     */
    public static boolean isPro(Context context) {
        return isPro(context, "noads");
    }


    /**
     * True when the product's boolean key is set or when isContributor finds both contributor
     * keys; an absent product key reads as false.
     */
    public static boolean isPro(Context context, String product) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        Log.i(TAG, "isPro (" + product + "): " + prefs.getBoolean(product, false));
        if (prefs.getBoolean(product, false)) {
            return true;
        }
        if (isContributor(context)) {
            return true;
        }
        return false;
    }

    /**
     * Caches the raw response per printer under a key built from the id, so each printer has its
     * own entry; a null response deletes it. The key spelling must match getPrinterCapabilities
     * exactly.
     */
    public static void savePrinterCapabilities(Context context, String printerId, String response) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("printer." + printerId + ".capabilites", response);
        editor.commit();
    }

    /**
     * Returns null when nothing was cached for that id.
     */
    public static String getPrinterCapabilities(Context context, String printerId) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("printer." + printerId + ".capabilites", null);
    }

    /**
     * For a null argument, the account falls back to the accountName key, read through
     * getPreferedAccount and then directly. If all of these are null, putString with null removes
     * gmailaccount, so getGmailAccount returns null afterwards.
     */
    public static void setGmailAccount(Context context, String gmailAccount) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        if (gmailAccount == null) {
            gmailAccount = getPreferedAccount(context);
            if (gmailAccount == null) {
                if (prefs.contains("accountName") && prefs.getString("accountName", null) != null) {
                    gmailAccount = prefs.getString("accountName", null);

                }
            }
        }
        Log.i(TAG, "Selecting gmail account:" + gmailAccount);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gmailaccount", gmailAccount);
        editor.commit();
    }

    /**
     * Writes accountName without the reset setGoogleAccount performs, so stored printers, printer
     * keys and credentials stay in place.
     */
    public static void setGoogleAccountOnly(Context context, String email) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accountName", email);
        editor.commit();
    }

    /**
     * Switches account by clearing the in-memory printer, all stored credentials and, through
     * cleanPreferences(false), the printer keys, accountName and the printer database. The new
     * accountName is written last because cleanPreferences removes that key.
     */
    public static void setGoogleAccount(Context context, String email) {
        CloudPrint.printerSelected = null;
        CredentialsDB.getInstance(context).deleteAllAuthorizations();
        cleanPreferences(context, false);
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accountName", email);
        editor.commit();
    }

    public static String getGmailAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);

        return prefs.getString("gmailaccount", null);
    }

    /**
     * Stores false under firsttime, marking the first run as over; isFirstTimeOnApp returns that
     * false afterwards.
     */
    public static void setFirstTimeOnApp(Context context) {
        Log.i(TAG, "setFirstTimeOnApp:");
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firsttime", false);
        editor.commit();
    }

    /**
     * Sets the flag isppAccepted reads; nothing in this class resets it.
     */
    public static void setppAceppted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pp", true);
        editor.commit();
    }

    public static boolean isppAccepted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getBoolean("pp", false);
    }

    /**
     * An absent key means a first run, so this returns true until setFirstTimeOnApp has run, and
     * again after cleanPreferences(context, true) removes the key.
     */
    public static boolean isFirstTimeOnApp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        if (prefs.contains("firsttime")) {
            Log.i(TAG, "contains firsttime and is :" + prefs.getBoolean("firsttime", true));
            return prefs.getBoolean("firsttime", true);
        } else {
            Log.i(TAG, "does not contain firsttime");
        }
        return true;
    }

    /**
     * Returns true on the first call and then once for each change of the installed versionName,
     * storing the new name each time. Example: stored "A" and installed "B" gives true and stores
     * "B"; the next call compares "B" with "B" and returns false. The test is string inequality,
     * so any different name counts as a change.
     */
    public static boolean shouldShowChangesScreen(Context context) {
        PackageInfo pinfo = null;
        try {
            // Flag 0 requests only the basic PackageInfo, which already carries versionName.
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        // An absent value means no version has been recorded yet.
        if (prefs.getString("firsttimeonapp", null) == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("firsttimeonapp", pinfo.versionName);
            editor.commit();
            return true;
        } else {
            Log.i(TAG, "firsttimeonapp:" + prefs.getString("firsttimeonapp", null) + " version " + pinfo
                    .versionName);
            if (pinfo != null && prefs.getString("firsttimeonapp", null) != null && !pinfo.versionName
                    .equals(prefs.getString("firsttimeonapp", null))) {
                Log.i(TAG, "isdiferent");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("firsttimeonapp", pinfo.versionName);
                editor.commit();
                return true;
            } else {
                Log.i(TAG, "isdiferentsme");
                return false;
            }
        }
    }

    /**
     * Sets the flag hasUnderstoodNewInterface reads; while it is absent that method returns false.
     */
    public static void setUnderstandNewInterface(Context context) {
        Log.i(TAG, "setUnderstandNewInterface:");
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasunderstood", true);
        editor.commit();
    }

    /**
     * Marks a contributor, which isPro accepts for any product. A null accountName removes
     * contributor.account, and isContributor then returns false.
     */
    public static void setContributor(Context context, String accountName, String version) {
        Log.i(TAG, "setContributor:");
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // a reply without a version still marks the contributor: a null value would remove the key
        editor.putString("contributor.version", version == null ? "" : version);
        editor.putString("contributor.account", accountName);
        editor.commit();
    }

    /**
     * Only the presence of both keys matters; their values are read for logging, so an empty
     * version still counts.
     */
    public static boolean isContributor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        if (prefs.contains("contributor.version") && prefs.contains("contributor.account")) {
            Log.i(TAG, "Contributor for " + prefs.getString("contributor.version", null) + " name is:" +
                    prefs
                            .getString("contributor.account", null));
            return true;
        }
        return false;
    }

    /**
     * Stamps the current time under a key ending in the type number, for example
     * "printype.firstusage3" for type 3, overwriting any earlier stamp.
     */
    public static void setPrintTypeFirstUsage(Context context, int typePrint) {
        Log.i(TAG, "setPrintTypeFirstUsage:" + typePrint);
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("printype.firstusage" + typePrint, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Whole days left in a six-day window starting at this type's first usage; the first call for
     * a type opens the window. Example: first usage 2.5 days ago gives 518,400,000 − 216,000,000 =
     * 302,400,000 ms, which divides to 3. Long division truncates toward zero, so less than a day
     * past the window still yields 0, and 7 days after the start yields −1.
     */
    public static long getPrintTypeTimeLeft(Context context, int typePrint) {
        Log.i(TAG, "getPrintTypeTimeLeft:" + typePrint);
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        long ft = prefs.getLong("printype.firstusage" + typePrint, 0);
        if (ft == 0) {
            // Stamps now and reads it back, so timepassed starts near zero.
            setPrintTypeFirstUsage(context, typePrint);
            ft = prefs.getLong("printype.firstusage" + typePrint, 0);
        }
        long timepassed = System.currentTimeMillis() - ft;
        Log.i(TAG, "time passed::" + timepassed);
        // 6 days allowed
        long timeleft = 518400000L - timepassed;
        // 86,400,000 ms per day; the int product fits within int range before it is widened to
        // long.
        long timelefdays = 1000 * 60 * 60 * 24;
        return (timeleft / timelefdays);
    }

    /**
     * Returns null until setContributor has stored an account.
     */
    public static String getContributorAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("contributor.account", null);
    }

    /**
     * Returns null until setContributor has run; a reply without a version reads back as an empty
     * string.
     */
    public static String getContributorVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("contributor.version", null);
    }

    public static boolean hasUnderstoodNewInterface(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        if (prefs.contains("hasunderstood")) {
            Log.i(TAG, "contains hasunderstood and is :" + prefs.getBoolean("hasunderstood", false));
            return prefs.getBoolean("hasunderstood", false);
        } else {
            Log.i(TAG, "does not contain hasunderstood");
        }
        return false;
    }


    /**
     * Same read as getPreferedAccountName: the accountName key, or null.
     */
    public static String getPreferedAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("accountName", null);
    }

    /**
     * Builds a Printer holding only the stored name and id, and only when both keys exist;
     * otherwise null. The static CloudPrint selection is not touched.
     */
    public static Printer getPreferedPrinter(Context context) {
        Log.i(TAG, "getPreferedPrinter ");
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        if (prefs.contains("printerName") && prefs.contains("printerId")) {
            Printer printer = new Printer();
            printer.setPrinterName(prefs.getString("printerName", null));
            printer.setId(prefs.getString("printerId", null));
            Log.i(TAG, "PreferedPrinter :" + printer.getPrinterName());
            return printer;
        }
        Log.i(TAG, "NO PREFERED PRINTTER");
        return null;
    }

    /**
     * Treats stored credentials as valid for five days from a reference time. With no reference
     * yet, or once five days have passed, every authorization in CredentialsDB is deleted and now
     * becomes the new reference; otherwise nothing changes. The from argument only labels the log.
     */
    public static void checkTokensValidity(Context context, String from) {
        Log.i(TAG, "From " + from + " Checking if token is valid... ");
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        if (prefs.contains("tokentime")) {
            // The fallback time is never used, because the key's presence was checked first.
            long initTokenTime = prefs.getLong("tokentime", System.currentTimeMillis());
            Log.i(TAG, "Reference time exists and is " + initTokenTime);

            // The formatter only serves the log line below.
            SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.US);

            Log.i(TAG, "Reference time exists and is (date) : " + ISO8601DATEFORMAT.format(new Date(initTokenTime)));

            // Whole days since the reference, for logging only; the expiry decision uses
            // milliseconds.
            long days = ((System.currentTimeMillis() - initTokenTime) / (1000L * 60L * 60L * 24L));
            Log.i(TAG, "Token was created " + days + " days ago");
            // check if token validity is past 5 days
            if ((initTokenTime + 432000000L) < System.currentTimeMillis()) {
                //token expired. clean all and set new token validity
                CredentialsDB.getInstance(context).deleteAllAuthorizations();
                // Example: a reference 6 days old gives 518,400,000 ms elapsed, beyond the
                // 432,000,000 ms (5 days) limit, so credentials were just cleared and the window
                // restarts from now.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("tokentime", System.currentTimeMillis());
                editor.commit();
            } else {
                Log.i(TAG, "Token is still valid ");
            }
        } else {
            Log.i(TAG, "Creating token reference time ");
            // The first run of this check also clears credentials, so tokens stored before any
            // reference time existed are dropped.
            CredentialsDB.getInstance(context).deleteAllAuthorizations();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("tokentime", System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Resets the account and printer selection: the static CloudPrint fields, the printer and
     * account keys, every stored credential and every saved printer. With cleanAllInfo it also
     * removes the two first-run keys, so isFirstTimeOnApp returns true again. The pending print
     * item, purchase flags and contributor keys are kept.
     */
    public static void cleanPreferences(Context context, boolean cleanAllInfo) {
        CloudPrint.printerSelected = null;
        CloudPrint.hasPrinterSelected = false;

        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("dontaskmeagaintoconfigureprinter");
        editor.remove("printerName");
        editor.remove("printerId");
        editor.remove("accountName");
        if (cleanAllInfo) {
            editor.remove("firsttime");
            editor.remove("firsttimedropboxoffer");
        }

        editor.commit();
        CredentialsDB.getInstance(context).deleteAllAuthorizations();
        PrintersDB.getInstance(context).deleteAllPrinters();
    }

    /**
     * A lighter reset than cleanPreferences: only the "cloudprint" authorization is deleted, while
     * saved printers, the dontaskmeagaintoconfigureprinter key and the first-run keys stay.
     */
    public static void cleanMiddlePreferences(Context context) {
        CloudPrint.printerSelected = null;
        CloudPrint.hasPrinterSelected = false;
        CredentialsDB.getInstance(context).deleteAuthorization("cloudprint");
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("printerName");
        editor.remove("printerId");
        editor.remove("accountName");
        editor.commit();
    }

    public static String getPreferedAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("accountName", null);
    }

    /**
     * True only while accountName holds a value; either clean method makes it false.
     */
    public static boolean hasAccountSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("accountName", null) != null;
    }

    /**
     * Selection is recorded by presence: any stored account counts, and removeMailAccountSelected
     * makes this false.
     */
    public static boolean isMailAccountSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("mailaccountselected", null) != null;
    }

    public static String getMailAccountSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("mailaccountselected", null);
    }

    public static void setMailAccountSelected(Context context, String account) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mailaccountselected", account);
        editor.commit();
    }

    public static void removeMailAccountSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("mailaccountselected");
        editor.commit();
    }

    /**
     * Presence test for the token; getGmailXoauthTokenPresent returns the token string itself.
     */
    public static boolean isGmailXoauthTokenPresent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("gmailxoauthtoken", null) != null;
    }

    public static String getGmailXoauthTokenPresent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("gmailxoauthtoken", null);
    }

    public static void setGmailXoauthToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gmailxoauthtoken", token);
        editor.commit();
    }

    public static void removeGmailXoauthTokenPresent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("gmailxoauthtoken");
        editor.commit();
    }

    /**
     * Presence test for the folder; removeMailFolderSelected makes it false.
     */
    public static boolean isMailFolderSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("mailfolderselected", null) != null;
    }

    public static String getMailFolderSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        return prefs.getString("mailfolderselected", null);
    }

    public static void setMailFolderSelected(Context context, String folder) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mailfolderselected", folder);
        editor.commit();
    }

    public static void removeMailFolderSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("mailfolderselected");
        editor.commit();
    }

    /**
     * Counts calls in buyprochecks and returns true once the count passes 11; a true answer does
     * not increment. With no key at all, the default 1000 makes it true at once, so counting
     * starts only after resetShowBuyProMessage stores 0. Example: after a reset, twelve calls
     * return false while the count climbs from 0 to 12, and every later call returns true until
     * the next reset.
     */
    public static boolean shouldShowBuyProMessage(Context context) {
        boolean res = false;
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        int appchecks = prefs.getInt("buyprochecks", 1000);
        SharedPreferences.Editor editor = prefs.edit();
        if (appchecks > 11) {
            res = true;
        } else {
            editor.putInt("buyprochecks", appchecks + 1);
        }
        editor.commit();
        Log.i(TAG, "appchecks" + appchecks + " should:" + res);
        return res;
    }

    public static void resetShowBuyProMessage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("simplecloudprint", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("buyprochecks", 0);
        editor.commit();
    }

    /**
     * Delegates to CredentialsDB's validity test for the "cloudprint" service id; no preference is
     * read.
     */
    public static boolean isAuthenticatedInCloudPrint(Context context) {
        return CredentialsDB.getInstance(context).isTokenValid("cloudprint");
    }

    /**
     * Same validity test, for the "lh2" service id.
     */
    public static boolean isAuthenticatedInGooglePicasa(Context context) {
        return CredentialsDB.getInstance(context).isTokenValid("lh2");
    }

    /**
     * Stores an AccountManager token of the preferred account for the service.
     */
    public static void addOrUpdateToken(Context context, String serviceId, String token) {
        // The token is tied to the account getPreferedAccount returns at this moment, so
        // accountName should be set before this call; its expiry is the current time plus
        // AuthDialogActivity.TOKENEXPIRESIN.
        CredentialsDB.getInstance(context).addOrUpdateAuthorization(new AuthTokenObject(serviceId, token,
                getPreferedAccount(context), AuthTokenObject.AUTH_TOKEN_TYPE_ACCOUNTMANAGER,
                System.currentTimeMillis() + AuthDialogActivity.TOKENEXPIRESIN, null));
    }

    /**
     * Requires an authorization stored for serviceId, since the value is read directly from the
     * object CredentialsDB returns.
     */
    public static String getAuthTokenValue(Context context, String serviceId) {
        return CredentialsDB.getInstance(context).getAuthorization(serviceId).getValue();
    }

    /**
     * Deletes the service's authorization only when CredentialsDB reports it invalid; a valid one
     * is left alone.
     */
    public static void invalidateIfNotValid(Context context, String serviceId) {
        CredentialsDB db = CredentialsDB.getInstance(context);
        if (!db.isTokenValid(serviceId)) {
            db.deleteAuthorization(serviceId);
        }
    }

    /**
     * Adds or updates each printer in the map. Printers already in the database but absent from
     * the map stay, and an empty map writes nothing.
     */
    public static void savePrintersInfo(Context context, HashMap<String, Printer> printers) {
        PrintersDB db = PrintersDB.getInstance(context);
        for (Printer printer : printers.values()) {
            db.addOrUpdatePrinter(printer);
        }
    }
}
