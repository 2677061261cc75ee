/*
 * Links one space to one scene by their guids, together with a nullable allOff flag, and moves
 * that triple between JSON, through Gson, and Android Parcels. It is the element type of the
 * spaces list in NoonWholeHomeScene, so its writeToParcel and Parcel constructor run once per
 * element when a scene is parceled. The three values are written and read in the same order, and
 * equals and hashCode use all three.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("unused unchecked")
public class NoonWholeHomeSceneSpace implements Parcelable {

    @SerializedName("spaceGuid")
    @Expose
    private String spaceGuid;
    @SerializedName("sceneGuid")
    @Expose
    private String sceneGuid;
    /**
     * A boxed Boolean, so it can hold null as well as true and false; code that unboxes it must
     * handle null first.
     */
    @SerializedName("allOff")
    @Expose
    private Boolean allOff;

    /**
     * Used by NoonWholeHomeScene's readList to rebuild each element of its spaces list.
     */
    public static final Parcelable.Creator<NoonWholeHomeSceneSpace> CREATOR = new Parcelable.Creator<NoonWholeHomeSceneSpace>() {

        @SuppressWarnings({
                "unchecked"
        })
        public NoonWholeHomeSceneSpace createFromParcel(Parcel in) {
            return new NoonWholeHomeSceneSpace(in);
        }

        public NoonWholeHomeSceneSpace[] newArray(int size) {
            return (new NoonWholeHomeSceneSpace[size]);
        }

    };

    /**
     * Reads spaceGuid, then sceneGuid, then allOff, in writeToParcel's order.
     */
    protected NoonWholeHomeSceneSpace(Parcel in) {
        this.spaceGuid = ((String) in.readValue((String.class.getClassLoader())));
        this.sceneGuid = ((String) in.readValue((String.class.getClassLoader())));
        // readValue keeps the null case, which a primitive boolean read could not represent.
        this.allOff = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
    }

    public NoonWholeHomeSceneSpace() {
    }

    /**
     * Any argument may be null; nothing here checks the values.
     */
    public NoonWholeHomeSceneSpace(String spaceGuid, String sceneGuid, Boolean allOff) {
        this.spaceGuid = spaceGuid;
        this.sceneGuid = sceneGuid;
        this.allOff = allOff;
    }

    /**
     * @return The spaceGuid
     */
    public String getSpaceGuid() {
        return spaceGuid;
    }

    /**
     * @param spaceGuid The spaceGuid
     */
    public void setSpaceGuid(String spaceGuid) {
        this.spaceGuid = spaceGuid;
    }

    /**
     * @return The sceneGuid
     */
    public String getSceneGuid() {
        return sceneGuid;
    }

    /**
     * @param sceneGuid The sceneGuid
     */
    public void setSceneGuid(String sceneGuid) {
        this.sceneGuid = sceneGuid;
    }

    /**
     * @return The allOff
     */
    public Boolean getAllOff() {
        return allOff;
    }

    /**
     * @param allOff The allOff
     */
    public void setAllOff(Boolean allOff) {
        this.allOff = allOff;
    }

    /**
     * @return {@link org.apache.commons.lang.builder.ToStringBuilder#reflectionToString}
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * @return {@link org.apache.commons.lang.builder.HashCodeBuilder}
     */
    @Override
    public int hashCode() {
        // With all three fields null the result is 17·37·37·37 = 861101. With only allOff set to
        // true, whose hash is 1231, the result is 23273·37 + 1231 = 862332.
        return new HashCodeBuilder().append(spaceGuid).append(sceneGuid).append(allOff).toHashCode();
    }

    /**
     * @param other to compare
     * @return {@link org.apache.commons.lang.builder.EqualsBuilder}
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonWholeHomeSceneSpace) == false) {
            return false;
        }
        NoonWholeHomeSceneSpace rhs = ((NoonWholeHomeSceneSpace) other);
        // EqualsBuilder treats null and Boolean.FALSE as different, so an unset flag and an
        // explicit false do not compare equal.
        return new EqualsBuilder().append(spaceGuid, rhs.spaceGuid).append(sceneGuid, rhs.sceneGuid).append(allOff, rhs.allOff).isEquals();
    }

    /**
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @param dest  {@link android.os.Parcel}
     * @param flags {@link android.os.Parcelable}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, one value per field in the same order.
        dest.writeValue(spaceGuid);
        dest.writeValue(sceneGuid);
        dest.writeValue(allOff);
    }

}
