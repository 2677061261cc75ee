/*
 * Holds a scene's name, icon and list of light levels, mapped by Gson and parcelable on Android.
 * The list is created empty when the object is built, and the Parcel constructor fills that same
 * list. The read order must therefore match writeToParcel, with the list last.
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

public class NoonAlterSceneRequest implements Parcelable
{

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("icon")
    @Expose
    private String icon;
    @Valid
    @SerializedName("lightLevels")
    @Expose
    private List<NoonLightLevelRequest> lightLevels = new ArrayList<NoonLightLevelRequest>();
    public final static Creator<NoonAlterSceneRequest> CREATOR = new Creator<NoonAlterSceneRequest>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonAlterSceneRequest createFromParcel(Parcel in) {
            return new NoonAlterSceneRequest(in);
        }

        public NoonAlterSceneRequest[] newArray(int size) {
            return (new NoonAlterSceneRequest[size]);
        }

    }
    ;

    public NoonAlterSceneRequest() {
    }

    protected NoonAlterSceneRequest(Parcel in) {
        this.name = ((String) in.readValue((String.class.getClassLoader())));
        this.icon = ((String) in.readValue((String.class.getClassLoader())));
        // readList appends into the existing list rather than replacing it, so it relies on the
        // field initializer. Elements are rebuilt with the NoonLightLevelRequest class loader.
        in.readList(this.lightLevels, (NoonLightLevelRequest.class.getClassLoader()));
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up in this
     * request. A null argument replaces the empty default with null.
     */
    public NoonAlterSceneRequest(String name, String icon, List<NoonLightLevelRequest> lightLevels) {
        super();
        this.name = name;
        this.icon = icon;
        this.lightLevels = lightLevels;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<NoonLightLevelRequest> getLightLevels() {
        return lightLevels;
    }

    public void setLightLevels(List<NoonLightLevelRequest> lightLevels) {
        this.lightLevels = lightLevels;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * With name and icon null and an empty list, the hash runs 17 × 37 = 629, then × 37 = 23273,
     * then × 37 + 1 = 861102, because an empty list hashes to 1.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(name).append(icon).append(lightLevels).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterSceneRequest) == false) {
            return false;
        }
        NoonAlterSceneRequest rhs = ((NoonAlterSceneRequest) other);
        return new EqualsBuilder().append(name, rhs.name).append(icon, rhs.icon).append(lightLevels, rhs.lightLevels).isEquals();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(name);
        dest.writeValue(icon);
        dest.writeList(lightLevels);
    }

    public int describeContents() {
        return  0;
    }

}
