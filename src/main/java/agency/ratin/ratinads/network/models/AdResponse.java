/*
 * Ad returned by the fetch call, and also the form BaseRepo saves to and reads back from
 * preferences through Gson, so both sides rely on these field names matching the JSON keys
 * exactly.
 */
package agency.ratin.ratinads.network.models;

import java.util.List;

public class AdResponse {
    /**
     * Every field is a boxed type, so a key missing from the JSON leaves null rather than 0 or
     * false, and callers that unbox them must check first.
     */
    private String advertiseType;
    private Boolean allApps;
    private Boolean allLocations;
    private Boolean allPlaces;
    /**
     * The implicit no-arg constructor lets Gson run this initializer, so an absent appNames key
     * leaves null, not an empty list.
     */
    private List<String> appNames = null;
    private Integer bid;
    private Integer campaignId;
    private String campaignPriority;
    private String cover;
    private Integer id;
    /**
     * maxClick and maxImpression are only held here; the throttling in BaseRepo is time-based and
     * does not consult them.
     */
    private Integer maxClick;
    private Integer maxImpression;
    private String title;
    private String url;

    public String getAdvertiseType() {
        return advertiseType;
    }

    public Boolean getAllApps() {
        return allApps;
    }

    public Boolean getAllLocations() {
        return allLocations;
    }

    public Boolean getAllPlaces() {
        return allPlaces;
    }

    /**
     * Returns the held list itself, so changes made through it alter this response.
     */
    public List<String> getAppNames() {
        return appNames;
    }

    public Integer getBid() {
        return bid;
    }

    public Integer getCampaignId() {
        return campaignId;
    }

    public String getCampaignPriority() {
        return campaignPriority;
    }

    public String getCover() {
        return cover;
    }

    public Integer getId() {
        return id;
    }

    public Integer getMaxClick() {
        return maxClick;
    }

    public Integer getMaxImpression() {
        return maxImpression;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setAdvertiseType(String advertiseType) {
        this.advertiseType = advertiseType;
    }

    public void setAllApps(Boolean allApps) {
        this.allApps = allApps;
    }

    public void setAllLocations(Boolean allLocations) {
        this.allLocations = allLocations;
    }

    public void setAllPlaces(Boolean allPlaces) {
        this.allPlaces = allPlaces;
    }

    /**
     * Stores the given list as is, without copying.
     */
    public void setAppNames(List<String> appNames) {
        this.appNames = appNames;
    }

    public void setBid(Integer bid) {
        this.bid = bid;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }

    public void setCampaignPriority(String campaignPriority) {
        this.campaignPriority = campaignPriority;

    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setMaxClick(Integer maxClick) {
        this.maxClick = maxClick;
    }

    public void setMaxImpression(Integer maxImpression) {
        this.maxImpression = maxImpression;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
