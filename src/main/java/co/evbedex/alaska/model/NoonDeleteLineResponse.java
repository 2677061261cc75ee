package co.evbedex.alaska.model;

/**
 * Reply to the delete-line call. Callers only look at the HTTP status, so no field is read.
 */
public class NoonDeleteLineResponse {

    /**
     * No args constructor for use in serialization
     */
    public NoonDeleteLineResponse() {
    }

}
