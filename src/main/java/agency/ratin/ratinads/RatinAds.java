package agency.ratin.ratinads;

import agency.ratin.ratinads.network.Client;

import android.content.Context;

public class RatinAds {
    private RatinAds() {
    }

    private static String IDENTITY;
    private static String COMPANY;
    private static Client client = null;


    /**
     * Null until init has been called.
     */
    public static Client getClient() {
        return client;
    }

    /**
     * Get Company Name
     *
     * @return Company Name - String
     */
    public static String getCompany() {
        return COMPANY;
    }

    /**
     * Get Identity Key
     *
     * @return Identity Key - String
     */
    public static String getIDENTITY() {
        return IDENTITY;
    }

    /**
     * Initializes RatinAds
     *
     * @param context Context used to create the client
     * @param key     The Identity Key for the RatinAds APIs
     * @param company Company/Package Name for the RatinAds APIs
     */
    public static void init(Context context, String key, String company) {
        IDENTITY = key;
        COMPANY = company;
        client = new Client(context);
    }
}
