/*
 * Stand-in for Fetch's OkHttp downloader (com.tonyodev.fetch2okhttp, see fetch2/Fetch.java): the
 * client that downloads run over.
 */
package com.tonyodev.fetch2okhttp;

import okhttp3.OkHttpClient;

public class OkHttpDownloader {
    public final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }
}
