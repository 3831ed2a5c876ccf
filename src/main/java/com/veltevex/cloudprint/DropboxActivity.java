/*
 * Lets a user link a Dropbox account, browse its folders and send a chosen file to printing. The
 * session is built from a token pair kept in shared preferences; the login button starts Dropbox
 * authentication, and onResume finishes it, saves the tokens and rebuilds the screen. When linked,
 * UpdateData fills the DropboxProvider listing in the background and then binds it to the list.
 * Tapping a folder opens another instance of this activity with the PATH extra. Tapping a
 * printable file runs DownloadRandomPicture, which copies it into the cache directory and opens
 * PrintingActivity with that path.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.veltevex.cloudprint.adapter.FileIconStringAdapter;
import com.veltevex.cloudprint.dialog.BuyProDialogFragment;
import com.veltevex.cloudprint.fileprovider.DropboxProvider;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DropboxActivity extends BaseActivity{

	public final static String                      TAG = "cloudprint:"+DropboxActivity.class.getSimpleName();
	/**
	 * Intent extra key for the folder to list; its presence marks a sub-folder screen.
	 */
	public static String                            PATH = "path";
    final static private Session.AccessType         ACCESS_TYPE = Session.AccessType.DROPBOX;
    private DropboxAPI<AndroidAuthSession>          mDBApi;
    /**
     * Holds the current folder listing; listFiles fills it on the background thread, and the list
     * click handlers read it by position on the UI thread.
     */
    private DropboxProvider                         man = null;
    /**
     * Shown in the action bar subtitle; stays "..." until UpdateData fetches the account display
     * name.
     */
    private String                                  nameOfTheUser = "...";
    private ListView                                listView = null;
    private LinearLayout                            loginLayout  = null;
    /**
     * Cleared for sub-folder screens and after the purchase dialog is shown once, so rebuilding
     * the screen after login does not show it again.
     */
    private boolean                                 askPurchase = true;
    /**
     * Kept so onDestroy can cancel the last listing task started by setSelectFileBrowserScreen.
     */
    private UpdateData							    updateDataTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Built first because isLoggedIn, the provider and the login button all work through this
        // session; saved tokens make it start out linked.
        mDBApi = new DropboxAPI<AndroidAuthSession>(buildSession());

        String path = null;
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get(PATH) != null){
            path = getIntent().getExtras().getString(PATH);
            Log.i(TAG, "PATH TO START :"+path);
            // Only the top-level screen, opened without a PATH extra, may prompt for the pro
            // purchase.
            askPurchase = false;
        }
        man = new DropboxProvider(mDBApi);
        Log.i(TAG, "is pro:"+CurrentPreferencesUtils.isPro(this) +" path:"+path);
        setSelectFileBrowserScreen(path, "onCreate");
    }

    /**
     * Shows BuyProDialogFragment with the Dropbox service type; askPurchase is cleared first so
     * later screen rebuilds skip it.
     */
    private void showTimeLimit(){
        askPurchase = false;
        DialogFragment dialog = new BuyProDialogFragment ();
        Bundle bld = new Bundle ();
        bld.putInt(BuyProDialogFragment.SERVICE_TYPE, ItemToPrint.TYPE_DROPBOX);
        dialog.setArguments(bld);
        dialog.show(getSupportFragmentManager(), "BuyProDialogFragment");

    }

    @Override
    public void onDestroy(){
        if (updateDataTask !=null){
            // cancel(false) does not interrupt the network call; the task's result then goes to
            // onCancelled instead of updating the UI of a destroyed activity.
            updateDataTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onresume authenticationSuccessful:"+mDBApi.getSession().authenticationSuccessful());
        Log.i(TAG, "onresume isLoggedIn: "+isLoggedIn());
        // Runs only when returning from a completed authentication and no tokens are in the
        // session yet; once tokens are set isLoggedIn turns true, so later resumes skip this
        // block.
        if (mDBApi.getSession().authenticationSuccessful() && !isLoggedIn()) {
            try {
                Log.i(TAG, "authenticationSuccessful done");
                // finishAuthentication must come before getAccessTokenPair; storing the pair lets
                // buildSession restore the link on the next onCreate.
                mDBApi.getSession().finishAuthentication();
                AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
                storeData(tokens.key, tokens.secret);
                // The provider is rebuilt on the now linked API, and the screen is redrawn at the
                // top level with a null path.
                man = new DropboxProvider(mDBApi);
                setSelectFileBrowserScreen(null, "onResume");
            } catch (IllegalStateException e) {
                // On failure only a log entry is written and the login layout stays visible.
                Log.i(TAG, "Error authenticating", e);
            }
        }
    }

    /**
     * Returns key and secret as a two-element array, or null if either is missing, so a half-saved
     * pair counts as not logged in.
     */
    private String[] getKeys() {
        String[] ret = null;
        SharedPreferences prefs = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
        String key = prefs.getString("ACCESS_KEY_NAME", null);
        String secret = prefs.getString("ACCESS_SECRET_NAME", null);
        if (key != null && secret != null) {
            ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        }
        return ret;
    }

    private void storeData(String key, String secret) {
        SharedPreferences prefs = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ACCESS_KEY_NAME", key);
        edit.putString("ACCESS_SECRET_NAME", secret);
        edit.commit();
    }
    private void clearKeys() {
        SharedPreferences prefs = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("ACCESS_KEY_NAME");
        edit.remove("ACCESS_SECRET_NAME");
        edit.commit();
    }

    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY",  "YOUR_DROPBOX_APP_SECRET");
        String[] stored = getKeys();
        AndroidAuthSession session;

        // With a stored pair the session starts linked; without one it needs startAuthentication.
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }
        return session;
    }


    /**
     * Inflates the layout again on each call, so listView and loginLayout always point at the
     * current views; from is used only for the log.
     */
    private void setSelectFileBrowserScreen(String path,  String from) {

        Log.i(TAG, "Showing view setSelectFileBrowserScreem : "+from);


        setContentView(R.layout.dropbox_file_browser);
        listView = (ListView) findViewById(R.id.select_account);
        loginLayout = (LinearLayout) findViewById(R.id.dropbox_login);

        Button loginButton = (Button)findViewById(R.id.login_button);
        loginButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands control to the Dropbox authentication flow; the outcome is picked up in
                // onResume.
                mDBApi.getSession().startAuthentication(DropboxActivity.this);
            }
        });

        
        // Linked: start the listing task for path, hide the login layout and maybe show the
        // purchase dialog; otherwise only the login layout is shown.
        if (isLoggedIn()){
            updateDataTask = new UpdateData();
            updateDataTask.execute(path);
            loginLayout.setVisibility(View.GONE);
	        if (!CurrentPreferencesUtils.isPro(this) && askPurchase){
	        	showTimeLimit();
	        } 
        } else {
        	loginLayout.setVisibility(View.VISIBLE);
        }
        initAdInstance("YOUR_ADMOB_AD_UNIT_ID");
    }


    /**
     * True only when a session exists and its token pair has both a key and a secret.
     */
    private boolean isLoggedIn() {
        boolean ret = false;
        if (mDBApi != null) {
            AndroidAuthSession session = mDBApi.getSession();
            if (session != null && session.getAccessTokenPair() != null && session.getAccessTokenPair().key != null && session.getAccessTokenPair().secret != null){
                ret = true;
            }
        }
        return ret;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The subtitle reads nameOfTheUser; UpdateData invalidates the menu after loading so this
        // runs again with the fetched name.
        this.getSupportActionBar().setSubtitle(getString(R.string.dropbox)+" - "+nameOfTheUser);
        if (isLoggedIn()){
            // Menu.FIRST is the id onOptionsItemSelected uses to recognise logout; the item exists
            // only while linked.
            menu.add(0,Menu.FIRST,1, getString(R.string.logout)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Logout clears saved tokens, unlinks, rebuilds an unlinked session (getKeys now returns
    	// null), empties the list, redraws the menu without the logout item and shows the login
    	// layout. Every item returns true.
    	if (item.getItemId() == Menu.FIRST){
            clearKeys();
            mDBApi.getSession().unlink();
            mDBApi = new DropboxAPI<AndroidAuthSession>(buildSession());
            if (listView != null)
            	listView.setAdapter(new FileIconStringAdapter(this, new ArrayList<String>(),new ArrayList<String>()));
            supportInvalidateOptionsMenu();
            if (loginLayout != null)
            	loginLayout.setVisibility(View.VISIBLE);
    	}
    	return true;
    }
    
    
    /**
     * Lists one folder in the background; the constructor opens a progress dialog, so it has to be
     * created on the UI thread, and params[0] is the folder path.
     */
    public class UpdateData  extends AsyncTask<String, Long, Boolean> {
        private boolean      mCanceled;
        private final ProgressDialog mDialog;
        
        public UpdateData() {
            mDialog = ProgressDialog.show(DropboxActivity.this, getString(R.string.loading),
            		getString(R.string.please_wait), true, true);
            mDialog.show();
        }

       
        @Override
        protected Boolean doInBackground(String... params) {
            if (mCanceled) {
                return false;
            }
            
            try {
	                Log.i(TAG,"LOADING FILES FOR" +params[0] );
	                // Two network calls: listFiles fills the provider, then accountInfo supplies
	                // the user name; any exception yields false and the error dialog.
	                man.listFiles(params[0]);
	                nameOfTheUser = mDBApi.accountInfo().displayName;
            } catch (Exception e) { 
            	Log.i(TAG, "Error loading files ", e);
            	e.printStackTrace();
            	return false;
            }
            
            return true;
        }
        
        @Override
        protected void onCancelled(){
            Log.i(TAG, "onCancelled: Canceling task");
            super.onCancelled();
        }

        
        @Override
        protected void onPostExecute(Boolean result) {
        	// A cancelled task leaves the UI untouched.
        	if (this.isCancelled()){
                Log.i(TAG, "Activity was canceled.. so no update");
        	} else {

	            // The progress dialog is closed for both success and failure.
	            mDialog.cancel();
	        	if (result){
	            	// Rebuilds the menu so the subtitle shows the fetched name and the logout item
	            	// appears.
	            	supportInvalidateOptionsMenu();
	            	listView.setAdapter(new FileIconStringAdapter(DropboxActivity.this, man.getOrderedNames(), man.getOrderedMimeTypes()));
	            	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                            final int pos = position;
                            // A folder opens a new activity instance listing that path, so Back
                            // returns to the parent listing.
                            if (man.isDir(position)){
                                Intent intent = new Intent(DropboxActivity.this, DropboxActivity.class);
                                Bundle bld = new Bundle ();
                                bld.putString(PATH,man.getFilePathAtPosition(position));
                                intent.putExtras(bld);
                                startActivity(intent);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(DropboxActivity.this);
                                // Utilities.isPrintable decides from name and MIME type whether to
                                // offer printing or show an error; pos is a final copy the dialog
                                // listeners capture.
                                if (Utilities.isPrintable(man.getName(pos),man.getMimeType(pos))){
                                    builder.setMessage(getString(R.string.do_you_want_to_print)+ " " +man.getName(pos)+ " ?")
                                            .setCancelable(false)
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Confirming starts the download of the entry at
                                                    // that position.
                                                    new DownloadRandomPicture(DropboxActivity.this, mDBApi, man.getEntryAtPosition(pos)).execute();
                                                }
                                            })
                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                } else {
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(getString(R.string.not_possible_to_print))
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                }
                                builder.create().show();
                            }
                        }
                    });

	        	} else {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(DropboxActivity.this);
		        	builder.setMessage(getString(R.string.error_refreshing_data))
		                   .setCancelable(false)
		                   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                    	   
		                       }
		                   })
		                   .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                            dialog.cancel();
		                       }
		                   });
		            builder.create().show();
	        	}
        	}
        }
    }
    
    /**
     * Downloads one Dropbox entry to a cache file with a horizontal progress dialog, then opens
     * PrintingActivity, or shows a toast on failure or cancel.
     */
    public class DownloadRandomPicture extends AsyncTask<Void, Long, Boolean> {
        private Context mContext;
        private final ProgressDialog mDialog;
        private DropboxAPI<?> mApi;
        private File cacheFile = null;
        private Long mFileLen;
        private DropboxAPI.Entry dropboxEntry;
        private String mErrorMsg;
        private boolean      mCanceled;
        private FileOutputStream mFos;

        public DownloadRandomPicture(Context context, DropboxAPI<?> api, DropboxAPI.Entry dropboxEntry) {
            // The toast uses the application context, while the dialog is built with the given
            // context.
            mContext = context.getApplicationContext();
    		mApi = api;
    		this.dropboxEntry = dropboxEntry;
    		mDialog = new ProgressDialog(context);
    		mDialog.setMessage("Downloading " + this.dropboxEntry.fileName());
    		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		mDialog.setButton(DropboxActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		    @Override
    			public void onClick(DialogInterface dialog, int which) {
    				// With mCanceled set, the catch in doInBackground keeps "Canceled" as the
    				// message and the final check returns false.
    				mCanceled = true;
    				mErrorMsg = "Canceled";
    				// closing the stream aborts the running download
    				if (mFos != null){
    				    try {
    				        mFos.close();
    				    } catch (IOException e){};
    				}
    			}
    		});
    		mDialog.show();
    	}

        @Override
        protected Boolean doInBackground(Void... params) {
     
            // Returns early if the user cancelled before the background work started.
            if (mCanceled) {
                return false;
            }
                
            // The entry's byte size is the denominator for the progress percentage.
            mFileLen = dropboxEntry.bytes;
            Log.i(TAG, "saving file "+dropboxEntry.path);
            
            try {
                // The copy is named after the entry and placed in the app cache directory.
                cacheFile = Utilities.createFileOnCache(dropboxEntry.fileName(), DropboxActivity.this.getCacheDir().getAbsolutePath());
                mFos = new FileOutputStream(cacheFile);
                Log.i(TAG, "saving to: "+cacheFile.getPath());
                mApi.getFile(dropboxEntry.path, null, mFos, new ProgressListener() {
                            @Override
                            public long progressInterval() {
                                // Asks the Dropbox client for progress callbacks at most every 500
                                // milliseconds.
                                return 500;
                            }

                            @Override
                            public void onProgress(long bytes, long total) {
                                publishProgress(bytes);
                            }
                        });
            } catch (Exception e){
            	Log.i(TAG, "Error saving file on dropbox ", e);
            	if (!mCanceled)
            		mErrorMsg = e.getMessage();
                return false;
            }
            // A cancel during a download that still returned normally also yields false, so
            // PrintingActivity is not opened.
            return mCanceled ? false : true;
                
            
        }
        
        @Override
		protected void onProgressUpdate(Long... progress) {
			// Rounds to the nearest whole percent: 1500 of 4000 bytes gives 37.5 + 0.5 = 38.0, so
			// 38.
			int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
			mDialog.setProgress(percent);
		}

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed on both outcomes before acting on the result.
            mDialog.dismiss();
            if (result) {
            	Log.i(TAG,"File saved in cache is: "+ cacheFile.getPath());
            	Intent intent = new Intent(DropboxActivity.this, PrintingActivity.class);
                Bundle bld = new Bundle ();
                // PrintingActivity gets the cached file path under "filefromapp" and the Dropbox
                // source type under ItemToPrint.TYPE_PRINT.
                bld.putString("filefromapp",cacheFile.getPath());
                bld.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_DROPBOX);
                intent.putExtras(bld);
                startActivity(intent);
            } else
                showToast(mErrorMsg);
        }

        /**
         * Shows mErrorMsg, which is either "Canceled" or the message of the exception caught
         * during the download.
         */
        private void showToast(String msg) {
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    }
}
