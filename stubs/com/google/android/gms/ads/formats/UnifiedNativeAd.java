/*
 * Stand-in for Google Mobile Ads (AdMob), see ../AdLoader.java: a native ad, which this stand-in
 * never loads.
 */
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
