package co.evbedex.alaska.model;

/**
 * Reply to the delete-preference calls. Callers only look at the HTTP status, so no field is read.
 */
public class NoonDeleted {

    /**
     * No args constructor for use in serialization
     */
    public NoonDeleted() {
    }

}
