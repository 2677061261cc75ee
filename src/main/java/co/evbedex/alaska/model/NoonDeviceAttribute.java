/*
 * Carries the single displayName field that Gson writes as the alter-device body; equals and
 * hashCode compare only that name.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the alter-device call (PUT api/device/{guid}). Only the display name is changed.
 */
public class NoonDeviceAttribute {

    /**
     * If this is null, Gson leaves the key out unless it is built with serializeNulls, and an
     * empty JSON object is sent.
     */
    @SerializedName("displayName")
    @Expose
    private String displayName;

    /**
     * No args constructor for use in serialization
     */
    public NoonDeviceAttribute() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        // reflectionToString lists every non-static field, which here is only displayName.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(displayName).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Null and other types return false. Two instances whose names are both null are equal,
        // because EqualsBuilder treats two nulls as a match.
        if ((other instanceof NoonDeviceAttribute) == false) {
            return false;
        }
        NoonDeviceAttribute rhs = ((NoonDeviceAttribute) other);
        return new EqualsBuilder().append(displayName, rhs.displayName).isEquals();
    }

}
