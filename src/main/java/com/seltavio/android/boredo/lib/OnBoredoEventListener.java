/*
 * Callbacks a host supplies to follow offer page progress, readiness and errors.
 */
package com.seltavio.android.boredo.lib;

public interface OnBoredoEventListener {
	public void startProgress();

	public void stopProgress();

	public void onPageReady();

	public void onError(String error);
}
