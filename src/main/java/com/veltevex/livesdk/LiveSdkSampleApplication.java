package com.veltevex.livesdk;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

/**
 * Holds the Live sign-in between SignInLiveActivity and SkyDriveActivity: the auth client, the
 * session and the connect client made from it. One instance per process.
 */
public class LiveSdkSampleApplication {

    private static final LiveSdkSampleApplication INSTANCE = new LiveSdkSampleApplication();

    private LiveAuthClient mAuthClient;
    private LiveConnectClient mConnectClient;
    private LiveConnectSession mSession;

    public static LiveSdkSampleApplication getInstance() {
        return INSTANCE;
    }

    public LiveAuthClient getAuthClient() {
        return mAuthClient;
    }

    public void setAuthClient(LiveAuthClient authClient) {
        mAuthClient = authClient;
    }

    public LiveConnectClient getConnectClient() {
        return mConnectClient;
    }

    public void setConnectClient(LiveConnectClient connectClient) {
        mConnectClient = connectClient;
    }

    public void setSession(LiveConnectSession session) {
        mSession = session;
    }
}
