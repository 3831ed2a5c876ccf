package com.veltevex.cloudprint.xoauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.Log;

import java.io.UnsupportedEncodingException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTokenActivity extends Activity {
	public static final String REQUEST_URL = "https://www.google.com/accounts/OAuthGetRequestToken";
	public static final String ACCESS_URL = "https://www.google.com/accounts/OAuthGetAccessToken";
	public static final String AUTHORIZE_URL = "https://www.google.com/accounts/OAuthAuthorizeToken";
	public static final String CONSUMER_KEY = "anonymous";
	public static final String CONSUMER_SECRET = "anonymous";
	/**
	 * Two scopes separated by a space: mail access and the user's e-mail address, the latter
	 * needed for the userinfo lookup.
	 */
	public static final String SCOPE = "https://mail.google.com/ https://www.googleapis.com/auth/userinfo.email";
	public static final String APP_NAME = "Cloudprint for Android";
	public static final String USERINFO_URL = "https://www.googleapis.com/userinfo/email?alt=json";
	public static final String OAUTH_CALLBACK_SCHEME = "oauth-clp";

	/**
	 * Preference key holding the e-mail of the most recently stored account.
	 */
	public static final String GMAIL_ACCOUNT = "gmailaccount";

	public static final String OAUTH_CALLBACK_HOST = "callback";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	public static final String ENCODING = "UTF-8";
	public static final String TAG = "cloudprint:" + RequestTokenActivity.class.getSimpleName();
	/**
	 * Created in onCreate and shared by both tasks across the two steps of the sign-in.
	 */
	private OauthHelper helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			helper = new OauthHelper(CONSUMER_KEY, CONSUMER_SECRET, SCOPE, OAUTH_CALLBACK_URL, APP_NAME);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		new GetTokenTask().execute();
	}

	/**
	 * Returns a new helper built from the same constants as the one in onCreate; it does not touch
	 * this activity's field.
	 */
	public static OauthHelper getOauthHelperInstance() throws UnsupportedEncodingException {
		return new OauthHelper(CONSUMER_KEY, CONSUMER_SECRET, SCOPE, OAUTH_CALLBACK_URL, APP_NAME);
	}

	private class GetTokenTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... urls) {
			String url = null;
			try {
				Log.i(TAG, "GetTokenTask start" + url);
				url = helper.getRequestToken();
				Log.i(TAG, "GetTokenTask end" + url);
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			}

			return url;
		}

		@Override
		protected void onPostExecute(String url) {
			Log.i(TAG, " request token is "+ url );
			// No URL when the request token could not be had (offline, server error, refused).
			if(url==null){
				Toast.makeText(RequestTokenActivity.this, R.string.not_possible_to_authorize, Toast.LENGTH_LONG).show();
				return;
			}
			// NO_HISTORY keeps the browser page out of the back stack once the user leaves it; the
			// redirect back arrives later through onNewIntent.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
			startActivity(intent);
		}
	}

	private class GetAccessTokenTask extends AsyncTask<Uri, Integer, String[]> {
		private String userInfo = null;

		@Override
		protected String[] doInBackground(Uri... uris) {
			String oauth_verifier = uris[0].getQueryParameter("oauth_verifier");
			String[] tokens = null;

			try {
				tokens = helper.getAccessToken(oauth_verifier);
				// The account's e-mail is asked for here too, off the UI thread.
				userInfo = helper.makeSecuredReq(System.getProperty("cloudprint.userinfo.url", USERINFO_URL));
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return tokens;
		}

		@Override
		protected void onPostExecute(String[] tokens) {
			Log.i("TAG", "storing tokens");
			JSONObject obj;
			try {
				obj = new JSONObject(userInfo);
				obj = obj.getJSONObject("data");
				storeKeys(tokens[0], tokens[1], obj.getString("email"));
				// Signed in: back to the mail screen.
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		PreferenceManager.getDefaultSharedPreferences(this);

		final Uri uri = intent.getData();

		// Only intents whose data uses the oauth-clp scheme start the exchange; any other intent
		// delivered here is ignored.
		if (uri != null && uri.getScheme().equals(OAUTH_CALLBACK_SCHEME)) {
			Log.i(TAG, "Callback received : " + uri);
			Log.i(TAG, "Retrieving Access Token");
			new GetAccessTokenTask().execute(uri);
		}
	}

	/**
	 * Keys are prefixed with the account e-mail, so for an address E the entries are
	 * E+"oauth_token" and E+"oauth_token_secret", and several accounts can coexist. GMAIL_ACCOUNT
	 * is overwritten with the latest account. The key and secret are only logged as set or NULL.
	 */
	private void storeKeys(String key, String secret, String gmailaccount) {
		Log.d(TAG, "storeKeys key   :" + (key == null ? "NULL" : "set"));
		Log.d(TAG, "storeKeys secret:" + (secret == null ? "NULL" : "set"));
		// Save the access key and secret
		SharedPreferences prefs = this.getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(gmailaccount + "oauth_token", key);
		edit.putString(gmailaccount + "oauth_token_secret", secret);
		edit.putString(GMAIL_ACCOUNT, gmailaccount);
		// commit writes synchronously, so the values are saved before finish runs; its boolean
		// result is ignored.
		edit.commit();
	}
}
