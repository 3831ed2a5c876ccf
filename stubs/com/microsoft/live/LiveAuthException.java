// Part of the Live SDK stand-in (see LiveConnectClient).
package com.microsoft.live;

public class LiveAuthException extends Exception {
    public LiveAuthException(String message) {
        super(message);
    }
}
