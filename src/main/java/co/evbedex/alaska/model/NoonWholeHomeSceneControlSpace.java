/*
 * Holds one guid string, filled from JSON by Gson and made Parcelable so it can be put into a
 * Bundle or Intent. writeToParcel writes the guid, and the Parcel constructor, reached through
 * CREATOR, reads it back. equals and hashCode depend on the guid alone.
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
 * A space whose director can run a whole-home scene (NoonWholeHomeScene.controlSpaces). Only its
 * guid is known.
 */
public class NoonWholeHomeSceneControlSpace implements Parcelable {

    @SerializedName("guid")
    @Expose
    private String guid;

    /**
     * Must stay public, static and named CREATOR, because Android finds it by that name when
     * rebuilding the object from a parcel.
     */
    public static final Creator<NoonWholeHomeSceneControlSpace> CREATOR = new Creator<NoonWholeHomeSceneControlSpace>() {
        @Override
        public NoonWholeHomeSceneControlSpace createFromParcel(Parcel source) {
            return new NoonWholeHomeSceneControlSpace(source);
        }

        @Override
        public NoonWholeHomeSceneControlSpace[] newArray(int size) {
            return new NoonWholeHomeSceneControlSpace[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonWholeHomeSceneControlSpace() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonWholeHomeSceneControlSpace(Parcel in) {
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
        // Equality goes by guid only, so two instances with the same guid count as the same space,
        // for example in a Set or in List.contains.
        if ((other instanceof NoonWholeHomeSceneControlSpace) == false) {
            return false;
        }
        NoonWholeHomeSceneControlSpace rhs = ((NoonWholeHomeSceneControlSpace) other);
        return new EqualsBuilder().append(guid, rhs.guid).isEquals();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so zero is the correct flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.guid);
    }

}
