/*
 * Shows the signed-in user's recent print jobs and decides, when its view is created, how to get
 * them. Offline it draws the locally cached jobs; online with a usable stored token it fetches at
 * once, and otherwise it first renews authorization. Renewal takes one of two routes: a
 * refresh-token POST for web OAuth tokens, or an AccountManager token request for others. Both
 * routes store the new token in CredentialsDB and then call refeshPrinJobs. GetJobsAssynTask draws
 * the cached list first and then the network result, and every drawing path goes through
 * updateJobsList, which rebuilds the rows inside the view held in viewHolder.
 */
package com.veltevex.cloudprint.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltevex.cloudprint.AuthDialogActivity;
import com.veltevex.cloudprint.PrintingActivity;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.SelectPrinterActivity;
import com.veltevex.cloudprint.db.AuthTokenObject;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.CloudPrintCacheManager;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.FragmentActionListener;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.PrintJob;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment with the list of jobs a user see's after he logs in.
 * 
 */
public class PrintjobsFragment extends Fragment implements FragmentActionListener
{

	public final static String		TAG			= "PrintjobsFragment";
	/**
	 * Root view inflated in onCreateView; the tasks and updateJobsList look up every widget
	 * through it, so they rely on onCreateView having run first.
	 */
	private View				viewHolder	= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		viewHolder = inflater.inflate(R.layout.printjobsfragment, container, false);
		((TextView) viewHolder.findViewById(R.id.addprinters)).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Intent myIntent = new Intent(getActivity(), SelectPrinterActivity.class);

				Bundle myb = new Bundle();
				myIntent.putExtras(myb);

