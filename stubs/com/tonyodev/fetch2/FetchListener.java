/*
 * Stand-in for Fetch's listener (see Fetch.java): progress and completion.
 */
package com.tonyodev.fetch2;

public interface FetchListener {
    void onProgress(Download download, long downloadedBytes, long totalBytes);

    void onCompleted(Download download);
}
