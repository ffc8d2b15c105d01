package agency.ratin.ratinads;

/**
 * Told when an ad of type T is ready to show, or why none could be loaded.
 */
public interface AdResponseCallback<T> {
    void onAdReady(T ad);

    void onError(String message);
}
