package co.evbedex.alaska.model;

/**
 * Reply to the create-smart-bulb calls. No field is read.
 */
public class NoonSmartBulbResponse {

    /**
     * No args constructor for use in serialization
     */
    public NoonSmartBulbResponse() {
    }

}
