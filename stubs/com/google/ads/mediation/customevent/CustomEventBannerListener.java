/*
 * Stand-in for the AdMob (GoogleAdMobAds) listener through which a custom event banner reports to
 * mediation. No ad service is reached.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

	void onReceivedAd(View view);

	void onFailedToReceiveAd();

	void onClick();

	void onPresentScreen();

	void onLeaveApplication();
}
