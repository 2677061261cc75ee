/*
 * Holds just a guid string, filled by Gson from JSON and made Parcelable so it can be put into a
 * Bundle or Intent. The parcel carries a single value, written by writeToParcel and read by the
 * Parcel constructor that CREATOR calls. Equality and hashing rest on the guid alone.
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
 * The structure an account invitation belongs to (NoonAccountInvitation.structure). Only its guid
 * is asked for.
 */
public class NoonStructure__ implements Parcelable {

    @SerializedName("guid")
    @Expose
    private String guid;

    public static final Creator<NoonStructure__> CREATOR = new Creator<NoonStructure__>() {
        @Override
        public NoonStructure__ createFromParcel(Parcel source) {
            return new NoonStructure__(source);
        }

        @Override
        public NoonStructure__[] newArray(int size) {
            return new NoonStructure__[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonStructure__() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonStructure__(Parcel in) {
        // Yields null when writeToParcel wrote a null guid, so a missing guid must be allowed for
        // after unparcelling as well.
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
        // With one field the hash is 17*37 plus the guid's hashCode, or 629 when guid is null. All
        // instances without a guid therefore collide and also compare equal.
        return new HashCodeBuilder().append(guid).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonStructure__) == false) {
            return false;
        }
        NoonStructure__ rhs = ((NoonStructure__) other);
        return new EqualsBuilder().append(guid, rhs.guid).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.guid);
    }

}
