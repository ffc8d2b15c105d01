/*
 * Stand-in for Google Mobile Ads (AdMob), see ../AdLoader.java: native ad options.
 */
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
