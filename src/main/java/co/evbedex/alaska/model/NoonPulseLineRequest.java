package co.evbedex.alaska.model;

/**
 * Body of the pulse-line action. No caller builds one yet, so it has no fields.
 */
public class NoonPulseLineRequest {

    /**
     * No args constructor for use in serialization
     */
    public NoonPulseLineRequest() {
    }

}
