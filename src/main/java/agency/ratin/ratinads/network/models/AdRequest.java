/*
 * Body of the ad fetch post, giving the ad type and a position.
 */
package agency.ratin.ratinads.network.models;

public class AdRequest {
    private String type;
    /**
     * Long holds only whole numbers, so any fraction of a coordinate cannot be carried here.
     */
    private Long lat;
    private Long lng;


    public AdRequest(String type, Long lat, Long lng) {
        this.type = type;
        this.lat = lat;
        this.lng = lng;
    }

    public Long getLat() {
        return lat;
    }

    public Long getLng() {
        return lng;
    }

    public String getType() {
        return type;
    }

    public void setLat(Long lat) {
        this.lat = lat;
    }

    public void setLng(Long lng) {
        this.lng = lng;
    }

    public void setType(String type) {
        this.type = type;
    }
}
