// Part of the Live SDK stand-in (see LiveConnectClient).
package com.microsoft.live;

public class LiveDownloadOperation {

    volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
