/*
 * Stand-in for Fetch's download request (see Fetch.java): a url and the file it is saved to; the
 * id is the same for the same url and file.
 */
package com.tonyodev.fetch2;

public class Request {
    private final String url;
    private final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return (url + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}
