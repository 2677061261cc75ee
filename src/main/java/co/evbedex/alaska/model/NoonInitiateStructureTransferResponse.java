package co.evbedex.alaska.model;

/**
 * Reply to the initiate-structure-transfer call. No field is read.
 */
public class NoonInitiateStructureTransferResponse {

    /**
     * No args constructor for use in serialization
     */
    public NoonInitiateStructureTransferResponse() {
    }

}
