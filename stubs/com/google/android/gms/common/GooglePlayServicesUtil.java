/*
 * Stand-in for Google Play services' availability check. Google Play services are part of the
 * device, and the devices the app runs on here have none, so the check answers SERVICE_MISSING.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
