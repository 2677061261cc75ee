/*
 * Holds a provisioned key and its serial as Gson reads them from a JSON reply. Unlike the
 * Parcelable models beside it, it has no Parcel support, so it cannot be put into an Intent or
 * Bundle as a Parcelable; equals and hashCode both cover key and serial.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A device's provisioned key as returned by the provisionedKey query: the public key and the
 * serial it belongs to.
 */
public class NoonProvisionedKey {

    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("serial")
    @Expose
    private String serial;

    /**
     * No args constructor for use in serialization
     */
    public NoonProvisionedKey() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // With both fields null the result is 17 * 37 * 37 = 23273; each non-null field adds its
        // String hashCode at its step.
        return new HashCodeBuilder().append(key).append(serial).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonProvisionedKey) == false) {
            return false;
        }
        NoonProvisionedKey rhs = ((NoonProvisionedKey) other);
        // Two keys match only if key and serial both match, with two nulls counting as equal.
        return new EqualsBuilder().append(key, rhs.key).append(serial, rhs.serial).isEquals();
    }

}
