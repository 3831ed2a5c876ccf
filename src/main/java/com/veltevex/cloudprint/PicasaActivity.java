/*
 * Lets the user browse Picasa albums and photos and send a chosen photo on to printing. onCreate
 * reads an optional album id from the intent, then routes: with stored Picasa credentials it
 * builds the browser screen, otherwise doLogin asks AccountManager for an "lh2" token, saves it
 * and routes again from its callback. The browser screen loads items on a worker thread into the
 * shared items field, and the main-thread handler then binds them to the list. A tapped photo is
 * downloaded on another worker thread and handed to PrintingActivity, while a tapped album opens a
 * new instance of this activity carrying that album's id.
 */
package com.veltevex.cloudprint;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mopub.mobileads.MoPubView;
import com.veltevex.cloudprint.adapter.PicasaPictureAdapter;
import com.veltevex.cloudprint.manager.PicasaManager;
import com.veltevex.cloudprint.picasa.PicasaItem;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.List;

public class PicasaActivity extends Activity
{

	/** TAG for logging purpose */
	public static final String	TAG						= "cloudprint:" + PicasaActivity.class.getSimpleName();
	
	
	/**
	 * Bundle keys used only as flags: the worker thread puts one into its message and the handler
	 * tests which key is present.
	 */
	private static final String	REFRESHED_ALBUM_LIST	= "refreshedalbumlist";
	private static final String	REFRESHED_ALBUM_PICTURES	= "refreshedalbumpictures";
	/**
	 * Extras key read in onCreate and written by the item click listener when it opens an album in
	 * a new instance of this activity.
	 */
	private static final String	ALBUM_ID	= "albumid";
	/**
	 * Stays null when the intent has no album id; it is passed unchanged to
	 * PicasaManager.getItemsList as the list type.
	 */
	private String albumId  = null;
	/**
	 * Assigned by the loading thread and read by the handler's adapter and by the click listener,
	 * which indexes it by list position.
	 */
	private List<PicasaItem> items = null;
	/**
	 * Created while the activity is constructed, so it binds to the main thread's looper and may
	 * touch views in handleMessage.
	 */
	final Handler				handler					= new Handler()
														{
															@Override
															public void handleMessage(Message msg)
															{
																Bundle bld = msg.getData();
																// Replaces the list adapter with one built from the
																// items the worker thread has just stored.
																if (bld.containsKey(REFRESHED_ALBUM_LIST)) {
																	Log.i(TAG, "Activity handler message "
																			+ REFRESHED_ALBUM_LIST);
																	((ListView) findViewById(R.id.select_account)).setAdapter(
																			new PicasaPictureAdapter(PicasaActivity.this, items));
																}
																// This key is only logged; no view changes for it.
																if (bld.containsKey(REFRESHED_ALBUM_PICTURES)) {
																	Log.i(TAG, "Activity handler message "
																			+ REFRESHED_ALBUM_PICTURES);
																}
															}
														};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing intent, a missing extras bundle or a missing album id all lead to the same
		// null album id.
		if (this.getIntent()==null || this.getIntent().getExtras()==null || this.getIntent().getExtras().get(ALBUM_ID)==null)
		{
			albumId = null;
		}
		else
		{
			albumId = this.getIntent().getExtras().getString(ALBUM_ID);
		}
		setRoutingScreen();

	}

	/**
	 * Depending if user is already authenticated in picasa or not, show the
	 * album browser screen or start auth for an account
	 */
	public void setRoutingScreen()
	{
		if (CurrentPreferencesUtils.isAuthenticatedInGooglePicasa(this))
		{
			Log.e(TAG, "i'm in");
			setSelectGdocBrowserScreen();
		}
		else
		{
			// Login completes asynchronously, and its callback calls setRoutingScreen again once a
			// token is stored.
			doLogin();
		}
	}

	/** Screen that will have the picasa items listed to choose from */
	private void setSelectGdocBrowserScreen()
	{
		Log.i(TAG, "Showing view setSelectFileBrowserScreem");
		// The layout must be set first, because every findViewById call below depends on it.
		setContentView(R.layout.picasa_album_browser);
		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Set adapter with picasa items list
		ListView listView = (ListView) findViewById(R.id.select_account);
		
		// The items are loaded in background; the handler shows them and the click listener
		// indexes the same list.
		refreshGdocsCache(albumId);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// Only items of type PHOTO are downloaded; every other item is treated as an album
		    	// and opened by id.
		    	if (PicasaItem.PHOTO.equals(items.get(position).getType())) {
		    		downloadFileAsPDF(items.get(position).getItemName(), items.get(position).getPictureUrl(), PicasaItem.PHOTO);
		    		return;
		    	}
		    	Log.i(TAG, "Album selected");
		    	// Each album opens a new activity on top of this one, so the back button's finish
		    	// returns to the parent listing.
		    	Intent intent = new Intent(PicasaActivity.this, PicasaActivity.class);
		    	Bundle bld = new Bundle();
		    	bld.putString(ALBUM_ID, items.get(position).getId());
		    	intent.putExtras(bld);
		    	PicasaActivity.this.startActivity(intent);
		    }
		});

		// show ads if pro not bought
		if (!CurrentPreferencesUtils.isPro(this, CloudPrintStore.SKU_NOADS))
		{
			MoPubView mpv = (MoPubView) findViewById(R.id.adview);
			mpv.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
			mpv.loadAd();
		}
		else
		{
			// remove ads if client bought noads version
			Log.i(TAG, "Client bough noads product");
			((MoPubView) findViewById(R.id.adview)).setVisibility(View.GONE);
		}

		refreshGdocs();

	}

	
	@Override
	protected void onDestroy()
	{
		// The null check is needed because the layout is set only after login, so adview may not
		// exist when the activity is destroyed.
		MoPubView mpv = (MoPubView) findViewById(R.id.adview);
		if (mpv != null)
		{
			mpv.destroy();
		}
		super.onDestroy();
	}

	/** Updates data for the type in charge */
	public void refreshGdocsData(String type)
	{
		Log.i(TAG, "Refresing data for :" + type);
	}

	private void refreshGdocs()
	{
	}

	/**
	 * Refreshes the cache for the given type in background and notifies the
	 * handler when done
	 */
	private void refreshGdocsCache(final String type)
	{
		Log.i(TAG, "Refresing docs cache for type :" + type);
		// The indeterminate dialog is cancelled in the finally block, so it closes whether loading
		// succeeds or throws.
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.refreshing_gdocs),
				getString(R.string.please_wait), true);

		new Thread()
		{
			public void run()
			{
				try
				{
					Log.i(TAG, "refreshing... :" + type);
					items = PicasaManager.getItemsList(CurrentPreferencesUtils.getAuthTokenValue(PicasaActivity.this, "lh2"), type);
					Log.i(TAG, "done... :" + type);

					// The list is bound through the handler rather than here, because this code
					// runs off the main thread.
					Message mess = new Message();
					Bundle bld = new Bundle();
					bld.putString(REFRESHED_ALBUM_LIST, REFRESHED_ALBUM_LIST);
					mess.setData(bld);
					handler.sendMessage(mess);

				}
				catch (Exception e)
				{
					// On failure no message is sent, so the list keeps any adapter it already had.
					Log.i(TAG, "Silently logging get docs error:" ,e);
				}
				finally
				{
					dialog.cancel();
				}
			};
		}.start();
	}

	/** Download a google doc document converting it to pdf */
	private void downloadFileAsPDF(final String title, final String source, final String type)
	{
		Log.i(TAG, "downloading file");
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.converting_to_pdf),
				getString(R.string.please_wait), true);

		new Thread()
		{
			public void run()
			{
				try
				{
					String file = PicasaManager.downloadFileFromWeb(CurrentPreferencesUtils.getAuthTokenValue(
							PicasaActivity.this, "lh2"), title, source);
					// PrintingActivity receives the downloaded file path under "filefromapp", with
					// ItemToPrint.TYPE_GDOCS as the print type.
					Intent intent = new Intent(PicasaActivity.this, PrintingActivity.class);

					Bundle bld = new Bundle();
					bld.putString("filefromapp", file);
					bld.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_GDOCS);
					intent.putExtras(bld);

					PicasaActivity.this.startActivity(intent);
					dialog.cancel();

				}
				catch (Exception e)
				{
					Log.i(TAG, "Silently logging get log error");
				}
				finally
				{
					if (dialog != null)
					{
						dialog.cancel();
					}
				}
			};
		}.start();
	}

	/**
	 * Real login method.<br>
	 * Requests a picasa auth token for the preferred account and, once
	 * authenticated, routes to the browser screen
	 */
	private void doLogin()
	{
		AccountManager accountManager = AccountManager.get(getApplicationContext());

		AccountManagerCallback<Bundle> picasaCallback = new AccountManagerCallback<Bundle>()
		{
			@Override
			public void run(AccountManagerFuture<Bundle> future)
			{
				try
				{
					// getResult throws if the request failed or was cancelled, and the catch below
					// then only logs the error.
					String authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					Log.e(TAG, "Token is: " + (authToken != null ? authToken.length() : "null"));
				
					if (authToken != null)
					{
						Log.e(TAG, "accountSelected for picasa:" + CurrentPreferencesUtils.getPreferedAccount(PicasaActivity.this));
						CurrentPreferencesUtils.addOrUpdateToken(PicasaActivity.this, "lh2",
								authToken);
	
						Log.i(TAG, "Account " + CurrentPreferencesUtils.getPreferedAccount(PicasaActivity.this)
								+ " is now authenticated in picasa");
					}
					// The check uses the stored preferences rather than the local token, so
					// routing happens only once a token has been saved.
					if (CurrentPreferencesUtils.isAuthenticatedInGooglePicasa(PicasaActivity.this))
					{
						setRoutingScreen();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error in get auth token ", e);
				}
			}
		};

		// Runs before the token request for the same "lh2" token type.
		CurrentPreferencesUtils.invalidateIfNotValid(this, "lh2");
		// Passing the activity lets AccountManager show any account prompt itself, and the null
		// handler makes the callback run on the main thread.
		accountManager.getAuthToken(Utilities.getGoogleAccountByName(this, CurrentPreferencesUtils.getPreferedAccount(this)), "lh2", null, this, picasaCallback, null);
	}
}
