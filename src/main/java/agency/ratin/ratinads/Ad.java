package agency.ratin.ratinads;

/**
 * An ad placement: loads an ad from the server, shows it, and takes the error when loading fails.
 */
public interface Ad {
    void load();

    void show();

    void error(String m);
}
