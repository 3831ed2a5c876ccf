/*
 * Stand-in for the MoPub banner view. No ad service is reached: the view shows a plain
 * placeholder banner labelled with its ad unit id once an ad is loaded. It is declared in
 * layouts, so it has the (Context, AttributeSet) constructor.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {

	private String adUnitId;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 224, 130));
		setTextColor(Color.BLACK);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd() {
		setText("Ad: " + adUnitId);
	}

	public void destroy() {
		setText(null);
	}
}
