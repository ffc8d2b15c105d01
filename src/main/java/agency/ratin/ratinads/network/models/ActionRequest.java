/*
 * Request body for click and view posts, carrying the advertise and campaign ids. Gson writes the
 * fields by name and, by default, leaves out any that are null.
 */
package agency.ratin.ratinads.network.models;

public class ActionRequest {
    Integer advertise;
    Integer campaign;

    public ActionRequest(Integer advertise, Integer campaign) {
        this.advertise = advertise;
        this.campaign = campaign;
    }

    public Integer getAdvertise() {
        return advertise;
    }

    public Integer getCampaign() {
        return campaign;
    }

    public void setAdvertise(Integer advertise) {
        this.advertise = advertise;
    }

    public void setCampaign(Integer campaign) {
        this.campaign = campaign;
    }
}
