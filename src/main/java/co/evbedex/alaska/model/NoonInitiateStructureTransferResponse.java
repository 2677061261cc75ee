package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the initiate-structure-transfer call. guid is the guid of the new invitation.
 */
public class NoonInitiateStructureTransferResponse {

    @SerializedName("guid")
    @Expose
    private String guid;

    /**
     * No args constructor for use in serialization
     */
    public NoonInitiateStructureTransferResponse() {
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

}
