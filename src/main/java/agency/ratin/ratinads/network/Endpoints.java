/*
 * Declares the three POST calls that Retrofit implements: fetching an ad and reporting a click or
 * a view, each sending its argument as a Gson JSON body.
 */
package agency.ratin.ratinads.network;

import agency.ratin.ratinads.network.models.ActionRequest;
import agency.ratin.ratinads.network.models.ActionResponse;
import agency.ratin.ratinads.network.models.AdRequest;
import agency.ratin.ratinads.network.models.AdResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface Endpoints {
    /**
     * A leading slash makes each path resolve from the host root, dropping any path in the base
     * URL.
     */
    @POST("/public/adpod/ads/init")
    Call<AdResponse> getAd(@Body AdRequest body);

    @POST("/public/adpod/ads/click")
    Call<ActionResponse> click(@Body ActionRequest body);

    @POST("/public/adpod/ads/view")
    Call<ActionResponse> view(@Body ActionRequest body);
}
