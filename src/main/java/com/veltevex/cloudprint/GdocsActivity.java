/*
 * Lets the user browse Docs List feeds, pick a file and pass it on for printing. onCreate reads a
 * starting feed from the intent. setRoutingScreen then sends the user through AuthDialogActivity
 * until both the "writely" and "wise" tokens are valid. Listings are shown by
 * refreshGdriveContents, which binds items cached in gdrivemap or else starts UpdateDriveContents,
 * whose result is cached and fed back into refreshGdriveContents. Tapping a folder opens a new
 * instance of this activity on that folder's feed, and tapping a file runs
 * DownloadPDFFromDriveTask, which hands the downloaded file to PrintingActivity.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltevex.cloudprint.adapter.GdocsIconStringAdapter;
import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.AuthorizationException;
import com.veltevex.cloudprint.manager.GDocsManager;
import com.veltevex.cloudprint.utils.GdocsItem;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GdocsActivity extends BaseActivity implements ActionBar.OnNavigationListener {

    public final static String TAG = "cloudprint" + ":" + GdocsActivity.class.getSimpleName();

    public static final int REQUEST_AUTHENTICATE_DOCS = 1;
    public static final int REQUEST_AUTHENTICATE_SPREADSHEET = 2;

    /** Base address of the Docs List feeds: setting gdocs.url. */
    public final static String DOCS_URL = System.getProperty("gdocs.url", "https://docs.google.com");
    /**
     * Each category feed is the base address plus a category filter and JSON output;
     * onNavigationItemSelected picks one by dropdown position.
     */
    public final static String GDOCS_STARRED_URL = DOCS_URL + "/feeds/default/private/full/-/starred?alt=json";
    public final static String GDOCS_COLLECTIONS_URL = DOCS_URL + "/feeds/default/private/full/-/folder?alt=json";
    public final static String GDOCS_PDF_URL = DOCS_URL + "/feeds/default/private/full/-/pdf?alt=json";
    public final static String GDOCS_DRAWINGS_URL = DOCS_URL + "/feeds/default/private/full/-/drawing?alt=json";
    public final static String GDOCS_DOCUMENTS_URL = DOCS_URL + "/feeds/default/private/full/-/document?alt=json";
    public final static String GDOCS_VIEWED_URL = DOCS_URL + "/feeds/default/private/full/-/viewed?alt=json";
    public final static String GDOCS_SPREADSHEET_URL = DOCS_URL + "/feeds/default/private/full/-/spreadsheet?alt=json";
    public final static String GDOCS_PRESENTATION_URL = DOCS_URL + "/feeds/default/private/full/-/presentation?alt=json";

    /**
     * Marker path that stands for the top listing; it is the default start and also the cache key
     * for that listing.
     */
    public static final String ROOTPATH = "rootpath";
    /**
     * Key of the intent extra that carries the feed to open; folder clicks set it and onCreate
     * reads it.
     */
    public static String PATH = "path";
    /**
     * Stays false until the first navigation callback, and that first call only sets it, so it
     * loads nothing.
     */
    private boolean clickEnabled = false;
    /**
     * Feed of the listing requested last; refreshGdriveContents updates it and the Refresh action
     * reloads it.
     */
    private String path = ROOTPATH;
    /**
     * Prefix of search feeds; the URL-encoded query is appended right after title=.
     */
    private String PATH_START = DOCS_URL + "/feeds/default/private/full?title=";

    /**
     * Listing cache keyed by feed URL or ROOTPATH. UpdateDriveContents fills it and
     * refreshGdriveContents reads it; it lasts only as long as this activity instance.
     */
    HashMap<String, ArrayList<GdocsItem>> gdrivemap = new HashMap<String, ArrayList<GdocsItem>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // file_browser is shown only while logins are being settled; setSelectGdocBrowserScreen
        // later swaps in gdocs_browser.
        setContentView(R.layout.file_browser);

        // initiating an instance of an admob object
        initAdInstance("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1");

        // Processing the parameters
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get(PATH) != null) {
            // Present when a folder was tapped in another instance of this activity.
            path = getIntent().getExtras().getString(PATH);
            Log.i(TAG, "PATH TO START :" + path);
        } else {
            path = ROOTPATH;
        }

        // Leads either to a login screen or to the listing, depending on the stored tokens.
        setRoutingScreen();
    }

    /**
     * Maps dropdown positions to feeds, so the cases must stay in the order of the list built in
     * onCreateOptionsMenu; for example, position 2 is the spreadsheets entry and loads
     * GDOCS_SPREADSHEET_URL. Each selection goes through the cache, so returning to a category
     * already seen needs no network call. Positions above 8 do nothing.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Log.i(TAG, "pressed:" + itemPosition);
        if (clickEnabled) {
            switch (itemPosition) {
                case 0:
                    refreshGdriveContents(ROOTPATH, false);
                    break;
                case 1:
                    refreshGdriveContents(GDOCS_DOCUMENTS_URL, false);
                    break;
                case 2:
                    refreshGdriveContents(GDOCS_SPREADSHEET_URL, false);
                    break;
                case 3:
                    refreshGdriveContents(GDOCS_PDF_URL, false);
                    break;
                case 4:
                    refreshGdriveContents(GDOCS_DRAWINGS_URL, false);
                    break;
                case 5:
                    refreshGdriveContents(GDOCS_PRESENTATION_URL, false);
                    break;
                case 6:
                    refreshGdriveContents(GDOCS_STARRED_URL, false);
                    break;
                case 7:
                    refreshGdriveContents(GDOCS_VIEWED_URL, false);
                    break;
                case 8:
                    refreshGdriveContents(GDOCS_COLLECTIONS_URL, false);
                    break;
                default:
                    break;
            }
        } else {
            // The first callback only arms the flag; every selection after it loads a feed.
            clickEnabled = true;
        }
        return true;
    }

    /**
     * Checks the "writely" token first and "wise" second. Each login returns through
     * onActivityResult, which calls this again, so a user lacking both tokens goes through two
     * logins before the listing appears.
     */
    public void setRoutingScreen() {
        CredentialsDB cdb = CredentialsDB.getInstance(this);
        Log.i(TAG, "setRoutingScreen path           : " + path);
        Log.i(TAG, "isAuthenticatedInGoogleDocs     : " + cdb.isTokenValid("writely"));
        Log.i(TAG, "isAuthenticatedInGoogleSpresheets: " + cdb.isTokenValid("wise"));

        if (cdb.isTokenValid("writely")) {
            if (cdb.isTokenValid("wise")) {
                // goto browsing files
                setSelectGdocBrowserScreen();
            } else {
                // goto auth in spreadsheets
                doLoginSpreadSheets();
            }
        } else {
            // goto auth in gdocs
            doLoginGdocs();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportActionBar().setSubtitle(getString(R.string.googledocs) + " - " + getString(R.string.choose_file_to_print));
        // Item ids 1 and 2 are the ids that onOptionsItemSelected dispatches on.
        menu.add(Menu.NONE, 1, 1, R.string.refresh).setIcon(R.drawable.navigation_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, 2, 2, "Search").setIcon(R.drawable.action_search).setActionView(R.layout.colapsible_edit_text).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem searchItem = menu.findItem(2);
        // Collapsing the search view forces a reload of the top listing, which replaces any search
        // results on screen.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.i(TAG, "onMenuItemActionExpand");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                refreshGdriveContents(ROOTPATH, true);
                return true;
            }
        });

        // Set up the dropdown list navigation in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.getThemedContext();
        // The order of these entries defines the positions that onNavigationItemSelected switches
        // on.
        List<String> listGdocs = new ArrayList<String>();
        listGdocs.add(getString(R.string.gdocs_all));
        listGdocs.add(getString(R.string.gdocs_documents));
        listGdocs.add(getString(R.string.gdocs_spreadsheats));
        listGdocs.add(getString(R.string.gdocs_pdfs));
        listGdocs.add(getString(R.string.gdocs_drawings));
        listGdocs.add(getString(R.string.gdocs_presentations));
        listGdocs.add(getString(R.string.gdocs_starred));
        listGdocs.add(getString(R.string.gdocs_viewed));
        listGdocs.add(getString(R.string.gdocs_collections));
        ArrayAdapter<String> list = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listGdocs);
        list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Registering this activity as the callback routes dropdown choices to
        // onNavigationItemSelected.
        getSupportActionBar().setListNavigationCallbacks(list, this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == 1) {
            // This reloads path, the listing shown last.
            refreshGdriveContents(path, true);
        } else if (item.getItemId() == 2) {
            // The search listener is attached to the EditText inside this item's action view.
            item.setActionView(R.layout.colapsible_edit_text);
            // gets the edittext view
            final EditText text = (EditText) item.getActionView().findViewById(R.id.searchtext);
            text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs a query; other actions return false
                    // so that default handling continues.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE))).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);


                        // get url
                        String URL;
                        try {
                            // The query text is URL-encoded; for example, "tax report" gives
                            // title=tax+report, followed by &alt=json&showfolders=true.
                            URL = PATH_START + URLEncoder.encode(v.getText().toString(), "UTF-8") + "&alt=json&showfolders=true";
                        } catch (UnsupportedEncodingException e) {
                            Log.i(TAG, "error creating resource ", e);
                            URL = null;
                        }
                        // Search results are cached under their full URL like any other feed, so
                        // repeating the same query shows the cached results.
                        refreshGdriveContents(URL, false);

                        return true;
                    }

                    return false;
                }
            });
            // Focus and the keyboard are requested so the user can start typing at once.
            text.requestFocus();
            ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE))).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else if (item.getItemId() == R.id.homeAsUp) {
            Log.i(TAG, "home cliekdd : ");
        } else {
            Log.i(TAG, "home cliekdd:" + item.getItemId());

        }

        return true;
    }

    private void setSelectGdocBrowserScreen() {
        Log.i(TAG, "Showing view setSelectFileBrowserScreem");

        //content
        setContentView(R.layout.gdocs_browser);

        // Loads the starting feed chosen in onCreate, either ROOTPATH or a folder feed.
        refreshGdriveContents(path, false);

        // initiating an instance of an admob object again
        initAdInstance("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2");
    }

    /**
     * Shows the listing for url, using gdrivemap unless forceRefresh is true. On a miss it starts
     * UpdateDriveContents, which stores the result and calls back here with forceRefresh false.
     * After a successful load the second pass therefore takes the cache branch and binds the list.
     */
    private void refreshGdriveContents(String url, boolean forceRefresh) {
        Log.i(TAG, "Showing view setSelectFileBrowserScreem " + url);
        // path is updated before loading, so Refresh targets this feed even while the feed is
        // still downloading.
        path = url;

        if (gdrivemap.containsKey(url) && !forceRefresh) {
            Log.i(TAG, "Is on cache" + url);

            // refreshes the list with what contained inside
            final ArrayList<GdocsItem> listOfItems = gdrivemap.get(url);
            ListView listView = ((ListView) findViewById(R.id.select_account));
            listView.setAdapter(new GdocsIconStringAdapter(this, listOfItems));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Items come from the captured list, which has the same order as the adapter.
                    final GdocsItem item = listOfItems.get(position);

                    if (item.isFolder()) {
                        // if is folder
                        Log.i(TAG, "Clicked type for   :" + item.getType());
                        Log.i(TAG, "Clicked source for :" + item.getSource());


                        // A folder's source becomes its contents feed by replacing every "folders"
                        // with "default" and asking for JSON that includes subfolders; for
                        // example, .../folders/abc becomes
                        // .../default/abc?alt=json&showfolders=true.
                        String URL = item.getSource().replace("folders", "default");
                        URL = URL + "?alt=json&showfolders=true";

                        // Each folder opens in a new instance with its own cache, so Back returns
                        // to the parent listing.
                        Intent i = new Intent(GdocsActivity.this, GdocsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(PATH, URL);
                        i.putExtras(bundle);
                        startActivity(i);

                    } else {
                        // if is not folder
                        AlertDialog.Builder builder = new AlertDialog.Builder(GdocsActivity.this);
                        builder.setMessage(getString(R.string.do_you_want_to_print) + " \"" + item.getTitle() + "\" ?")
                                .setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The item is read again by position when Yes is pressed;
                                        // the task takes title, source and type as its parameters,
                                        // in that order.
                                        GdocsItem item = listOfItems.get(position);
                                        Log.i(TAG, "postition:" + position + " file:" + item.getSource());
                                        new DownloadPDFFromDriveTask(GdocsActivity.this).execute(item.getTitle(), item.getSource(), item.getType());
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }
                }
            });

        } else {
            Log.i(TAG, "not on cache " + url);

            // downloads the item and refresh the list when finished
            new UpdateDriveContents(url).execute();
        }
    }

    /**
     * Both logins use request code 1001, which is the code onActivityResult checks for.
     */
    private void doLoginGdocs() {
        Intent i = AuthDialogActivity.getAuthorizationIntent(this,
                "writely", "https://docs.google.com/feeds", "writely");
        startActivityForResult(i, 1001);
    }

    /**
     * Called only once the "writely" token is valid; it obtains the "wise" token, which
     * spreadsheet downloads use.
     */
    private void doLoginSpreadSheets() {
        Intent i = AuthDialogActivity.getAuthorizationIntent(this,
                "wise", "https://spreadsheets.google.com/feeds", "wise");
        startActivityForResult(i, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "resultcode:" + resultCode + " requestCode:" + requestCode + " expected:" + 1001);

        // Only an OK result for request 1001 that carries an authtokenresult extra is examined;
        // anything else, including a cancelled login, shows the retry dialog below.
        if (RESULT_OK == resultCode &&
                1001 == requestCode &&
                data != null && data.getExtras() != null && data.getExtras().containsKey("authtokenresult")) {
            // A value of 1 is treated as success, and routing again then asks for the next missing
            // token or opens the listing.
            if (data.getExtras().getInt("authtokenresult") == 1) {
                Log.i(TAG, "Token is available !");
                setRoutingScreen();
            } else {
                Log.i(TAG, "No token is available !");
                AlertDialog.Builder builder = new AlertDialog.Builder(GdocsActivity.this);
                builder.setMessage(R.string.unssuccessful_authorization)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retrying always restarts from the "writely" login, whichever
                                // login failed.
                                doLoginGdocs();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Declining leaves the activity on its current layout with no
                                // listing.
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        } else {
            Log.i(TAG, "No token is available !");
            AlertDialog.Builder builder = new AlertDialog.Builder(GdocsActivity.this);
            builder.setMessage(R.string.unssuccessful_authorization)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doLoginGdocs();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background Async Task to download file
     */
    private class DownloadPDFFromDriveTask extends AsyncTask<String, Integer, String> {

        /**
         * Context handed to GDocsManager for the download.
         */
        private Context context = null;

        public DownloadPDFFromDriveTask(Context context) {
            this.context = context;
        }

        private ProgressDialog dialog = null;

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {

            Log.i(TAG, "downloading file");
            dialog = ProgressDialog.show(GdocsActivity.this, getString(R.string.converting_to_pdf), getString(R.string.please_wait), true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... p) {
            // Parameters arrive as title, source and type, matching the execute call in the file
            // click handler.
            String title = p[0];
            String source = p[1];
            String type = p[2];

            CredentialsDB cdb = CredentialsDB.getInstance(GdocsActivity.this);
            AuthTokenObject authToken;
            // Spreadsheets are fetched with the "wise" token; every other type uses "writely".
            if ("spreadsheet".equals(type)) {
                authToken = cdb.getAuthorization("wise");
                return GDocsManager.downloadFileFromWeb(authToken, title, source, context);
            }
            authToken = cdb.getAuthorization("writely");

            return GDocsManager.downloadFileFromWeb(authToken, title, source, context);
        }

        @Override
        protected void onPostExecute(final String path) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog.cancel();
            File printedPDF = new File(path);
            // A file of 0 or 1 bytes counts as a failed download, so an empty response leads to
            // the error dialog instead of printing.
            if (printedPDF.exists() && printedPDF.length() > 1) {
                // proceed to the printing activity
                Intent i = new Intent(GdocsActivity.this, PrintingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("filefromapp", path);
                // TYPE_GDOCS tells PrintingActivity where the file came from.
                bundle.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_GDOCS);
                i.putExtras(bundle);
                startActivity(i);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(GdocsActivity.this);
                builder.setMessage(R.string.not_possible_to_download_now)
                        .setTitle(R.string.error);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.setNegativeButton(R.string.send_log, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The activity is finished before the log screen opens, so Back from that
                        // screen does not return here.
                        finish();
                        Intent intent = new Intent(GdocsActivity.this, SendLogActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("appinfo", "Issue downloading gdocs file: size 0");
                        intent.putExtras(bundle);
                        GdocsActivity.this.startActivity(intent);
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Result of a listing load: the items, or a flag saying authorization failed. By default the
     * list is empty and there is no error.
     */
    public class StatusInTask {
        public ArrayList<GdocsItem> items = new ArrayList<GdocsItem>();
        public boolean authorizationError = false;
    }

    /**
     * Background Async Task to load the drive listing
     */
    private class UpdateDriveContents extends AsyncTask<Void, Integer, StatusInTask> {


        /**
         * loadPath is both the feed to fetch and the cache key under which the result is stored.
         */
        public UpdateDriveContents(String loadPath) {
            this.loadPath = loadPath;
        }

        private ProgressDialog dialog = null;
        private String loadPath = ROOTPATH;
        private boolean inError = false;

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {

            dialog = ProgressDialog.show(GdocsActivity.this, getString(R.string.refreshing_gdocs),
                    getString(R.string.please_wait), true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Loading the listing in background thread
         */
        @Override
        protected StatusInTask doInBackground(Void... p) {
            StatusInTask status = new StatusInTask();
            // Listings always use the "writely" token, whatever the feed.
            GDocsManager gdq = new GDocsManager();
            CredentialsDB cdb = CredentialsDB.getInstance(GdocsActivity.this);
            try {
                status.items = gdq.getDriveContents(cdb.getAuthorization("writely"), loadPath);
            } catch (AuthorizationException e) {
                // Items stay empty when authorization fails; onPostExecute checks the flag.
                status.authorizationError = true;
            }
            return status;
        }


        @Override
        protected void onPostExecute(final StatusInTask status) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }

            // A rejected token causes both stored tokens to be deleted and login to restart from
            // "writely", so routing will again require both tokens.
            if (status.authorizationError) {
                CredentialsDB cdb = CredentialsDB.getInstance(GdocsActivity.this);
                Log.i(TAG, "Token was invalid at the end.. removing it");
                cdb.deleteAuthorization("writely");
                cdb.deleteAuthorization("wise");
                doLoginGdocs();
            } else {
                // Caching first makes the following refreshGdriveContents call take the cache
                // branch and bind the list, instead of starting another load.
                gdrivemap.put(loadPath, status.items);
                refreshGdriveContents(loadPath, false);
            }
        }
    }
}
