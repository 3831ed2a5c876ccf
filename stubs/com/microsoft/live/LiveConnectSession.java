// Part of the Live SDK stand-in (see LiveConnectClient).
package com.microsoft.live;

public class LiveConnectSession {

    final String accessToken;

    LiveConnectSession(String accessToken) {
        this.accessToken = accessToken;
    }
}
