/*
 * Loads one interstitial ad and launches InterstitialActivity to show it. load requests an
 * INTERSTITIAL ad through BaseRepo. On success, handleResponse stores the target URL, cover URL
 * and ids and calls the listener's onAdReady; on error, the message goes to the listener's
 * onError. show should come after onAdReady, because it only copies the stored fields into intent
 * extras.
 */
package agency.ratin.ratinads;

import agency.ratin.ratinads.controller.AdRepoCallback;
import agency.ratin.ratinads.controller.BaseRepo;
import agency.ratin.ratinads.network.models.AdRequest;
import agency.ratin.ratinads.network.models.AdResponse;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

public class InterstitialAd implements Ad {
    Activity source;

    Integer adId, campId;
    BaseRepo repo;
    String targetUrlPath = "", imageCoverPath = "";

    /**
     * Kept private so that every instance has a source activity and a listener.
     */
    private InterstitialAd() {
    }

    AdResponseCallback<InterstitialAd> adResponseListener;

    public InterstitialAd(@NonNull Activity source, AdResponseCallback<InterstitialAd> adResponseListener) {
        this.source = source;
        this.adResponseListener = adResponseListener;
        repo = new BaseRepo(this.source);
    }

    @Override
    public void error(String m) {
        adResponseListener.onError(m);
    }

    void handleResponse(AdResponse ad) {
        targetUrlPath = ad.getUrl();
        imageCoverPath = ad.getCover();
        adId = ad.getId();
        campId = ad.getCampaignId();
        adResponseListener.onAdReady(this);
    }

    @Override
    public void load() {
        AdRequest req = new AdRequest("INTERSTITIAL", 222L, 222L);
        repo.load(req, new AdRepoCallback() {
            @Override
            public void onAdFetched(AdResponse ad) {
                handleResponse(ad);
            }

            @Override
            public void onError(String errorMessage) {
                InterstitialAd.this.error(errorMessage);
            }
        });
    }

    @Override
    public void show() {
        Intent intent = new Intent(source, InterstitialActivity.class);
        intent.putExtra("ADVERTISEMENT_ID", adId);
        // If show runs before a fetch, the ids are still null and the strings empty; the activity
        // then uses ids of 0 and its default cover.
        intent.putExtra("CAMPAIGN_ID", campId);
        intent.putExtra("IMAGE_URL", imageCoverPath);
        intent.putExtra("TARGET_URL", targetUrlPath);
        source.startActivity(intent);
    }


}
