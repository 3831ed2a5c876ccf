// Part of the Facebook SDK stand-in (see FacebookSdk).
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();

    /**
     * Skips the SDK's check that sdkInitialize ran first.
     */
    protected AccessTokenTracker() {
        TRACKERS.add(this);
    }

    public void stopTracking() {
        TRACKERS.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
