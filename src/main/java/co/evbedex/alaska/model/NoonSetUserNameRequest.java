/*
 * Pairs a given name and a family name into a Gson request body, set either through the
 * two-argument constructor or through the setters. Equality and hashing compare both names.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the set-user-name call.
 */
public class NoonSetUserNameRequest {

    @SerializedName("givenName")
    @Expose
    private String givenName;
    @SerializedName("familyName")
    @Expose
    private String familyName;

    /**
     * No args constructor for use in serialization
     */
    public NoonSetUserNameRequest() {
    }

    /**
     * No trimming or null checks are done; the strings are sent as passed, and a null name is
     * dropped from the JSON under Gson's default settings.
     */
    public NoonSetUserNameRequest(String givenName, String familyName) {
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Worked example with HashCodeBuilder's 17 and 37: with both names null, 17*37 = 629 and
        // then 629*37 = 23273. Each non-null name adds its own hashCode at its step.
        return new HashCodeBuilder().append(givenName).append(familyName).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonSetUserNameRequest) == false) {
            return false;
        }
        NoonSetUserNameRequest rhs = ((NoonSetUserNameRequest) other);
        return new EqualsBuilder().append(givenName, rhs.givenName).append(familyName, rhs.familyName).isEquals();
    }

}
