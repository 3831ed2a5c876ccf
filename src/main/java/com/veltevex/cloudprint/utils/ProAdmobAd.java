/*
 * A custom banner for Google AdMob mediation that, by chance, shows an in-house prompt to buy
 * instead of a network ad. The server parameter is read as JSON for title, message, show
 * percentage and colour, with defaults for anything it lacks. A random draw then either reports
 * failure or inflates the proad layout, colours it and hands it to the listener. Clicking the
 * banner reports the click to the listener and sends a broadcast meant to start a purchase.
 */
package com.veltevex.cloudprint.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.veltevex.cloudprint.R;

import org.json.JSONObject;

public class ProAdmobAd implements CustomEventBanner {

	private int RC_REQUEST = 2002;
	private PurchaseStateChanged purchaseStateChanged = null;

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
			final Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest,
			Object customEventExtra) {

		android.util.Log.i(ProAdmobAd.class.getName(),
				"ProAdmobAd: server data:" + serverParameter);
		// Throws ClassCastException if the hosting activity does not implement
		// PurchaseStateChanged, ending the request before any listener call.
		purchaseStateChanged = (PurchaseStateChanged) activity;

		//@formatter:off
		String color = "blue", message = "And get rid of these ads!", title = "Buy Drawings Camera";
		
		double percentage = 20;

		// Keys are read in order, so a missing key keeps the values already read and the defaults
		// for the rest: JSON with t and m but no p keeps the server title and message, 20 percent
		// and blue.
		try {
			JSONObject serverData = new JSONObject(serverParameter);

			// t => título
			title = serverData.getString("t");
			// m => mensagem
			message = serverData.getString("m");
			// p => percentagem
			percentage = serverData.getDouble("p");
			// c => cor
			color = serverData.getString("c");

		} catch (Exception e) {
			android.util.Log.i(ProAdmobAd.class.getName(),
					"ProAdmobAd: Error reading from server:", e);
		}

		// random lies in [0, 100): with percentage 20, a draw of 35.2 skips and 12.7 shows, and a
		// percentage of 100 or more always shows.
		double random = Math.random() * 100;
		android.util.Log.i(ProAdmobAd.class.getName(), "ProAdmobAd: random:"
				+ random + " percentage:" + percentage);

		if (random > percentage) {
			android.util.Log.i(ProAdmobAd.class.getName(),
					"ProAdmobAd: skipping custom ad");
			listener.onFailedToReceiveAd();
			
		} else {
			android.util.Log.i(ProAdmobAd.class.getName(),
					"ProAdmobAd: showing our nice ad");
			// Get your layout.
			LayoutInflater inflater = (LayoutInflater) activity
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.proad, null);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						listener.onClick();
						listener.onPresentScreen();
						listener.onLeaveApplication();
						Log.i(ProAdmobAd.class.getName(),
								"ProAdmobAd: add clicked");

						Intent open = new Intent();
						open.setAction("com.veltevex.efatura.STARTPURCHASE");
						open.addCategory(Intent.CATEGORY_DEFAULT);
						activity.sendBroadcast(open);
						
					} catch (Throwable e) {
						Log.i(ProAdmobAd.class.getName(), "Error promodad: "
								+ e.getMessage());
					}
				}
			});

			LinearLayout colorLayout = (LinearLayout) view
					.findViewById(R.id.colorlayout);
			// Color.parseColor throws IllegalArgumentException for an unknown color string; the
			// request then fails, as a skipped one does.
			try {
				colorLayout.setBackgroundColor(Color.parseColor(color));
			} catch (IllegalArgumentException e) {
				listener.onFailedToReceiveAd();
				return;
			}

			((TextView) view.findViewById(R.id.title)).setText(title);
			((TextView) view.findViewById(R.id.message)).setText(message);

			// Success is reported only after the colour and both texts are set.
			listener.onReceivedAd(view);
		}
	}

	@Override
	public void destroy() {
	}
}
