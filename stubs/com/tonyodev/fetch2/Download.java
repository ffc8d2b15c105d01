/*
 * Stand-in for Fetch's download state (see Fetch.java).
 */
package com.tonyodev.fetch2;

public class Download extends Request {
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        super(request.getUrl(), request.getFile());
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        return total <= 0 ? -1 : (int) (downloaded * 100 / total);
    }
}
