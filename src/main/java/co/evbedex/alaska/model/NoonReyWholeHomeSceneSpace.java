/*
 * Describes what one space does in a whole-home scene, as Gson serializes it for the server and as
 * Android parcels it inside NoonReyWholeHomeScene's spaces list. All four fields are nullable
 * objects, and writeToParcel and the Parcel constructor move them in the order space, scene,
 * allOff, delete. equals and hashCode cover all four, so entries that differ only in delete are
 * distinct.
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
 * One space of a whole-home scene as sent to the server: the space guid with either the scene to
 * set or allOff. delete is null unless the request marks the space as kept (false) or removed
 * (true).
 */
public class NoonReyWholeHomeSceneSpace implements Parcelable {

    @SerializedName("space")
    @Expose
    private String space;
    @SerializedName("scene")
    @Expose
    private String scene;
    /**
     * Boxed Boolean rather than boolean, so the field can be absent: with Gson's default settings
     * a null allOff is left out of the JSON instead of being sent as false.
     */
    @SerializedName("allOff")
    @Expose
    private Boolean allOff;
    /**
     * Three states: null leaves the key out of the JSON, while false and true are sent as JSON
     * booleans.
     */
    @SerializedName("delete")
    @Expose
    private Boolean delete;

    public static final Creator<NoonReyWholeHomeSceneSpace> CREATOR = new Creator<NoonReyWholeHomeSceneSpace>() {
        @Override
        public NoonReyWholeHomeSceneSpace createFromParcel(Parcel source) {
            return new NoonReyWholeHomeSceneSpace(source);
        }

        @Override
        public NoonReyWholeHomeSceneSpace[] newArray(int size) {
            return new NoonReyWholeHomeSceneSpace[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonReyWholeHomeSceneSpace() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonReyWholeHomeSceneSpace(Parcel in) {
        this.space = (String) in.readValue(String.class.getClassLoader());
        this.scene = (String) in.readValue(String.class.getClassLoader());
        // The cast matches what writeToParcel wrote: writeValue stores a Boolean under its own
        // type tag and a null under a null tag, so null, false and true all come back unchanged.
        this.allOff = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.delete = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public Boolean getAllOff() {
        return allOff;
    }

    public void setAllOff(Boolean allOff) {
        this.allOff = allOff;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Example with space "a" and the other fields null: 17 * 37 + 97 = 726, then 726 * 37 =
        // 26862, 26862 * 37 = 993894, and 993894 * 37 = 36774078.
        return new HashCodeBuilder().append(space).append(scene).append(allOff).append(delete).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonReyWholeHomeSceneSpace) == false) {
            return false;
        }
        NoonReyWholeHomeSceneSpace rhs = ((NoonReyWholeHomeSceneSpace) other);
        // The Boolean fields are compared with Boolean.equals, so null differs from false.
        return new EqualsBuilder().append(space, rhs.space).append(scene, rhs.scene).append(allOff, rhs.allOff).append(delete, rhs.delete).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.space);
        dest.writeValue(this.scene);
        dest.writeValue(this.allOff);
        dest.writeValue(this.delete);
    }

}
