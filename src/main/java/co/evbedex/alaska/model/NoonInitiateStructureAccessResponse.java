package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Reply to the initiate-user-access call. guid is the guid of the new invitation; a 204 reply has
 * no body at all.
 */
public class NoonInitiateStructureAccessResponse {

    @SerializedName("guid")
    @Expose
    private String guid;

    /**
     * No args constructor for use in serialization
     */
    public NoonInitiateStructureAccessResponse() {
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(guid).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonInitiateStructureAccessResponse) == false) {
            return false;
        }
        NoonInitiateStructureAccessResponse rhs = ((NoonInitiateStructureAccessResponse) other);
        return new EqualsBuilder().append(guid, rhs.guid).isEquals();
    }

}
