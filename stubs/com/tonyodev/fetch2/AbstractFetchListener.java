/*
 * Stand-in for Fetch's listener base (see Fetch.java): does nothing until overridden.
 */
package com.tonyodev.fetch2;

public abstract class AbstractFetchListener implements FetchListener {
    @Override
    public void onProgress(Download download, long downloadedBytes, long totalBytes) {
    }

    @Override
    public void onCompleted(Download download) {
    }
}
