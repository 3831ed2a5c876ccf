package com.seltavio.android.boredo.lib;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The form sent with a secure offer-wall session: the affiliate key and the app and device it runs
 * on.
 */
public class OfferSession {

	private final Context context;
	private final String affiliateKey;

	public OfferSession(Context context, String affiliateKey) {
		this.context = context;
		this.affiliateKey = affiliateKey;
	}

	public List<NameValuePair> getOfferParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", affiliateKey));
		params.add(new BasicNameValuePair("package", context.getPackageName()));
		params.add(new BasicNameValuePair("device", Build.MANUFACTURER + " - " + Build.MODEL));
		params.add(new BasicNameValuePair("version", String.valueOf(Build.VERSION.SDK_INT)));
		return params;
	}
}
