package agency.ratin.ratinads.network;

import agency.ratin.ratinads.network.models.ActionRequest;

/**
 * Reports what the user did with a shown ad.
 */
public interface AdActionsListener {
    void onViewed(ActionRequest request);

    void onClicked(ActionRequest request);
}
