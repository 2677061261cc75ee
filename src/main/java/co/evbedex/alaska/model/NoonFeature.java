/*
 * Pairs a feature name with its on/off status; Gson fills it from JSON, and it can travel between
 * Android components as a Parcel. writeToParcel writes name and then status, and the Parcel
 * constructor must read them in that same order. CREATOR is the public static field Android looks
 * up by name to rebuild instances.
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
 * One feature flag (an element of NoonFeatureFlag.features): its name and whether it is on.
 */
public class NoonFeature implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    /**
     * A Boolean, not a boolean, so a missing or null "status" stays null. Unboxing that null into
     * a boolean would throw.
     */
    @SerializedName("status")
    @Expose
    private Boolean status;

    public static final Creator<NoonFeature> CREATOR = new Creator<NoonFeature>() {
        @Override
        public NoonFeature createFromParcel(Parcel source) {
            return new NoonFeature(source);
        }

        @Override
        public NoonFeature[] newArray(int size) {
            return new NoonFeature[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonFeature() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonFeature(Parcel in) {
        this.name = (String) in.readValue(String.class.getClassLoader());
        // readValue returns the null that writeValue wrote for a null field, so a null status
        // comes through parceling as null.
        this.status = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hash and equality use both fields, so a feature whose status is null differs from the
        // same name with false.
        return new HashCodeBuilder().append(name).append(status).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonFeature) == false) {
            return false;
        }
        NoonFeature rhs = ((NoonFeature) other);
        return new EqualsBuilder().append(name, rhs.name).append(status, rhs.status).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.name);
        dest.writeValue(this.status);
    }

}
