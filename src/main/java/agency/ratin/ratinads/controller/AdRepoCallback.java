package agency.ratin.ratinads.controller;

import agency.ratin.ratinads.network.models.AdResponse;

/**
 * Answer of AdRepo.load: the fetched (or cached) ad, or the server's error message.
 */
public interface AdRepoCallback {
    void onAdFetched(AdResponse ad);

    void onError(String errorMessage);
}
