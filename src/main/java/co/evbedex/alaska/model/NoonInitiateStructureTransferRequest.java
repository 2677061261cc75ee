package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the initiate-structure-transfer call: the structure to hand over and the new owner's
 * email (settings.homeTransfer.EnterEmailActivity builds it).
 */
public class NoonInitiateStructureTransferRequest {

    @SerializedName("structure")
    @Expose
    private String structure;

    @SerializedName("email")
    @Expose
    private String email;

    /**
     * No args constructor for use in serialization
     */
    public NoonInitiateStructureTransferRequest() {
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
