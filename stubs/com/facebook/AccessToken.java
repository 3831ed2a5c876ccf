// Part of the Facebook SDK stand-in (see FacebookSdk).
package com.facebook;

import java.util.ArrayList;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        if (FacebookSdk.context == null) {
            return null;
        }
        String t = FacebookSdk.prefs().getString("token", null);
        return t == null ? null : new AccessToken(t);
    }

    /** Stores the token (null logs out) and tells every tracker. */
    public static void setCurrentAccessToken(AccessToken current) {
        AccessToken old = getCurrentAccessToken();
        FacebookSdk.prefs().edit().putString("token", current == null ? null : current.token).commit();
        // Every tracker is called here, at once, while the SDK notifies trackers through a local
        // broadcast.
        for (AccessTokenTracker t : new ArrayList<AccessTokenTracker>(AccessTokenTracker.TRACKERS)) {
            t.onCurrentAccessTokenChanged(old, current);
        }
    }
}
