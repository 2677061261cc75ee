/*
 * Holds the single recipient string Gson reads from the invitation-status reply; equals and
 * hashCode are based on it alone.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Reply to the invitation-status calls. recipient is the e-mail address the invitation was sent
 * to, and may be null.
 */
public class NoonFetchInvitationInformationResponse {

    /**
     * Gson leaves this null both when the key is missing and when its value is JSON null, so the
     * two cases cannot be told apart here.
     */
    @SerializedName("recipient")
    @Expose
    private String recipient;

    /**
     * No args constructor for use in serialization
     */
    public NoonFetchInvitationInformationResponse() {
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    @Override
    public String toString() {
        // reflectionToString prints the recipient address, so a logged reply shows it.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(recipient).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonFetchInvitationInformationResponse) == false) {
            // Null and other types return false; two replies with null recipients are equal.
            return false;
        }
        NoonFetchInvitationInformationResponse rhs = ((NoonFetchInvitationInformationResponse) other);
        return new EqualsBuilder().append(recipient, rhs.recipient).isEquals();
    }

}
