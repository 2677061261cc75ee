/*
 * Holds the single guid string Gson reads from a reply; equals and hashCode are based on that guid
 * alone.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A reply that carries only the guid of the object the call created.
 */
public class NoonGuid {

    /**
     * Stays null if the reply has no "guid" key.
     */
    @SerializedName("guid")
    @Expose
    private String guid;

    /**
     * No args constructor for use in serialization
     */
    public NoonGuid() {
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
        // Equal guids give equal hashes, which matches equals.
        return new HashCodeBuilder().append(guid).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonGuid) == false) {
            // Instances of subclasses pass instanceof and can compare equal.
            return false;
        }
        NoonGuid rhs = ((NoonGuid) other);
        // Two NoonGuid objects are equal when their guids are equal strings, or when both are
        // null.
        return new EqualsBuilder().append(guid, rhs.guid).isEquals();
    }

}