				startActivity(myIntent);
			}
		});
		((ImageView) viewHolder.findViewById(R.id.refreshbutton)).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				refeshPrinJobs();
			}
		});

		// The preferred account decides whether a login can be attempted when the stored token is
		// missing or no longer valid.
		final String selectedAccount = CurrentPreferencesUtils.getPreferedAccount(getActivity());

		Log.i(TAG, "Account selected:" + selectedAccount);
		// May be null; a null token and one whose isValid() is false both lead to the login branch
		// below.
		AuthTokenObject tokenObject = CredentialsDB.getInstance(getActivity()).getAuthorization("cloudprint");

		Log.i(TAG, "tokenObject:" + tokenObject);

		if (tokenObject != null)
		{
			Log.i(TAG, "Valid until :" + tokenObject.getStringValidUntil());
		}
		Log.i(TAG, "network on :" + Utilities.isConnectedToInternet(getActivity()));

		// Connectivity chooses between live data and the local cache; the token is only examined
		// when online.
		if (Utilities.isConnectedToInternet(getActivity()))
		{
			// With a known account, doLogin renews the token and reloads jobs itself on success;
			// with no account only the empty-state panel is shown.
			if (tokenObject == null || !tokenObject.isValid())
			{
				if (selectedAccount != null)
				{
					Log.i(TAG, "Doing login account: " + selectedAccount);

					doLogin(selectedAccount, tokenObject);
				}
				else
				{
					Log.i(TAG, "Enabling suggestion to add printers");
					((LinearLayout) viewHolder.findViewById(R.id.nojobslayout)).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				refeshPrinJobs();
			}
		}
		else
		{// add cached jobs
			// Cache read errors are only logged and leave the list null, which updateJobsList
			// treats as empty; with close set to true it then shows the no-jobs message and the
			// test-page link.
			ArrayList<PrintJob> jobsfromcache = null;
			try
			{
				jobsfromcache = CloudPrintCacheManager.getPrintJobInLocalCache(getActivity());
			}
			catch (IOException e)
			{
				Log.i(TAG, "Error reading print jobs from cache", e);
			}
			catch (JSONException e)
			{
				Log.i(TAG, "Error reading print jobs from cache", e);
			}
			updateJobsList(jobsfromcache, true);
		}

		return viewHolder;
	}

	/**
	 * Chooses the renewal route from the stored token's type: a web OAuth token is renewed off the
	 * main thread by RefreshWebOauthToken, and every other case, including a null token, asks
	 * AccountManager for a fresh token for the named account.
	 */
	private void doLogin(String selectedAccount, AuthTokenObject tokenObject)
	{
		Log.i(TAG, "account selected is :" + selectedAccount + " ---> " + tokenObject);

		// type 2 is a web OAuth token that can be refreshed
		if (tokenObject != null && tokenObject.getType() == AuthTokenObject.AUTH_TOKEN_TYPE_WEBOAUTH)
		{
			Log.i(TAG, "Doing Oauth  authorization");

			// The whole token object is passed so the task can read its refresh token.
			new RefreshWebOauthToken().execute(tokenObject);
		}
		else
		{
			Log.i(TAG, "Doing account manager authorization");

			final String accountName = selectedAccount;

			final AccountManager accountManager = AccountManager.get(getActivity());

			// Runs when AccountManager finishes; getResult() throws if the user cancelled or the
			// request failed, and both cases are only logged, leaving the screen as it was.
			AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>()
			{
				@Override
				public void run(AccountManagerFuture<Bundle> future)
				{
					try
					{
						Log.i(TAG, "Authorized : " + accountName);
						Bundle result = future.getResult();
						String token = result.getString(AccountManager.KEY_AUTHTOKEN);
						Log.i(TAG, "token lenght : " + (token != null ? token.length() : "0"));

						if (token != null)
						{
							Log.i(TAG, "Saving token to cache...");
							// Saved as an account-manager token whose expiry is computed locally
							// as the current time plus AuthDialogActivity.TOKENEXPIRESIN; the
							// refresh-token slot is null because this route has none.
							AuthTokenObject tokenObject = new AuthTokenObject("cloudprint", token, accountName, AuthTokenObject.AUTH_TOKEN_TYPE_ACCOUNTMANAGER, System.currentTimeMillis() + AuthDialogActivity.TOKENEXPIRESIN, null);
							CredentialsDB.getInstance(getActivity()).addOrUpdateAuthorization(tokenObject);
							Log.i(TAG, "Token saved in cache, refreshing jobs...");
							// Jobs are fetched only after the token is saved, because
							// GetJobsAssynTask reads the token back from CredentialsDB instead of
							// receiving it.
							refeshPrinJobs();
						}
						else
						{
							Log.i(TAG, "Token is invalid... doing nothing...");
						}
					}
					catch (OperationCanceledException e)
					{
						Log.e(TAG, "User canceled getauthtoken...");
					}
					catch (Exception e)
					{
						Log.e(TAG, "Unknown error in getauthtoken ", e);
					}
				}
			};
			// Without a matching account nothing is requested, so the job list is not refreshed.
			Account userAccount = Utilities.getGoogleAccountByName(getActivity(), accountName);
			if (userAccount != null)
			{
				// Passing the activity lets AccountManager show its own consent prompt when one is
				// needed before the callback receives the token.
				accountManager.getAuthToken(userAccount, "cloudprint", null, getActivity(), callback, null);
			}
			else
			{
				Log.i(TAG, "User account is null.. not authorizing");
			}
		}
	}

	/**
	 * Does nothing when no account is preferred; otherwise the background task fetches the jobs
	 * and redraws the list.
	 */
	public void refeshPrinJobs()
	{
		final String selectedAccount = CurrentPreferencesUtils.getPreferedAccount(getActivity());
		if (selectedAccount != null)
		{// there is a selected account
			new GetJobsAssynTask(this).execute();
		}
	}

	/**
	 * Class that does the asyncronous request to get jobs from cloudprint
	 * 
	 */
	class GetJobsAssynTask extends AsyncTask<String, String, List<PrintJob>>
	{
		/**
		 * Used to reach the activity when reading the stored token in the background.
		 */
		private PrintjobsFragment	printjobsFragment	= null;

		public GetJobsAssynTask(PrintjobsFragment printjobsFragment)
		{
			this.printjobsFragment = printjobsFragment;
		}

		@Override
		protected void onPreExecute()
		{
			// Swaps the refresh button for a spinner and hides the add-printers link while
			// loading; onPostExecute hides the spinner and shows the button again.
			super.onPreExecute();
			((ProgressBar) viewHolder.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
			((ImageView) viewHolder.findViewById(R.id.refreshbutton)).setVisibility(View.GONE);
			((TextView) viewHolder.findViewById(R.id.nojobsmessage)).setText(getString(R.string.loading_print_jobs));
			((TextView) viewHolder.findViewById(R.id.addprinters)).setVisibility(View.GONE);
		}

		@Override
		protected List<PrintJob> doInBackground(String... params)
		{
			Log.i(TAG, "Update progress from cache...");
			// Called with no values, this only triggers onProgressUpdate on the UI thread, which
			// draws the cached jobs while the network request still runs.
			publishProgress();
			Log.i(TAG, "Update progress from network...");
			// Passes 10, the same number of rows updateJobsList caps the list at.
			return CloudPrintManager.getPrintJobs(CredentialsDB.getInstance(printjobsFragment.getActivity()).getAuthorization("cloudprint"), 10, printjobsFragment.getActivity());
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
			try
			{
				ArrayList<PrintJob> jobsfromcache = CloudPrintCacheManager.getPrintJobInLocalCache(getActivity());
				// close is false so an empty cache does not yet switch on the no-jobs message and
				// test-page link; the network result decides that.
				updateJobsList(jobsfromcache, false);
			}
			catch (IOException e)
			{
				Log.i(PrintjobsFragment.class.getName(), "Error loading data from cache " + e);
			}
			catch (JSONException e)
			{
				Log.i(PrintjobsFragment.class.getName(), "Error loading data from cache " + e);
			}
		}

		@Override
		protected void onPostExecute(List<PrintJob> printjobs)
		{
			Log.i(TAG, "printjobs are :" + printjobs);
			super.onPostExecute(printjobs);
			// A null result keeps the cached rows on screen; a non-null list, even an empty one,
			// replaces them and may show the empty state.
			if (printjobs != null)
			{
				updateJobsList(printjobs, true);
			}
			((ProgressBar) viewHolder.findViewById(R.id.progressBar)).setVisibility(View.GONE);
			((ImageView) viewHolder.findViewById(R.id.refreshbutton)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void deleteJob(String id)
	{
		// Reacts to a deletion by reloading the whole list from the cache and the network.
		new GetJobsAssynTask(this).execute();
	}

	/**
	 * Clears and rebuilds the rows on each call, so the cached draw and the later network draw
	 * never stack. close says loading is over: only then does an empty list show the
	 * account-specific message and turn the add-printers link into a print-test-page link.
	 */
	private void updateJobsList(List<PrintJob> printjobs, boolean close)
	{
		LinearLayout printjobslistlayout = (LinearLayout) viewHolder.findViewById(R.id.printjobslistlayout);
		printjobslistlayout.removeAllViews();
		int numberofprintjobs = 0;
		// Caps the rows at 10: with 14 jobs the counter reaches 11 on the eleventh job and the
		// loop stops, leaving 10 rows.
		int maxjobsloaded = 10;
		// getActivity() returns null once the fragment is detached, and then there is no context
		// to inflate rows from.
		if (printjobs != null && printjobs.size() > 0 && getActivity() != null)
		{
			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			((LinearLayout) viewHolder.findViewById(R.id.nojobslayout)).setVisibility(View.GONE);
			for (final PrintJob printjob : printjobs)
			{
				numberofprintjobs++;
				if (numberofprintjobs > maxjobsloaded)
				{
					break;
				}
				View jobloaded = vi.inflate(R.layout.job_item, null);

				((ImageView) jobloaded.findViewById(R.id.delete)).setVisibility(View.GONE);

				((ImageView) jobloaded.findViewById(R.id.icon)).setImageResource(Utilities.getPrintJobIcon(printjob.getStatus()));
				((TextView) jobloaded.findViewById(R.id.job_name)).setText(printjob.getTitle());
				((TextView) jobloaded.findViewById(R.id.printer)).setText(printjob.getPrinterName());
				// Text such as "5 minutes ago", relative to now and in whole minutes at the
				// finest.
				CharSequence date = DateUtils.getRelativeTimeSpanString(printjob.getCreateTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
				((TextView) jobloaded.findViewById(R.id.job_date)).setText(date);

				// Each row opens a QuickPrintjobFragment dialog for its job, with this fragment as
				// its listener, whose deleteJob reloads the list.
				jobloaded.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						QuickPrintjobFragment quickPrintjobFragment = new QuickPrintjobFragment();
						quickPrintjobFragment.setPrintJob(printjob);
						quickPrintjobFragment.setListener(PrintjobsFragment.this);
						quickPrintjobFragment.show(getActivity().getSupportFragmentManager(), "QuickContactFragment");
					}
				});

				printjobslistlayout.addView(jobloaded);
			}
		}
		else
		{
			Log.i(TAG, "updating printjobs but there are not jobs : closeLoader:" + close + " act:" + getActivity());
			((LinearLayout) viewHolder.findViewById(R.id.nojobslayout)).setVisibility(View.VISIBLE);
			// Only a finished load offers the test-page shortcut; during the cached draw the panel
			// appears without it.
			if (close)
			{
				((TextView) viewHolder.findViewById(R.id.addprinters)).setVisibility(View.VISIBLE);
				// getString needs an attached activity, so when detached the message is left
				// unchanged.
				if (getActivity() != null)
				{
					((TextView) viewHolder.findViewById(R.id.nojobsmessage)).setText(getString(R.string.no_jobs_found_for) + " " + CurrentPreferencesUtils.getPreferedAccount(getActivity()));
				}
				((TextView) viewHolder.findViewById(R.id.addprinters)).setText(R.string.printtestpage);
				((TextView) viewHolder.findViewById(R.id.addprinters)).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// print test page
						Intent myIntent = new Intent(getActivity(), PrintingActivity.class);
						Bundle myb = new Bundle();
						// The extras tell PrintingActivity what to print: the test page URL, a
						// display name and the test-page item type.
						myb.putString("urlfromapp", Utilities.TEST_PAGE);

						myb.putString("filenamefromapp", "Cloud Print test page");
						myb.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_TESTPAGE);

						myIntent.putExtras(myb);
						startActivity(myIntent);
					}
				});
			}
		}
	}

	/**
	 * Renews a web OAuth access token by POSTing the refresh token as a form to the token
	 * endpoint. It stores the new token in CredentialsDB and returns success, so that
	 * onPostExecute either reloads jobs or shows the not-configured message.
	 */
	class RefreshWebOauthToken extends AsyncTask<AuthTokenObject, String, Boolean>
	{
		/**
		 * Used only to log the current and expiry times.
		 */
		private SimpleDateFormat	format	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

		@Override
		protected Boolean doInBackground(AuthTokenObject... params)
		{
			Log.i(TAG, "doInBackground:" + params[0]);

			// Without a refresh token nothing can be renewed, so the task returns false straight
			// away.
			if (params[0] != null && params[0].getRefreshToken() != null)
			{
				Log.i(TAG, "Start refreshing the token");

				HashMap<String, String> requestparams = new HashMap<String, String>();

				requestparams.put("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
				requestparams.put("refresh_token", params[0].getRefreshToken());
				requestparams.put("grant_type", "refresh_token");

				HttpClient httpclient = new DefaultHttpClient();
				// Prepare a request object
				HttpPost httppost = new HttpPost("https://accounts.google.com/o/oauth2/token");

				try
				{
					List<BasicNameValuePair> parametersbody = new ArrayList<BasicNameValuePair>();
					for (String key : requestparams.keySet())
					{
						parametersbody.add(new BasicNameValuePair(key, requestparams.get(key)));
					}

					// The three parameters go as a URL-encoded UTF-8 form body.
					httppost.setEntity(new UrlEncodedFormEntity(parametersbody, "UTF-8"));

					HttpResponse response = httpclient.execute(httppost);

					int responsecode = response.getStatusLine().getStatusCode();
					// Any other status, like a network exception or a JSON error, ends in false.
					if (responsecode == 200)
					{
						byte[] responsebody = EntityUtils.toByteArray(response.getEntity());
						try
						{
							JSONObject json = new JSONObject(new String(responsebody, "UTF-8"));

							// Starts from now and adds expires_in seconds converted to
							// milliseconds: 3600 gives now plus 3,600,000 ms. Without expires_in
							// the token is saved with the current time as its expiry.
							long expiration = System.currentTimeMillis();
							if (json.has("expires_in"))
							{
								Log.i(TAG, "Currently is: " + format.format(new Date(expiration)));
								expiration = expiration + json.getLong("expires_in") * 1000;
								Log.i(TAG, "Response expires_in: " + json.getLong("expires_in"));
								Log.i(TAG, "Valid until: " + format.format(new Date(expiration)));
							}

							String refreshtoken;
							// The response may carry no new refresh token; the one just sent is
							// then kept so later renewals still work.
							if (json.has("refresh_token"))
							{
								Log.i(TAG, "Response has refresh_token");
								refreshtoken = json.getString("refresh_token");
							}
							else
							{
								refreshtoken = requestparams.get("refresh_token");

								Log.i(TAG, "Refresh_token from map");
							}
							// Stays null when the response has no access_token and is saved that
							// way.
							String accesstoken = null;
							if (json.has("access_token"))
							{
								Log.i(TAG, "Response has access_token: " + json.has("access_token"));
								accesstoken = json.getString("access_token");
							}
							String account = CurrentPreferencesUtils.getPreferedAccount(getActivity());
							// Replaces the stored "cloudprint" authorization for the preferred
							// account and keeps the web OAuth type, so the next doLogin takes this
							// route again.
							CredentialsDB.getInstance(getActivity()).addOrUpdateAuthorization(new AuthTokenObject("cloudprint", accesstoken, account, AuthTokenObject.AUTH_TOKEN_TYPE_WEBOAUTH, expiration, refreshtoken));
							return true;
						}
						catch (JSONException e)
						{
							Log.e(PrintjobsFragment.class.getName(), "Error oauth web auth: ", e);
						}
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error making asyncpostrequest ", e);
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean tokenfresh)
		{
			Log.i(TAG, "Token saved in cache, refreshing jobs...: " + tokenfresh);

			// On failure the empty-state panel asks the user to add printers instead of loading
			// jobs.
			if (!tokenfresh)
			{
				Log.i(TAG, "Enabling suggestion to add printers");
				((TextView) viewHolder.findViewById(R.id.nojobsmessage)).setText(R.string.printers_not_configured);
				((TextView) viewHolder.findViewById(R.id.addprinters)).setText(R.string.add_printers);
				((LinearLayout) viewHolder.findViewById(R.id.nojobslayout)).setVisibility(View.VISIBLE);
			}
			else
			{
				refeshPrinJobs();
			}
		}
	}

	/**
	 * Callback that receives the id of a deleted print job.
	 */
	public static interface PrintJobDeletedListener
	{
		public void jobDeleted(String jobId);
	}

}
