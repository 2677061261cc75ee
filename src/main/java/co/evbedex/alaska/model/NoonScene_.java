/*
 * Holds a scene's guid and name as Gson reads them from JSON, with Parcel support so the object
 * can be handed between Android components. Both fields go through writeToParcel and the Parcel
 * constructor in the order guid then name, and equals and hashCode cover exactly those two.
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
 * The scene a NoonSceneScheduleResponse points at: its guid and name.
 */
public class NoonScene_ implements Parcelable {

    /**
     * Gson fills this only from a "guid" key; a reply without that key leaves the field null
     * rather than failing.
     */
    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("name")
    @Expose
    private String name;

    public static final Creator<NoonScene_> CREATOR = new Creator<NoonScene_>() {
        @Override
        public NoonScene_ createFromParcel(Parcel source) {
            return new NoonScene_(source);
        }

        @Override
        public NoonScene_[] newArray(int size) {
            return new NoonScene_[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonScene_() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonScene_(Parcel in) {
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
        // Two scenes with the same guid but different names hash differently and compare unequal,
        // so instances are not keyed by guid alone.
        return new HashCodeBuilder().append(guid).append(name).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonScene_) == false) {
            return false;
        }
        NoonScene_ rhs = ((NoonScene_) other);
        // Compares guid first, then name; both must match, and two nulls count as equal.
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
