// Part of the Live SDK stand-in (see LiveConnectClient).
package com.microsoft.live;

public interface LiveDownloadOperationListener {
    void onDownloadCompleted(LiveDownloadOperation operation);

    void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

    void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);
}
