/*
 * Handles the install-referrer broadcast. A referrer that starts with boredo; is reported to the
 * server with a GET on a worker thread. Whatever the referrer, the intent is then handed on to the
 * receiver classes named in this receiver's manifest meta-data. Forwarding runs on the calling
 * thread by creating each class and calling its onReceive directly.
 */
package com.seltavio.android.boredo.lib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class InstallReferrerReceiver extends BroadcastReceiver {

	private static String TAG = InstallReferrerReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			// pass intent to other receivers
			passReferrerToReceivers(context, intent);
		} else {
			String referrer = extras.getString("referrer");

			// A missing, empty or other referrer skips the pingback but is still forwarded.
			if (TextUtils.isEmpty(referrer)
					|| !(referrer.startsWith("boredo;"))) {
				// pass intent to other receivers
				passReferrerToReceivers(context, intent);
			} else {
				Log.v(TAG, "Referrer: " + referrer);

				if (referrer.startsWith("boredo;")) {
					// report the installation to the server
					final String pingbackUri = BoredoWebView.URI_PARAMS_INSTALL + referrer;

					// off the main thread, where Android refuses network calls
					new Thread() {
						@Override
						public void run() {
							try {
								HttpClient client = new DefaultHttpClient();
								HttpGet httpGet = new HttpGet();
								httpGet.setURI(new URI(pingbackUri));

								// The request is sent once; only its status line is logged, and
								// any failure is printed.
								HttpResponse response = client.execute(httpGet);
								Log.d(TAG, "Response status: "
										+ response.getStatusLine().toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();

					// Forwarding starts at once, without waiting for the pingback thread.
					passReferrerToReceivers(context, intent);
				} else {
					passReferrerToReceivers(context, intent);
				}
			}
		}
	}

	/**
	 * Reads this receiver's own manifest entry with its meta-data; if the entry cannot be found,
	 * nothing is forwarded.
	 */
	private static void passReferrerToReceivers(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		ActivityInfo receiverInfo;

		ComponentName comp = new ComponentName(context,
				InstallReferrerReceiver.class.getCanonicalName());
		try {
			receiverInfo = pm.getReceiverInfo(comp, PackageManager.GET_META_DATA);
			if (null == receiverInfo) {
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		// each meta-data value names a receiver class to forward the intent to
		Bundle bundle = receiverInfo.metaData;
		if (null != bundle) {
			for (String key : bundle.keySet()) {
				String className = bundle.getString(key);
				try {
					Log.d(TAG, "PASS REFERRER TO "+ className);
					// Each listed class needs a public no-argument constructor and must be a
					// BroadcastReceiver; the three caught exceptions are printed and the loop
					// moves to the next key.
					BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(className).newInstance();
					receiver.onReceive(context, intent);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
