package co.evbedex.alaska.model;

/**
 * Body of the create-smart-bulb calls. No caller builds one yet, so it has no fields.
 */
public class NoonSmartBulbRequest {

    /**
     * No args constructor for use in serialization
     */
    public NoonSmartBulbRequest() {
    }

}
