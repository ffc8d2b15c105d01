/*
 * Serves ads through a time-based cache. When more than 180 seconds have passed since the last
 * fetch on this instance, load calls the remote service, hands the body to the callback, stamps
 * the time and stores the JSON in shared preferences; otherwise it hands back the copy read from
 * preferences. view and click each post an action at most once per 30-second window, timed from
 * the last response.
 */
package agency.ratin.ratinads.controller;

import agency.ratin.ratinads.PrefsUtils;
import agency.ratin.ratinads.RatinAds;
import agency.ratin.ratinads.network.models.ActionRequest;
import agency.ratin.ratinads.network.models.ActionResponse;
import agency.ratin.ratinads.network.models.AdRequest;
import agency.ratin.ratinads.network.models.AdResponse;
import agency.ratin.ratinads.network.models.ResponseErrorBody;

import android.content.Context;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseRepo extends AdRepo<AdResponse> {


    public BaseRepo(Context c) {
        super(c);
    }

    @Override
    protected void SaveToFile(AdResponse toCache) {
        String json = gson.toJson(toCache);
        PrefsUtils.saveToPrefs(context, this.getTag(), json);
        // The fetch time goes under the separate getTimestampTag key, not inside the JSON.
        PrefsUtils.saveToPrefs(context, this.getTimestampTag(), adCacheTimestamp);
    }

    @Override
    public void click(ActionRequest actionRequest) {
        // This throttle works in seconds: after a response at 1000, a click at 1020 gives 20 and
        // is dropped, while one at 1031 gives 31 and is sent. The stamp is set only when a
        // response arrives, so failures leave the window open, and calls made before the first
        // response all go out.
        if (System.currentTimeMillis() / 1000 - clickTimestamp > 30) {
            RatinAds.getClient().services().click(new ActionRequest(actionRequest.getAdvertise(), actionRequest.getCampaign())).enqueue(new Callback<ActionResponse>() {
                @Override
                public void onResponse(Call<ActionResponse> call, Response<ActionResponse> response) {
                    // onResponse runs for any HTTP status, so an error reply also starts the
                    // window.
                    clickTimestamp = System.currentTimeMillis() / 1000;
                }

                @Override
                public void onFailure(Call<ActionResponse> call, Throwable t) {
                }
            });
        }
    }

    @Override
    protected AdResponse getFromFile() {
        // With nothing saved, the empty default makes Gson return null, and malformed JSON is
        // caught below, so callers can get null.
        String json = PrefsUtils.getFromPrefs(context, this.getTag(), "");

        try {
            return gson.fromJson(json, AdResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getTag() {
        // Uses BaseRepo's name rather than the runtime class, so a subclass shares this key unless
        // it overrides the method.
        return BaseRepo.class.getSimpleName();
    }

    @Override
    protected String getTimestampTag() {
        return BaseRepo.class.getSimpleName() + "TIME";
    }

    @Override
    protected boolean isCacheExpired() {
        // Example: after a fetch at 1000, a call at 1180 gives a gap of 180, which is not over the
        // limit, so the cache is used; at 1181 it refetches. The initial 0 makes the first load on
        // an instance fetch.
        return System.currentTimeMillis() / 1000 - adCacheTimestamp > 180;
    }

    @Override
    public void load(AdRequest adRequest, AdRepoCallback callback) {
        if (this.isCacheExpired()) {
            RatinAds.getClient().services().getAd(adRequest).enqueue(new Callback<AdResponse>() {
                @Override
                public void onResponse(Call<AdResponse> call, Response<AdResponse> response) {
                    // Retrofit fills the body only for successful statuses. The callback runs
                    // before the stamp and the save, so an exception thrown from it skips both.
                    if (response.body() != null) {
                        AdResponse adResponse = response.body();
                        callback.onAdFetched(adResponse);
                        adCacheTimestamp = System.currentTimeMillis() / 1000;
                        SaveToFile(adResponse);
                    }
                    // Only error bodies with code 8100 reach onError. Other failing statuses, and
                    // error bodies that are empty or not JSON, end without any callback.
                    if (response.code() >= 400 && response.errorBody() != null) {
                        ResponseErrorBody err;
                        try {
                            err = gson.fromJson(response.errorBody().string(), ResponseErrorBody.class);
                        } catch (IOException | RuntimeException e) {
                            return;
                        }
                        // Comparing from the constant side yields false instead of throwing when
                        // the code is null.
                        if (err != null && err.getError() != null && Integer.valueOf(8100).equals(err.getError().getCode())) {
                            callback.onError(err.getError().getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Call<AdResponse> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } else {
            // The stored copy is passed through unchanged, including null.
            callback.onAdFetched(getFromFile());
        }
    }

    @Override
    public void view(ActionRequest actionRequest) {
        if (System.currentTimeMillis() / 1000 - viewTimestamp > 30) {
            RatinAds.getClient().services().view(new ActionRequest(actionRequest.getAdvertise(), actionRequest.getCampaign())).enqueue(new Callback<ActionResponse>() {
                @Override
                public void onResponse(Call<ActionResponse> call, Response<ActionResponse> response) {
                    viewTimestamp = System.currentTimeMillis() / 1000;
                }

                @Override
                public void onFailure(Call<ActionResponse> call, Throwable t) {
                }
            });
        }
    }
}
