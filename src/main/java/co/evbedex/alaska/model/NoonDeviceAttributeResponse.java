package co.evbedex.alaska.model;

/**
 * Reply to the alter-device call. Callers only look at the HTTP status, so no field is read.
 */
public class NoonDeviceAttributeResponse {

    /**
     * No args constructor for use in serialization
     */
    public NoonDeviceAttributeResponse() {
    }

}
