package com.veltevex.cloudprint;

import android.app.Application;

import com.veltevex.cloudprint.utils.Log;

/**
 * Application subclass; onCreate runs once per process, before any activity starts.
 */
public class cloudprint extends Application {

	public void onCreate() {
		super.onCreate();
		Log.i("cloudprintapp","fabric started");
	}
}
