/*
 * Holds the three strings Gson writes as the notification-registration body. The setters store
 * values as given, with no checks. equals and hashCode both use all three fields, so two requests
 * that differ only in their token are unequal.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the push-notification device registration: the phone's os, a guid for the phone and
 * the messaging token.
 */
public class NoonDeviceNotificationRequest {

    @SerializedName("os")
    @Expose
    private String os;
    @SerializedName("guid")
    @Expose
    private String guid;
    /**
     * Any string is accepted here, null included.
     */
    @SerializedName("notificationToken")
    @Expose
    private String notificationToken;

    /**
     * No args constructor for use in serialization
     */
    public NoonDeviceNotificationRequest() {
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    @Override
    public String toString() {
        // Prints all three fields through reflection, the token included, so logging this object
        // writes the token out.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(os).append(guid).append(notificationToken).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonDeviceNotificationRequest) == false) {
            return false;
        }
        NoonDeviceNotificationRequest rhs = ((NoonDeviceNotificationRequest) other);
        // Compares os, guid and token in that order; a null field equals only a null field.
        return new EqualsBuilder().append(os, rhs.os).append(guid, rhs.guid).append(notificationToken, rhs.notificationToken).isEquals();
    }

}
