// Part of the Live SDK stand-in (see LiveConnectClient).
package com.microsoft.live;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }
}
