/*
 * Holds a guid and a name that Gson writes into a JSON body, and is also Parcelable. writeToParcel
 * writes guid then name, and the Parcel constructor, which CREATOR calls, reads them back in that
 * order. equals, hashCode and toString cover both fields.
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
 * The subspace part of a NoonAlterSpaceRequest. No caller sets it.
 */
public class NoonSubspace implements Parcelable {

    @SerializedName("guid")
    @Expose
    private String guid;
    /**
     * Under Gson's default settings any null field is omitted from the JSON, so a subspace with
     * only a guid sends just the guid key.
     */
    @SerializedName("name")
    @Expose
    private String name;

    public static final Creator<NoonSubspace> CREATOR = new Creator<NoonSubspace>() {
        @Override
        public NoonSubspace createFromParcel(Parcel source) {
            return new NoonSubspace(source);
        }

        @Override
        public NoonSubspace[] newArray(int size) {
            return new NoonSubspace[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonSubspace() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonSubspace(Parcel in) {
        // The order must match writeToParcel. Because both values are strings, a swap would not
        // fail; it would put the name into guid.
        this.guid = (String) in.readValue(String.class.getClassLoader());
        this.name = (String) in.readValue(String.class.getClassLoader());
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Both fields count, so two subspaces with the same guid but different names are unequal
        // and usually hash apart.
        return new HashCodeBuilder().append(guid).append(name).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonSubspace) == false) {
            return false;
        }
        NoonSubspace rhs = ((NoonSubspace) other);
        return new EqualsBuilder().append(guid, rhs.guid).append(name, rhs.name).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.guid);
        dest.writeValue(this.name);
    }

}
