/*
 * Holds what comes back for whole-home scenes: a list of NoonWholeHomeScene objects and an untyped
 * list of notification guids. Gson fills it from JSON, and it is carried between Android
 * components as a Parcel. The two lists are written and read back in the same order,
 * notificationGuids first. equals and hashCode use both lists.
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
public class NoonWholeHomeSceneResponse implements Parcelable {

    /**
     * Typed as Object, so the elements keep whatever types the JSON parser or the caller put in.
     * When the object is parceled, each element must be a type that Parcel.writeValue can write,
     * or writing throws.
     */
    @SerializedName("notificationGuids")
    @Expose
    @Valid
    private List<Object> notificationGuids = new ArrayList<>();
    @SerializedName("scenes")
    @Expose
    @Valid
    private List<NoonWholeHomeScene> scenes = new ArrayList<>();

    public static final Parcelable.Creator<NoonWholeHomeSceneResponse> CREATOR = new Parcelable.Creator<NoonWholeHomeSceneResponse>() {

        @SuppressWarnings({
                "unchecked"
        })
        public NoonWholeHomeSceneResponse createFromParcel(Parcel in) {
            return new NoonWholeHomeSceneResponse(in);
        }

        public NoonWholeHomeSceneResponse[] newArray(int size) {
            return (new NoonWholeHomeSceneResponse[size]);
        }

    };

    /**
     * The guid list must be read before the scene list, mirroring writeToParcel; swapping them
     * would load scene data into the guid list.
     */
    protected NoonWholeHomeSceneResponse(Parcel in) {
        in.readList(this.notificationGuids, (Object.class.getClassLoader()));
        // The NoonWholeHomeScene class loader lets the Parcel find that class's CREATOR for each
        // element, which in turn rebuilds the scene's nested space lists.
        in.readList(this.scenes, (NoonWholeHomeScene.class.getClassLoader()));
    }

    public NoonWholeHomeSceneResponse() {
    }

    /**
     * Both lists are kept by reference; null arguments replace the empty defaults with null.
     */
    public NoonWholeHomeSceneResponse(List<Object> notificationGuids, List<NoonWholeHomeScene> scenes) {
        this.notificationGuids = notificationGuids;
        this.scenes = scenes;
    }

    /**
     * @return The notificationGuids
     */
    public List<Object> getNotificationGuids() {
        return notificationGuids;
    }

    /**
     * @param notificationGuids The notificationGuids
     */
    public void setNotificationGuids(List<Object> notificationGuids) {
        this.notificationGuids = notificationGuids;
    }

    /**
     * @return The scenes
     */
    public List<NoonWholeHomeScene> getScenes() {
        return scenes;
    }

    /**
     * @param scenes The scenes
     */
    public void setScenes(List<NoonWholeHomeScene> scenes) {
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
        // With both lists at their empty defaults the result is 17·37 + 1 = 630, then 630·37 + 1 =
        // 23311.
        return new HashCodeBuilder().append(notificationGuids).append(scenes).toHashCode();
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
        if ((other instanceof NoonWholeHomeSceneResponse) == false) {
            return false;
        }
        NoonWholeHomeSceneResponse rhs = ((NoonWholeHomeSceneResponse) other);
        // The guid list and the scene list must both match element for element, in order.
        return new EqualsBuilder().append(notificationGuids, rhs.notificationGuids).append(scenes, rhs.scenes).isEquals();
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
        // This write order is the read order of the Parcel constructor.
        dest.writeList(notificationGuids);
        dest.writeList(scenes);
    }

}
