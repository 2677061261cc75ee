/*
 * Wraps a list of NoonReyWholeHomeScene entries under the JSON key scenes, so the list can be sent
 * through Gson and passed between Android components as a Parcel. That single list is the whole
 * Parcel payload and the only input to equals and hashCode.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("unused unchecked")
public class NoonWholeHomeSceneRequest implements Parcelable {

    /**
     * Starts empty so that a Gson object without a scenes key, or the Parcel constructor, begins
     * from an empty list rather than null.
     */
    @SerializedName("scenes")
    @Expose
    @Valid
    private List<NoonReyWholeHomeScene> scenes = new ArrayList<>();

    public static final Parcelable.Creator<NoonWholeHomeSceneRequest> CREATOR = new Parcelable.Creator<NoonWholeHomeSceneRequest>() {

        @SuppressWarnings({
                "unchecked"
        })
        public NoonWholeHomeSceneRequest createFromParcel(Parcel in) {
            return new NoonWholeHomeSceneRequest(in);
        }

        public NoonWholeHomeSceneRequest[] newArray(int size) {
            return (new NoonWholeHomeSceneRequest[size]);
        }

    };

    /**
     * readList adds to the list made by the field initializer. The NoonReyWholeHomeScene class
     * loader lets the Parcel locate that element class when it rebuilds the entries.
     */
    protected NoonWholeHomeSceneRequest(Parcel in) {
        in.readList(this.scenes, (NoonReyWholeHomeScene.class.getClassLoader()));
    }

    public NoonWholeHomeSceneRequest() {
    }

    /**
     * Stores the given list object itself, not a copy; passing null leaves scenes null.
     */
    public NoonWholeHomeSceneRequest(List<NoonReyWholeHomeScene> scenes) {
        this.scenes = scenes;
    }

    /**
     * @return The scenes
     */
    public List<NoonReyWholeHomeScene> getScenes() {
        return scenes;
    }

    /**
     * @param scenes The scenes
     */
    public void setScenes(List<NoonReyWholeHomeScene> scenes) {
        this.scenes = scenes;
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
        // With the default empty list, whose hash is 1, this gives 17·37 + 1 = 630.
        return new HashCodeBuilder().append(scenes).toHashCode();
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
        if ((other instanceof NoonWholeHomeSceneRequest) == false) {
            return false;
        }
        NoonWholeHomeSceneRequest rhs = ((NoonWholeHomeSceneRequest) other);
        // Equal only when both lists hold equal elements in the same order, or both are null.
        return new EqualsBuilder().append(scenes, rhs.scenes).isEquals();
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
        // This is the only value written, so it must match the single read in the Parcel
        // constructor.
        dest.writeList(scenes);
    }

}
