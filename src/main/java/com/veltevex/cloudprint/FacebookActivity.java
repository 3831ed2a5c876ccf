/*
 * Lets the user browse their Facebook photo albums through the Graph API and send a chosen photo's
 * URL to PrintingActivity. The same activity runs in one of three modes, chosen in onCreate from
 * intent extras: with no extras it lists albums, with an ALBUM id it lists that album's photos,
 * and with URLTOPRINT and URLTOPREVIEW it shows a print confirmation. A click in the grid starts a
 * new instance of this activity with the extras for the next level down. updateWithToken is called
 * from onCreate, after a successful login and when the token changes; it loads the list that fits
 * the current mode into albumList, which feeds the grid adapter.
 */
package com.veltevex.cloudprint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fedorvlasov.lazylist.ImageLoader;
import com.veltevex.cloudprint.adapter.UrlPictureAndNameAdapter;
import com.veltevex.cloudprint.dialog.BuyProDialogFragment;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows user to browse her facebook albums and pick pictures to send to a
 * CloudPrinter.
 */
public class FacebookActivity extends AppCompatActivity {

	/**
	 * Read permission requested at login so that /me/albums and the album photos can be fetched.
	 */
	private static final String PERMISSION = "user_photos";
	/**
	 * This key and the next three are intent extras; which of them are present decides the mode in
	 * onCreate.
	 */
	private static final String URLTOPRINT = "urltoprint";
	private static final String URLTOPREVIEW = "urltopreview";
	private static final String ALBUM = "album";
	private static final String URLNAME = "urlname";
	private static final String TAG = "FacebookActivity";
	/**
	 * Bundle key under which pendingAction's name is saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.example.hellofacebook:PendingAction";

	private enum PendingAction {
		NONE, GET_ALBUMS
	}

	/**
	 * Gets login results from onActivityResult and passes them to the LoginButton callback
	 * registered in onCreate.
	 */
	private CallbackManager callbackManager;
	/**
	 * Calls updateWithToken whenever the current access token changes; it is stopped in onDestroy.
	 */
	private AccessTokenTracker accessTokenTracker;

	private PendingAction pendingAction = PendingAction.NONE;
	private ImageLoader imageLoader = null;
	/**
	 * Holds albums in list mode or photos in album mode; the click listeners index it by grid
	 * position, so it must be the same list given to the adapter.
	 */
	private List<FacebookItem> albumList = new ArrayList<FacebookItem>();

	/**
	 * Makes the buy-pro offer appear at most once for each instance of this activity.
	 */
	private boolean displayedPurchaseme = false;

	private GridView listView = null;
	/**
	 * Album id taken from the ALBUM extra; when it is set, updateWithToken loads photos instead of
	 * albums and skips the buy-pro offer.
	 */
	private String album = null;
	/**
	 * True in confirmation mode, where updateWithToken does nothing so no Graph request replaces
	 * the confirmation layout.
	 */
	private boolean doYouWantToPrint = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK is initialised before any of its objects (tracker, callback manager, login
		// button) are created.
		FacebookSdk.sdkInitialize(getApplicationContext());

		accessTokenTracker = new AccessTokenTracker() {
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken, AccessToken currentAccessToken) {
				updateWithToken();
			}
		};

		callbackManager = CallbackManager.Factory.create();

		setContentView(R.layout.facebook_photo_browser);

