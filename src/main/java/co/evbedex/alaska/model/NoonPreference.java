/*
 * Models one user preference as a key and a string value that Gson fills from JSON and that can be
 * passed through an Android Parcel. writeToParcel and the Parcel constructor move key and then
 * value, and equals and hashCode use the same two fields, so a preference survives a Parcel round
 * trip as an equal object.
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
 * One stored preference of the user (NoonModel.preferences): a key and its string value.
 */
public class NoonPreference implements Parcelable {

    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("value")
    @Expose
    private String value;

    /**
     * Android finds this field by name when unparceling; newArray supports arrays of preferences.
     */
    public static final Creator<NoonPreference> CREATOR = new Creator<NoonPreference>() {
        @Override
        public NoonPreference createFromParcel(Parcel source) {
            return new NoonPreference(source);
        }

        @Override
        public NoonPreference[] newArray(int size) {
            return new NoonPreference[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonPreference() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonPreference(Parcel in) {
        this.key = (String) in.readValue(String.class.getClassLoader());
        this.value = (String) in.readValue(String.class.getClassLoader());
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Example: with key and value both null the result is 17 * 37 * 37 = 23273.
        return new HashCodeBuilder().append(key).append(value).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonPreference) == false) {
            return false;
        }
        NoonPreference rhs = ((NoonPreference) other);
        // Equal only when key and value both match, two nulls counting as a match; a preference
        // with the same key but a different value is not equal.
        return new EqualsBuilder().append(key, rhs.key).append(value, rhs.value).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.key);
        // The order must match the constructor, which reads key first; swapping these two writes
        // would swap the fields on the receiving side.
        dest.writeValue(this.value);
    }

}
