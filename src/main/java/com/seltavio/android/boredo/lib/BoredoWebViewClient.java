/*
 * Forwards the WebView's page events to an OnBoredoEventListener. A page start begins progress, a
 * finished page ends progress and then reports the page as ready, and a load error ends progress
 * and passes on the error description. Each callback first runs the WebViewClient default.
 */
package com.seltavio.android.boredo.lib;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web client of the offer wall: reports loading, the loaded page and load errors to the
 * BoredoWebView's event listener.
 */
public class BoredoWebViewClient extends WebViewClient {

	Context context;
	/**
	 * The constructor does not set this field. Until something assigns it, every callback only
	 * runs the default behaviour.
	 */
	OnBoredoEventListener listener;

	public BoredoWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (listener != null) {
			listener.startProgress();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (listener != null) {
			listener.stopProgress();
			listener.onPageReady();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (listener != null) {
			listener.stopProgress();
			listener.onError(description);
		}
	}
}
