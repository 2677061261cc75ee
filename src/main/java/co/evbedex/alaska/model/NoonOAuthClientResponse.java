/*
 * Holds the id string Gson reads for one listed client or resource. equals and hashCode use only
 * that id, so entries with the same id count as duplicates in a set.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One OAuth client or resource as listed by the account service. Only the id is read.
 */
public class NoonOAuthClientResponse {

    /**
     * Gson ignores the element's other keys, since no field maps to them.
     */
    @SerializedName("id")
    @Expose
    private String id;

    /**
     * No args constructor for use in serialization
     */
    public NoonOAuthClientResponse() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, which matches equals.
        return new HashCodeBuilder().append(id).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonOAuthClientResponse) == false) {
            // Null or another type gives false.
            return false;
        }
        NoonOAuthClientResponse rhs = ((NoonOAuthClientResponse) other);
        return new EqualsBuilder().append(id, rhs.id).isEquals();
    }

}
