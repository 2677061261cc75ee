/*
 * Wraps a single token string as a Gson request body; equality, hashing and toString all rest on
 * that one field.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the transfer-invitation verification call: the token from the invitation link.
 */
public class NoonWatooInvitationRequest {

    /**
     * Held as given with no format check. Under Gson's default settings a null token is left out
     * of the JSON, which gives an empty object.
     */
    @SerializedName("token")
    @Expose
    private String token;

    /**
     * No args constructor for use in serialization
     */
    public NoonWatooInvitationRequest() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // The reflective output includes the token value itself, as it does for every field.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(token).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonWatooInvitationRequest) == false) {
            return false;
        }
        NoonWatooInvitationRequest rhs = ((NoonWatooInvitationRequest) other);
        return new EqualsBuilder().append(token, rhs.token).isEquals();
    }

}
