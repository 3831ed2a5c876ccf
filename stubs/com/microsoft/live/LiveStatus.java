// Part of the Live SDK stand-in (see LiveConnectClient).
package com.microsoft.live;

public enum LiveStatus {
    UNKNOWN, CONNECTED, NOT_CONNECTED
}
