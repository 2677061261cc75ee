/*
 * Holds a scene's guid, its new and old name and icon, and a list of light levels, mapped by Gson
 * and parcelable on Android. writeToParcel writes each field and the Parcel constructor reads it
 * back in the same order, with the list last. equals and hashCode cover all six fields and compare
 * the lists element by element.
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

public class NoonAlterSceneResponse implements Parcelable {

    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * The keys "oldname" and "oldicon" are all lowercase, unlike the other keys. Gson matches keys
     * exactly, so the JSON must use these spellings.
     */
    @SerializedName("oldname")
    @Expose
    private String oldname;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("oldicon")
    @Expose
    private String oldicon;
    /**
     * Starts empty, so both Gson (when the key is missing) and the Parcel constructor find a list
     * to work with. The elements use the request-side light level class.
     */
    @Valid
    @SerializedName("lightLevels")
    @Expose
    private List<NoonLightLevelRequest> lightLevels = new ArrayList<NoonLightLevelRequest>();
    public final static Creator<NoonAlterSceneResponse> CREATOR = new Creator<NoonAlterSceneResponse>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonAlterSceneResponse createFromParcel(Parcel in) {
            return new NoonAlterSceneResponse(in);
        }

        public NoonAlterSceneResponse[] newArray(int size) {
            return (new NoonAlterSceneResponse[size]);
        }

    };

    public NoonAlterSceneResponse() {
    }

    /**
     * Makes five readValue calls and then readList, matching writeToParcel. readList adds to the
     * list made by the field initializer, so a parcel holding two levels yields a list of exactly
     * two.
     */
    protected NoonAlterSceneResponse(Parcel in) {
        this.guid = ((String) in.readValue((String.class.getClassLoader())));
        this.name = ((String) in.readValue((String.class.getClassLoader())));
        this.oldname = ((String) in.readValue((String.class.getClassLoader())));
        this.icon = ((String) in.readValue((String.class.getClassLoader())));
        this.oldicon = ((String) in.readValue((String.class.getClassLoader())));
        in.readList(this.lightLevels, (NoonLightLevelRequest.class.getClassLoader()));
    }

    /**
     * Stores the given list reference directly, so a null list here leaves lightLevels null rather
     * than empty.
     */
    public NoonAlterSceneResponse(String guid, String name, String oldname, String icon, String oldicon, List<NoonLightLevelRequest> lightLevels) {
        super();
        this.guid = guid;
        this.name = name;
        this.oldname = oldname;
        this.icon = icon;
        this.oldicon = oldicon;
        this.lightLevels = lightLevels;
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

    public String getOldname() {
        return oldname;
    }

    public void setOldname(String oldname) {
        this.oldname = oldname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOldicon() {
        return oldicon;
    }

    public void setOldicon(String oldicon) {
        this.oldicon = oldicon;
    }

    /**
     * Returns the live list, so adding to it changes this response and the results of its equals
     * and hashCode.
     */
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

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(guid).append(name).append(oldname).append(icon).append(oldicon).append(lightLevels).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterSceneResponse) == false) {
            return false;
        }
        NoonAlterSceneResponse rhs = ((NoonAlterSceneResponse) other);
        return new EqualsBuilder().append(guid, rhs.guid).append(name, rhs.name).append(oldname, rhs.oldname).append(icon, rhs.icon).append(oldicon, rhs.oldicon).append(lightLevels, rhs.lightLevels).isEquals();
    }

    /**
     * The list goes last through writeList, which writes a size followed by each element, and the
     * Parcel constructor's readList consumes exactly that.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(guid);
        dest.writeValue(name);
        dest.writeValue(oldname);
        dest.writeValue(icon);
        dest.writeValue(oldicon);
        dest.writeList(lightLevels);
    }

    public int describeContents() {
        return 0;
    }

}
