/*
 * Pairs an external id string with an online flag for a device. Gson fills them from the
 * externalId and isOnline keys, or they are rebuilt from an Android Parcel in the same two-field
 * order. equals and hashCode both use the id and the flag.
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
 * defines the pojo for external device
 */

public class NoonExternalDevice implements Parcelable
{

    @Expose
    @SerializedName("externalId")
    private String externalId;

    /**
     * This is a boxed Boolean, so an absent flag stays null, a third state distinct from false.
     */
    @Expose
    @SerializedName("isOnline")
    private Boolean isOnline;

    protected NoonExternalDevice(Parcel in)
    {
        externalId = (String) in.readValue(String.class.getClassLoader());
        // Reads must follow writeToParcel's order, id then flag. The Boolean comes back through
        // readValue with null kept.
        isOnline = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public NoonExternalDevice()
    {

    }

    public NoonExternalDevice(String externalId, Boolean isOnline)
    {
        this.externalId = externalId;
        this.isOnline = isOnline;
    }

    public String getExternalId()
    {
        return externalId;
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    /**
     * This returns the boxed value, so unboxing it in a condition throws NullPointerException when
     * the flag was never set.
     */
    public Boolean getIsOnline()
    {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline)
    {
        this.isOnline = isOnline;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode()
    {
        // Worked value: with id null and flag true, the id step gives 17*37 = 629, then 629*37 +
        // 1231 (the hash of Boolean.TRUE) = 24504.
        return new HashCodeBuilder().append(externalId).append(isOnline).toHashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        else if ((other instanceof NoonExternalDevice) == false)
        {
            return false;
        }

        NoonExternalDevice rhs = ((NoonExternalDevice) other);
        // A null flag equals only another null flag, not false.
        return new EqualsBuilder().append(externalId, rhs.externalId).append(isOnline, rhs.isOnline).isEquals();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(externalId);
        dest.writeValue(isOnline);
    }

    public static final Creator<NoonExternalDevice> CREATOR = new Creator<NoonExternalDevice>()
    {
        @Override
        public NoonExternalDevice createFromParcel(Parcel in)
        {
            return new NoonExternalDevice(in);
        }

        @Override
        public NoonExternalDevice[] newArray(int size)
        {
            return new NoonExternalDevice[size];
        }
    };
}
