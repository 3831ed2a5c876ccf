// Stand-in for the Facebook Android SDK (sign-in and Graph requests), not the real SDK: it keeps
// the called members only. The Graph address is the setting "facebook.graph.url"; the sign-in asks
// that server for a token and keeps it in the app's preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {

    static Context context;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }

    static String graphUrl() {
        return System.getProperty("facebook.graph.url", "https://graph.facebook.com");
    }

    static SharedPreferences prefs() {
        return context.getSharedPreferences("com.facebook.AccessTokenManager", Context.MODE_PRIVATE);
    }
}
