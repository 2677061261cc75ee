/*
 * Records a geofence event as a structure string plus an entered flag, mapped from JSON by Gson or
 * rebuilt from an Android Parcel. The Parcel constructor and writeToParcel keep the order
 * structure, then entered. equals and hashCode use both fields.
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
 * Defines the model for the
 * geofence events.
 */

public class NoonGeofenceEvent implements Parcelable
{
    @Expose
    @SerializedName("structure")
    private String structure;

    /**
     * This is a boxed Boolean, so besides true and false the flag may be null when the key is
     * absent. Code that unboxes it must check for null first.
     */
    @Expose
    @SerializedName("entered")
    private Boolean entered;

    protected NoonGeofenceEvent(Parcel in)
    {
        structure = (String) in.readValue(String.class.getClassLoader());
        // Read order mirrors writeToParcel. Swapping these two lines would hand a Boolean to the
        // String cast and could fail with ClassCastException.
        entered = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public NoonGeofenceEvent()
    {

    }

    public NoonGeofenceEvent(String structure, Boolean entered)
    {
        this.structure = structure;
        this.entered = entered;
    }

    public String getStructure()
    {
        return structure;
    }

    public void setStructure(String structure)
    {
        this.structure = structure;
    }

    public Boolean getEntered()
    {
        return entered;
    }

    public void setEntered(Boolean entered)
    {
        this.entered = entered;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode()
    {
        // Example: with structure null and entered true, the first step gives 17*37 = 629, then
        // 629*37 + 1231 = 24504.
        return new HashCodeBuilder().append(structure).append(entered).toHashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        else if ((other instanceof NoonGeofenceEvent) == false)
        {
            return false;
        }

        NoonGeofenceEvent rhs = ((NoonGeofenceEvent) other);
        // Both fields must match, so two events with null structure and equal flags count as
        // equal.
        return new EqualsBuilder().append(structure, rhs.structure).append(entered, rhs.entered).isEquals();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(structure);
        dest.writeValue(entered);
    }

    public static final Creator<NoonGeofenceEvent> CREATOR = new Creator<NoonGeofenceEvent>()
    {
        @Override
        public NoonGeofenceEvent createFromParcel(Parcel in)
        {
            return new NoonGeofenceEvent(in);
        }

        @Override
        public NoonGeofenceEvent[] newArray(int size)
        {
            return new NoonGeofenceEvent[size];
        }
    };
}
