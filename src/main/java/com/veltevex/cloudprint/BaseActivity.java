package com.veltevex.cloudprint;

import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.PurchaseStateChanged;

/**
 * AppCompat base of the app's screens. It adds the banner ad below a screen's content unless the
 * user is pro.
 */
public class BaseActivity extends AppCompatActivity implements PurchaseStateChanged {

	public static final String TAG = "cloudprint:" + BaseActivity.class.getSimpleName();

	protected AdView adView = null;

	/**
	 * Puts a banner for the given ad unit at the bottom of the current content view. Pro users get
	 * no banner, and a banner already shown is removed once the user is pro.
	 */
	public void initAdInstance(String adUnitId) {
		if (adView != null && adView.getParent() != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		adView = null;
		if (CurrentPreferencesUtils.isPro(this)) {
			return;
		}
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		if (content == null || content.getChildCount() == 0) {
			return;
		}
		adView = new AdView(this, AdSize.BANNER, adUnitId);
		ViewGroup root = (ViewGroup) content.getChildAt(0);
		if (root instanceof LinearLayout && ((LinearLayout) root).getOrientation() == LinearLayout.VERTICAL) {
			root.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			content.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		adView.loadAd(new AdRequest());
	}

	/**
	 * A purchase made the user pro: the banner goes.
	 */
	@Override
	public void purchaseDone() {
		if (adView != null) {
			initAdInstance(adView.getAdUnitId());
		}
	}
}
