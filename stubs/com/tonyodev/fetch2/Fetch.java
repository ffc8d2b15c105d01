/*
 * Stand-in for the Fetch download manager (com.tonyodev.fetch2), which is not served here: a
 * small working replacement with the members the app calls. Downloads run over the configured
 * OkHttp client into the request's file; listeners hear progress and completion on the main
 * thread. One instance per namespace, so every part of the app hears the same downloads; the file
 * of each download id is kept in SharedPreferences, so that delete finds it after a restart.
 */
package com.tonyodev.fetch2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class Fetch {
    private static final Map<String, Fetch> INSTANCES = new ConcurrentHashMap<>();
    private final FetchConfiguration configuration;
    private final ExecutorService executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private final SharedPreferences files;

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        executor = Executors.newFixedThreadPool(configuration.concurrentLimit);
        files = configuration.context.getSharedPreferences("fetch-" + configuration.namespace, Context.MODE_PRIVATE);
    }

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return INSTANCES.computeIfAbsent(configuration.namespace, n -> new Fetch(configuration));
        }
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    public Fetch enqueue(Request request) {
        files.edit().putString(String.valueOf(request.getId()), request.getFile()).apply();
        executor.execute(() -> run(new Download(request)));
        return this;
    }

    /** Forgets the download and deletes its file. */
    public Fetch delete(int id) {
        String file = files.getString(String.valueOf(id), null);
        files.edit().remove(String.valueOf(id)).apply();
        if (file != null) new File(file).delete();
        return this;
    }

    private void run(Download download) {
        File file = new File(download.getFile());
        okhttp3.Request get = new okhttp3.Request.Builder().url(download.getUrl()).build();
        try (Response response = configuration.downloader.client.newCall(get).execute()) {
            if (!response.isSuccessful()) return;
            download.total = response.body().contentLength();
            file.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    download.downloaded += n;
                    main.post(() -> {
                        for (FetchListener l : listeners) l.onProgress(download, download.downloaded, download.total);
                    });
                }
            }
            if (!files.contains(String.valueOf(download.getId()))) {
                file.delete();
                return;
            }
            main.post(() -> {
                for (FetchListener l : listeners) l.onCompleted(download);
            });
        } catch (java.io.IOException e) {
            file.delete();
        }
    }
}
