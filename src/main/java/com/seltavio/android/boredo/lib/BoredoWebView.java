/*
 * Shows an offer page for an affiliate key in a WebView and keeps two values in a private
 * preferences file: the first affiliate key it sees, and whether this app's
 * InstallReferrerReceiver is set up for the install-referrer broadcast. Every constructor runs
 * init, which checks the manifest and writes that flag. Later, startSession and startSecureSession
 * read the flag into the receiver query parameter as Y or N. startSession loads the offer URL
 * directly, while startSecureSession posts an OfferSession's parameters on a worker thread and
 * renders the HTML it gets back.
 */
package com.seltavio.android.boredo.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class BoredoWebView extends WebView {

	public static final String PREFS_FILE = "com_seltavio_android_boredo_lib";
	public static final String PREFS_AFFILIATE_ID = "AFFILIATE_ID";
	public static final String PREFS_INSTALL_REFERRER_CONFIGURED = "INSTALL_REFERRER_CONFIGURED";

	public static final String TAG = "BoredoWebView";
	/**
	 * The boredo.url system property can replace the default base; both URL templates below are
	 * built from it once, when the class loads, so a later property change has no effect.
	 */
	public static final String URL_BOREDO = System.getProperty("boredo.url", "http://offerwall.example/");

	/**
	 * Arguments in order are key, SDK level and flag; key abc on SDK 19 with the flag set gives
	 * m/offers?key=abc&platform=android&version=19&receiver=Y.
	 */
	public static final String URI_PARAMS_OFFER = URL_BOREDO + "m/offers?key=%s&platform=android&version=%s&receiver=%s";
	/**
	 * InstallReferrerReceiver appends the whole referrer string to this prefix.
	 */
	public static final String URI_PARAMS_INSTALL = URL_BOREDO + "api/pingback-installation?referrer=";

	private String affiliateKey;
	private BoredoWebViewClient webViewClient;
	private OnBoredoEventListener eventListener;
	private OfferSession offerSession;

	public BoredoWebView(Context context) {
		super(context, null);
		init(context);
	}

	public BoredoWebView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init(context);
	}

	public BoredoWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The flag is true only if two checks pass: the receiver must be listed in this package's
	 * manifest, and the system must also resolve it for the broadcast under this app's label. If
	 * the package lookup fails, the method returns early and the stored flag keeps its previous
	 * value.
	 */
	private void init(Context context) {
		webViewClient = new BoredoWebViewClient(context);
		this.setWebViewClient(webViewClient);

		PackageManager pm = context.getPackageManager();
		String packageName = context.getApplicationContext().getPackageName();

		boolean isReceiverDefined = false;
		try {
			PackageInfo info = pm.getPackageInfo(packageName,
					PackageManager.GET_RECEIVERS);
			if (info != null && info.receivers != null) {
				for (ActivityInfo ai : info.receivers) {
					Log.d(TAG, "Receiver Item Name: " + ai.name);
					// Matching is by fully qualified class name, so a receiver declared under any
					// other class name does not count.
					if (ai.name
							.equals(InstallReferrerReceiver.class
									.getCanonicalName())) {
						isReceiverDefined = true;
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		if (isReceiverDefined == false) {
			setInstallReferrerConfigured(false);
		} else {
			CharSequence applicationName = context.getApplicationInfo()
					.loadLabel(pm);
			Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
			List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent,
					PackageManager.GET_RECEIVERS);
			boolean correctReceiver = false;
			if (receivers != null && receivers.size() > 0) {
				for (ResolveInfo ri : receivers) {
					Log.v(TAG, "Receiver@"
							+ ri.loadLabel(pm).toString()
							+ ": "
							+ ri.activityInfo.name);

					// The broadcast query returns receivers from all installed packages, so the
					// label is compared with this app's label to find this app's own entry.
					if (ri.loadLabel(pm).equals(applicationName)
							&& ri.activityInfo.name.equals(InstallReferrerReceiver.class.getCanonicalName())) {
						Log.v(TAG, "Correct receiver defined.");
						correctReceiver = true;
						break;
					}
				}
			}

			if (correctReceiver == false) {
				setInstallReferrerConfigured(false);
			} else {
				setInstallReferrerConfigured(true);
			}
		}
	}

	/**
	 * A stored non-empty ID stays, so later keys are ignored; commit writes synchronously on the
	 * calling thread.
	 */
	private void saveAffiliateId(String affiliateId) {
		SharedPreferences prefs = getContext().getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		String aid = prefs.getString(PREFS_AFFILIATE_ID, null);

		if (TextUtils.isEmpty(aid)) {
			// only the first affiliate key is stored
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_AFFILIATE_ID, affiliateId);
			editor.commit();
		}
	}

	private void setInstallReferrerConfigured(boolean value) {
		SharedPreferences prefs = getContext().getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFS_INSTALL_REFERRER_CONFIGURED, value);
		editor.commit();

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// release the context held by the client on detach
		webViewClient.context = null;
	}

	public void setAffiliateKey(String key) {
		affiliateKey = key;
		saveAffiliateId(affiliateKey);
	}

	public void setEventListener(OnBoredoEventListener eventListener) {
		this.eventListener = eventListener;
		// The client gets the same listener, so the client and this view report to one set of
		// callbacks.
		webViewClient.listener = eventListener;
	}

	/**
	 * A null argument falls back to the key from setAffiliateKey; if both are null, the listener,
	 * if set, is told to stop progress and gets an error, and nothing is loaded.
	 */
	public void startSecureSession(String affiliateKey) {
		if (null == affiliateKey) {
			affiliateKey = this.affiliateKey;
		}
		if (null == affiliateKey) {
			if (null != eventListener) {
				eventListener.stopProgress();
				eventListener.onError("Cannot access server.");
			}
			Log.e(TAG,
					"Affiliate key should be passed to BoredoWebView with setAffiliateKey method!");
			return;
		}

		// The session is created once, with the first key, and reused by later calls even if they
		// pass a different key.
		if (null == offerSession) {
			offerSession = new OfferSession(getContext(), affiliateKey);
		}

		saveAffiliateId(affiliateKey);

		final List<NameValuePair> p = offerSession.getOfferParams();
		// A null parameter list means no request is sent and no listener callback fires.
		if (null != p) {
			final String key = affiliateKey;
			// off the main thread, where Android refuses network calls; the page loads back on it
			new Thread() {
				@Override
				public void run() {
					try {
						HttpClient client = new DefaultHttpClient();
						// The flag is read at request time, so it reflects whatever init last
						// stored.
						boolean configured = getContext().getSharedPreferences(PREFS_FILE,
								Context.MODE_PRIVATE).getBoolean(PREFS_INSTALL_REFERRER_CONFIGURED, false);
						String url = String.format(URI_PARAMS_OFFER, key, Build.VERSION.SDK_INT, configured ? "Y" : "N");
						final HttpPost httpPost = new HttpPost(url);
						UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(p,
								"UTF-8");
						httpPost.setEntity(formEntity);

						HttpResponse response = client.execute(httpPost);
						final String fileData = new BasicResponseHandler()
								.handleResponse(response);

						// The view must be changed on the UI thread, so the load is posted back.
						// The request URL serves as the base so that relative links in the page
						// resolve against the server.
						post(new Runnable() {
							@Override
							public void run() {
								loadDataWithBaseURL(httpPost.getURI().toString(), fileData,
										"text/html", "UTF-8", null);
							}
						});
					} catch (Exception e) {
						// Network failures and statuses of 300 or above, which
						// BasicResponseHandler rejects, are only printed; the listener hears
						// nothing.
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Key fallback and error handling match startSecureSession, but here the WebView itself loads
	 * the offer URL with no extra parameters.
	 */
	public void startSession(String affiliateKey) {
		if (null == affiliateKey) {
			affiliateKey = this.affiliateKey;
		}
		if (null == affiliateKey) {
			if (null != eventListener) {
				eventListener.stopProgress();
				eventListener.onError("Cannot access server.");
			}
			Log.e(TAG,
					"Affiliate key should be passed to BoredoWebView with setAffiliateKey method!");
			return;
		}

		saveAffiliateId(affiliateKey);

		SharedPreferences prefs = getContext().getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		// Defaults to false, giving N, when init never stored the flag.
		boolean configured = prefs.getBoolean(PREFS_INSTALL_REFERRER_CONFIGURED, false);

		String uri = String.format(URI_PARAMS_OFFER, affiliateKey, Build.VERSION.SDK_INT, (configured == true) ? "Y" : "N");
		
		Log.d(TAG, "Start with URI - " + uri);

		loadUrl(uri);
	}

}
