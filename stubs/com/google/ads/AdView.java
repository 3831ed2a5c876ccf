/*
 * Stand-in for the AdMob (GoogleAdMobAds) banner view. No ad service is reached: the view shows a
 * plain placeholder banner labelled with its ad unit id once an ad is requested.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 224, 130));
		setTextColor(Color.BLACK);
		setMinHeight((int) (adSize.getHeight() * activity.getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest request) {
		setText("Ad: " + adUnitId);
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
