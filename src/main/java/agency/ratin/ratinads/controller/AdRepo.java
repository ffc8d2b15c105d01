/*
 * Abstract base for an ad repository tied to an Android Context. It holds the view, click and
 * cache timestamps and a Gson instance that subclasses share, and declares the cache hooks
 * alongside the public load, view and click operations.
 */
package agency.ratin.ratinads.controller;

import agency.ratin.ratinads.network.models.ActionRequest;
import agency.ratin.ratinads.network.models.AdRequest;
import agency.ratin.ratinads.network.models.AdResponse;

import android.content.Context;

import com.google.gson.Gson;

public abstract class AdRepo<R extends AdResponse> {
    /**
     * All three timestamps start at 0, and BaseRepo compares them against seconds since the epoch.
     */
    long adCacheTimestamp = 0;
    long viewTimestamp = 0;
    long clickTimestamp = 0;
    Context context;
    Gson gson = new Gson();

    public AdRepo(Context c) {
        context = c;
    }

    protected abstract boolean isCacheExpired();

    protected abstract R getFromFile();

    protected abstract void SaveToFile(R toCache);

    protected abstract String getTag();

    protected abstract String getTimestampTag();

    public abstract void load(AdRequest adRequest, AdRepoCallback callback);

    public abstract void view(ActionRequest actionRequest);

    public abstract void click(ActionRequest actionRequest);
}
