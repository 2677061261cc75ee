/*
 * Wraps one guid string that Gson reads from JSON and that can be sent between Android components
 * as a Parcel. writeToParcel writes the guid with writeValue, and the Parcel constructor reads it
 * back through the CREATOR field, which Android looks up by name.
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
 * The device that is the master of a multiway line (NoonLine.multiwayMaster). Only its guid is
 * known.
 */
public class NoonMultiwayMaster implements Parcelable {

    /**
     * Null when the JSON object has no "guid" key, and that null is kept through parceling.
     */
    @SerializedName("guid")
    @Expose
    private String guid;

    public static final Creator<NoonMultiwayMaster> CREATOR = new Creator<NoonMultiwayMaster>() {
        @Override
        public NoonMultiwayMaster createFromParcel(Parcel source) {
            return new NoonMultiwayMaster(source);
        }

        @Override
        public NoonMultiwayMaster[] newArray(int size) {
            return new NoonMultiwayMaster[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonMultiwayMaster() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonMultiwayMaster(Parcel in) {
        // readValue must find the value that writeValue wrote at the same position. With one field
        // this is trivial, but any new field must be written and read in matching order.
        this.guid = (String) in.readValue(String.class.getClassLoader());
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
        return new HashCodeBuilder().append(guid).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonMultiwayMaster) == false) {
            return false;
        }
        NoonMultiwayMaster rhs = ((NoonMultiwayMaster) other);
        return new EqualsBuilder().append(guid, rhs.guid).isEquals();
    }

    @Override
    public int describeContents() {
        // Zero says the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.guid);
    }

}
