/*
 * Holds the seven endpoint strings of a dex reply (action, device, mutation, notification, its ws
 * variant, query and external device), which NoonDexResponse nests and carries inside its own
 * Parcel. Gson fills the fields from JSON, where two keys contain hyphens and are mapped to
 * underscore field names. Parceling writes and reads the strings in one fixed order, and equals
 * and hashCode use all seven fields. Values are stored as given; nothing here parses or checks
 * them.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Holds the list of Noon dex endpoints.
 */
public class NoonEndpoints implements Parcelable
{
    @Expose
    @SerializedName("action")
    private String action;
    @Expose
    @SerializedName("device")
    private String device;
    @Expose
    @SerializedName("mutation")
    private String mutation;
    @Expose
    @SerializedName("notification")
    private String notification;
    /**
     * The JSON key "notification-ws" is not a legal Java name, so SerializedName binds it to
     * notification_ws, and the getter keeps the underscore.
     */
    @Expose
    @SerializedName("notification-ws")
    private String notification_ws;
    @Expose
    @SerializedName("query")
    private String query;
    /**
     * Same mapping: the key "external-device" fills external_device.
     */
    @Expose
    @SerializedName("external-device")
    private String external_device;

    /**
     * Order must match writeToParcel exactly: action, device, mutation, notification,
     * notification_ws, query, external_device.
     */
    protected NoonEndpoints(Parcel in)
    {
        action = (String) in.readValue(String.class.getClassLoader());
        device = (String) in.readValue(String.class.getClassLoader());
        mutation = (String) in.readValue(String.class.getClassLoader());
        notification = (String) in.readValue(String.class.getClassLoader());
        notification_ws = (String) in.readValue(String.class.getClassLoader());
        query = (String) in.readValue(String.class.getClassLoader());
        external_device = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Default constructor.
     */
    public NoonEndpoints()
    {

    }

    /**
     * Root constructor for the dex endpoint.
     */
    public NoonEndpoints(String action, String device, String mutation, String notification, String notification_ws, String query, String external_device)
    {
        // Each argument is stored as given, null included. Since all seven are Strings, swapped
        // arguments compile and land in the wrong field.
        this.action = action;
        this.device = device;
        this.mutation = mutation;
        this.notification = notification;
        this.notification_ws = notification_ws;
        this.query = query;
        this.external_device = external_device;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getDevice()
    {
        return device;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    public String getMutation()
    {
        return mutation;
    }

    public void setMutation(String mutation)
    {
        this.mutation = mutation;
    }

    public String getNotification()
    {
        return notification;
    }

    public void setNotification(String notification)
    {
        this.notification = notification;
    }

    public String getNotification_ws()
    {
        return notification_ws;
    }

    public void setNotification_ws(String notification_ws)
    {
        this.notification_ws = notification_ws;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public String getExternal_device()
    {
        return external_device;
    }

    public void setExternal_device(String external_device)
    {
        this.external_device = external_device;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode()
    {
        // There are seven appends in field order, matching the fields equals compares. Two
        // all-null instances therefore share one hash and also compare equal.
        return new HashCodeBuilder().append(action).append(device).append(mutation).append(notification).append(notification_ws).append(query).append(external_device).toHashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        else if ((other instanceof NoonEndpoints) == false)
        {
            return false;
        }

        NoonEndpoints rhs = ((NoonEndpoints) other);
        // Two instances match only if all seven pairs match, with null against null counting as a
        // match.
        return new EqualsBuilder().append(action, rhs.action).append(device, rhs.device).append(mutation, rhs.mutation).append(notification, rhs.notification).append(notification_ws, rhs.notification_ws).append(query, rhs.query).append(external_device, rhs.external_device).isEquals();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(action);
        dest.writeValue(device);
        dest.writeValue(mutation);
        dest.writeValue(notification);
        dest.writeValue(notification_ws);
        dest.writeValue(query);
        dest.writeValue(external_device);
    }

    /**
     * This is also used when NoonDexResponse reads its endpoints, since readValue with the
     * NoonEndpoints class loader finds the Parcelable through this CREATOR.
     */
    public static final Creator<NoonEndpoints> CREATOR = new Creator<NoonEndpoints>()
    {
        @Override
        public NoonEndpoints createFromParcel(Parcel in)
        {
            return new NoonEndpoints(in);
        }

        @Override
        public NoonEndpoints[] newArray(int size)
        {
            return new NoonEndpoints[size];
        }
    };
}
