package co.evbedex.alaska.model;

/**
 * Body of the initiate-structure-transfer call. No caller builds one yet, so it has no fields.
 */
public class NoonInitiateStructureTransferRequest {

    /**
     * No args constructor for use in serialization
     */
    public NoonInitiateStructureTransferRequest() {
    }

}