		LoginButton loginButton = (LoginButton) findViewById(R.id.login);
		loginButton.setReadPermissions(PERMISSION);
		// Callback registration
		loginButton.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						updateWithToken();
					}

					@Override
					public void onCancel() {
						Toast.makeText(FacebookActivity.this,
								"Login canceled", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(FacebookException exception) {
						Toast.makeText(FacebookActivity.this, "Login error",
								Toast.LENGTH_SHORT).show();
					}
				});

		if (savedInstanceState != null) {
			String name = savedInstanceState
					.getString(PENDING_ACTION_BUNDLE_KEY);
			// valueOf turns the saved name back into the enum constant.
			pendingAction = PendingAction.valueOf(name);
		}

		listView = (GridView) findViewById(R.id.select_account);
		imageLoader = new ImageLoader(this);
		// Picks the mode: both URL extras mean confirmation, otherwise an ALBUM extra means photo
		// list, otherwise albums are listed.
		if (getIntent() != null && getIntent().getExtras() != null) {

			if (getIntent().getExtras().get(URLTOPRINT) != null
					&& getIntent().getExtras().get(URLTOPREVIEW) != null) {
				String urltoprint = getIntent().getExtras().getString(
						URLTOPRINT);
				String urltopreview = getIntent().getExtras().getString(
						URLTOPREVIEW);
				String urlName = getIntent().getExtras().getString(URLNAME);
				// Set before the content view is swapped and before updateWithToken below, so that
				// call neither loads data nor offers the pro version.
				doYouWantToPrint = true;
				setDoYouWhantToPrint(urlName, urltopreview, urltoprint);
			} else if (getIntent().getExtras().get(ALBUM) != null) {
				album = getIntent().getExtras().getString(ALBUM);
			    Log.i(TAG, "PATH TO START :" + ALBUM);
			}
		}
		// Loads data at once if a token is already present; if not, loading waits for login
		// success or the token tracker.
		updateWithToken();

		// With no token yet, the login area is shown so the user can sign in.
		if (AccessToken.getCurrentAccessToken() == null) {

			((LinearLayout) findViewById(R.id.loginlayout))
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example for a non-pro user at the top level: the first call shows the offer and returns,
	 * showTimeLimit calls back in, the flag now skips the offer and albums load. Without a token
	 * nothing is requested.
	 */
	private void updateWithToken() {
		if (!doYouWantToPrint) {
			if (!CurrentPreferencesUtils.isPro(FacebookActivity.this) && album == null
					&& !doYouWantToPrint && !displayedPurchaseme) {
				// Set before showTimeLimit, which calls back into this method, so that call skips
				// the offer, does not recurse and is the one that loads the lists.
				displayedPurchaseme = true;
				showTimeLimit();
				return;
			}
			if (AccessToken.getCurrentAccessToken() != null) {
				if (album == null) {
					LinearLayout lay = (LinearLayout) findViewById(R.id.loginlayout);
					// Null-checked because the login layout may be missing from the current
					// content view.
					if (lay != null) {
						lay.setVisibility(View.GONE);
					}
					sendRequestAlbums();
				} else {
					sendRequestPhotos();
				}
			}
		}
	}

	/**
	 * Offers the pro version to users who don't have it.
	 */
	private void showTimeLimit() {
		// The pro check is repeated, but the call back into updateWithToken below runs either way,
		// so loading goes ahead whether or not the dialog is shown.
		if (!CurrentPreferencesUtils.isPro(FacebookActivity.this)) {
			DialogFragment dialogBuyPro = new BuyProDialogFragment();
			Bundle b = new Bundle();
			b.putInt(BuyProDialogFragment.SERVICE_TYPE, ItemToPrint.TYPE_FACEBOOK);
			dialogBuyPro.setArguments(b);
			dialogBuyPro.show(getSupportFragmentManager(),
					"BuyProDialogFragment");
		}
		updateWithToken();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Stops the tracker so token changes no longer call updateWithToken on this destroyed
		// activity.
		accessTokenTracker.stopTracking();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result to callbackManager is what delivers the login outcome to the
		// LoginButton callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void sendRequestAlbums() {
		Log.i("Graph", "sendRequestAlbums");
		// An indeterminate, cancelable progress dialog stays up until the response arrives.
		final ProgressDialog dialogLoadAlbums = ProgressDialog.show(this,
				getString(R.string.refreshing_facebook_albums),
				getString(R.string.please_wait), true, true);
		Bundle parameters = new Bundle();
		// Only name, id and count are requested for each album, which is what the parsing below
		// reads.
		parameters.putString("fields", "name,id,count");

		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/albums",
				parameters, HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						JSONObject json = response.getJSONObject();
						FacebookRequestError error = response.getError();

						if (error != null) {
							Log.i(TAG, "error is :" + error.getErrorCode());
						}
						if (json != null) {
							Log.i(TAG, "Json is :"
									+ response.getJSONObject().toString());
						}
						// Cancelling is wrapped because the dialog's window may already be
						// detached if the activity went away while the request ran.
						if (dialogLoadAlbums != null) {
							try {
								dialogLoadAlbums.cancel();
							} catch (Exception e) {
								Log.i(TAG, "window not attacched error", e);
							}
						}
						JSONObject graphResponse = response.getJSONObject();
						// With no JSON body the error is shown as a toast and the grid is left
						// unchanged.
						if (graphResponse == null) {
							showGraphError(error);
							return;
						}

						try {
							// Cleared before refilling, so a repeated response does not duplicate
							// albums.
							albumList.clear();
							JSONArray data = graphResponse.getJSONArray("data");

							for (int i = 0; i < data.length(); i++) {

								try {
									JSONObject items = data.getJSONObject(i);

									boolean has = items.has("count");
									FacebookItem item = null;
									if (has) {
										// Only albums with a positive count are listed; an album
										// without a count field is skipped as well.
										if (items.getInt("count") > 0) {
											item = new FacebookItem(
													items.has("name") ? items
															.getString("name")
															: "",
													items.getString("id"),
													true, items.getInt("count"));
											item.setUrlPreview(System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/"
													+ items.getString("id")
													+ "/picture?type=album"
													+ "&access_token="
													+ AccessToken
															.getCurrentAccessToken()
															.getToken());
											albumList.add(item);
										}
									}

								} catch (Exception e) {
									// A bad album entry is logged and skipped, and the rest are
									// still parsed.
									Log.i(TAG, "Error parsing 1 json items ", e);
								}
							}

							listView = (GridView) findViewById(R.id.select_account);

							listView.setAdapter(new UrlPictureAndNameAdapter(
									FacebookActivity.this, albumList));

							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> arg0, View arg1,
										int position, long arg3) {
									Intent i = new Intent(
											FacebookActivity.this,
											FacebookActivity.class);
									Bundle b = new Bundle();
									// The album id becomes the ALBUM extra, which the new instance
									// uses as its Graph request path.
									b.putString(ALBUM, albumList.get(position)
											.getId());
									i.putExtras(b);
									startActivity(i);
								}
							});

						} catch (IllegalArgumentException illegal) {
							Log.i(TAG, "View is gone...", illegal);
						} catch (JSONException e) {
							Log.i(TAG, "Json Error", e);
						}

					}

				}).executeAsync();
	}

	private void sendRequestPhotos() {
		final ProgressDialog dialogPicturesPerAlbum = ProgressDialog
				.show(this, getString(R.string.refreshing_facebook_photos),
						getString(R.string.please_wait), true, true);

		Bundle parameters = new Bundle();
		// Asks for the album's nested photos with their image variants, link, name and icon.
		parameters.putString("fields", "photos{images,height,link,name,icon}");

		// The album id is the request path, so the response holds that album's photos under
		// photos.data.
		new GraphRequest(AccessToken.getCurrentAccessToken(), album, parameters,
				HttpMethod.GET, new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {

						FacebookRequestError error = response.getError();

						if (error != null) {
							Log.i(TAG, "error is :" + error.getErrorCode()
									+ " - " + error.getErrorMessage());
						}
						if (response.getJSONObject() != null) {
							Log.i(TAG, "Json is :"
									+ response.getJSONObject().toString());
						}

						if (dialogPicturesPerAlbum != null) {
							try {
								dialogPicturesPerAlbum.cancel();
							} catch (Exception e) {
								Log.i(TAG, "window not attacched error", e);
							}
						}

						if (response.getJSONObject() == null) {
							showGraphError(error);
							return;
						}
						try {
							// A new list replaces the old one, so the adapter built below gets
							// only this album's photos.
							albumList = new ArrayList<FacebookItem>();

							// If photos or data is missing, a JSONException is thrown and caught
							// below, so no grid is built.
							JSONArray listOfItems = response.getJSONObject()
									.getJSONObject("photos").getJSONArray(
											"data");
							for (int i = 0; i < listOfItems.length(); i++) {
								// There is no per-photo try here, so a malformed photo ends
								// parsing for all photos after it.
								JSONObject items = listOfItems.getJSONObject(i);
								Log.i(TAG, "Items:" + items.toString());

								JSONArray images = items
										.getJSONArray("images");

								// Photos are entries with isDir false; a missing name becomes "no
								// name".
								FacebookItem item = new FacebookItem(
										items.has("name") ? items
												.getString("name")
												: "no name", items
												.getString("id"), false);

								// The photo's icon URL is the fallback for both preview and print
								// when no usable image entry exists.
								String defaultUrlPreview = items.has("icon") ? items
										.getString("icon") : null;
								String defaultUrltoPrint = items.has("icon") ? items
										.getString("icon") : null;

								Log.i(TAG, "Urlpreview: " + defaultUrlPreview);
								Log.i(TAG, "Urltoprint: " + defaultUrltoPrint);

								String defaultSize = null;
								if (items.has("width") && items.has("height")) {
									defaultSize = items.optString("width", "")
											+ "x"
											+ items.optString("height", "")
											+ "px";

								}

								// The preview uses the third image from the end when there are at
								// least three; e.g. five images gives index 2.
								if (images.length() > 2
										&& images.getJSONObject(
												images.length() - 3).has(
												"source")) {
									item.setUrlPreview(
											images.getJSONObject(
													images.length() - 3)
													.getString("source"));
									if (images.getJSONObject(
											images.length() - 3).has("width")
											&& images.getJSONObject(
													images.length() - 3).has(
													"height")) {
										defaultSize = images.getJSONObject(
												images.length() - 3).optString(
												"width", "")
												+ "x"
												+ images.getJSONObject(
														images.length() - 3)
														.optString("height", "")
												+ "px";

									}

								} else {
									item.setUrlPreview(defaultUrlPreview);
									Log.i(TAG,
											"will use default defaultUrlPreview");
								}
								// The print URL uses the first image entry when it has a source,
								// otherwise the icon fallback.
								if (images.length() < 1
										|| !images.getJSONObject(0)
												.has("source")) {
									item.setUrlPrint(defaultUrltoPrint);
									Log.i(TAG,
											"will use default defaultUrltoPrint");

								} else {
									item.setUrlPrint(images.getJSONObject(0)
											.getString("source"));
									if (images.getJSONObject(0).has("width")
											&& images.getJSONObject(0).has(
													"height")) {
										defaultSize = images.getJSONObject(0)
												.optString("width", "")
												+ "x"
												+ images.getJSONObject(0)
														.optString("height", "")
												+ "px";

									}

								}

								item.setName(item.getName());
								// A photo is listed only when both URLs are known, e.g. a photo
								// with no icon and fewer than three images is dropped.
								if (item.getUrlPreview() != null
										&& item.getUrlPrint() != null) {
									albumList.add(item);
								}
							}
							listView = (GridView) findViewById(R.id.select_account);

							listView.setAdapter(new UrlPictureAndNameAdapter(
									FacebookActivity.this, albumList));

							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> arg0, View arg1,
										int position, long arg3) {
									// The clicked photo's name, preview URL and print URL are
									// passed to a new instance, which opens in confirmation mode.
									FacebookItem item = albumList.get(position);

									Intent i = new Intent(
											FacebookActivity.this,
											FacebookActivity.class);
									Bundle b = new Bundle();
									b.putString(URLNAME, item.getName());
									b.putString(URLTOPREVIEW,
											item.getUrlPreview());
									b.putString(URLTOPRINT, item.getUrlPrint());
									i.putExtras(b);
									startActivity(i);

								}
							});
						} catch (IllegalArgumentException illegal) {
							Log.i(TAG, "View is gone...", illegal);
						} catch (JSONException e) {
							Log.i(TAG, "Json Error", e);
						}
					}

				}).executeAsync();

	}

	/**
	 * Shows the error_refreshing_data text followed by the Graph error message in a long toast.
	 */
	private void showGraphError(FacebookRequestError error) {
		Toast.makeText(this, getString(R.string.error_refreshing_data) + " " + error.getErrorMessage(),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Replaces the content view with the confirmation layout; "no" just closes, while "yes" closes
	 * and starts PrintingActivity with the print URL.
	 */
	public void setDoYouWhantToPrint(final String name,
			final String urltopreview, final String urltoprint) {
		setContentView(R.layout.dialog_print_this);
		((TextView) findViewById(R.id.text)).setText(getString(R.string.do_you_want_to_print)
				+ " \"" + name + "\" ?");
		ImageView imageView = (ImageView) findViewById(R.id.image);
		Log.i(TAG, "Image loaded for :" + urltopreview);
		Log.i(TAG, "Image to print for :" + urltoprint);
		Log.i(TAG, "Image :" + imageView);

		// The preview URL is loaded into the image view through the lazy-list ImageLoader created
		// in onCreate.
		imageLoader.DisplayImage(urltopreview, imageView);
		((Button) findViewById(R.id.no))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((Button) findViewById(R.id.yes))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// finish only marks the activity to close, so the intent below is still
						// built and started.
						finish();
						Intent i = new Intent(FacebookActivity.this,
								PrintingActivity.class);
						Bundle b = new Bundle();
						b.putString("urlfromapp", urltoprint);
						b.putInt(ItemToPrint.TYPE_PRINT,
								ItemToPrint.TYPE_FACEBOOK);
						// The file name for the print job comes from Utilities.getNameWithDate
						// with "facebook" and the print URL.
						b.putString("filenamefromapp", Utilities.getNameWithDate("facebook", urltoprint));
						i.putExtras(b);
						startActivity(i);
					}
				});
	}

	/**
	 * One grid entry: an album (isDir true, with a photo count and album preview URL) or a photo
	 * (isDir false, with preview and print URLs).
	 */
	public class FacebookItem {
		int count = 0;
		String urlPrint = null;
		String urlPreview = null;
		private String name = null;
		private String id = null;
		boolean isDir = false;

		public String getUrlPrint() {
			return urlPrint;
		}

		/**
		 * Constructor used for photos, which carry no count.
		 */
		public FacebookItem(String name, String id, boolean isDir) {
			super();
			this.name = name;
			this.id = id;
			this.isDir = isDir;
		}

		/**
		 * Constructor used for albums, which carry the count from the Graph response.
		 */
		public FacebookItem(String name, String id, boolean isDir, int count) {
			super();
			this.name = name;
			this.id = id;
			this.isDir = isDir;
			this.count = count;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void setUrlPrint(String urlPrint) {
			this.urlPrint = urlPrint;
		}

		public String getUrlPreview() {
			return urlPreview;
		}

		public void setUrlPreview(String urlPreview) {
			this.urlPreview = urlPreview;
		}

		public String getName() {
			return name;
		}

		public void setName(String itemname) {
			this.name = itemname;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public boolean isDir() {
			return isDir;
		}

		public void setDir(boolean isDir) {
			this.isDir = isDir;
		}
	}

}
