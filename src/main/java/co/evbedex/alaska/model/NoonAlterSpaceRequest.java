/*
 * Holds a request body describing a space: an icon, a name, a previous name, a type, two string
 * lists and a nested NoonSubspace. Gson maps each field to the JSON key in its annotation, several
 * of them hyphenated, and the class also travels between Android components as a Parcelable.
 * writeToParcel writes the seven fields in declaration order, and the protected Parcel
 * constructor, called through CREATOR, reads them back in that same order. equals and hashCode
 * cover all seven fields, so two requests match only when every field matches, with lists compared
 * element by element and in order.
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

public class NoonAlterSpaceRequest implements Parcelable {

    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("scene-order")
    @Expose
    @Valid
    private List<String> scene_order = new ArrayList<String>();
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Sent as "old-name". Nothing in this class compares it with name.
     */
    @SerializedName("old-name")
    @Expose
    private String old_name;
    @SerializedName("lines")
    @Expose
    @Valid
    private List<String> lines = new ArrayList<String>();
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("subspace")
    @Expose
    @Valid
    private NoonSubspace subspace;

    /**
     * No args constructor for use in serialization
     */
    public NoonAlterSpaceRequest() {
    }

    /**
     * Stores both lists by reference, so later changes the caller makes through its own references
     * show up in this request and in its Parcel and JSON output.
     */
    public NoonAlterSpaceRequest(String icon, List<String> scene_order, String name, String old_name, List<String> lines, String type, NoonSubspace subspace) {
        super();
        this.icon = icon;
        this.scene_order = scene_order;
        this.name = name;
        this.old_name = old_name;
        this.lines = lines;
        this.type = type;
        this.subspace = subspace;
    }

    /**
     * @return The icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @param icon The icon
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * @return The scene_order
     */
    public List<String> getScene_order() {
        return scene_order;
    }

    /**
     * @param scene_order The scene_order
     */
    public void setScene_order(List<String> scene_order) {
        this.scene_order = scene_order;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The old_name
     */
    public String getOld_name() {
        return old_name;
    }

    /**
     * @param old_name The old_name
     */
    public void setOld_name(String old_name) {
        this.old_name = old_name;
    }

    /**
     * @return The lines
     */
    public List<String> getLines() {
        return lines;
    }

    /**
     * @param lines The lines
     */
    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    /**
     * @return The type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type The type
     */
    public void setType(String type) {
        this.type = type;
    }

    public NoonSubspace getSubspace() {
        return subspace;
    }

    public void setSubspace(NoonSubspace subspace) {
        this.subspace = subspace;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(icon).append(scene_order)
                .append(name).append(old_name).append(lines).append(type).append(subspace).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterSpaceRequest) == false) {
            return false;
        }
        NoonAlterSpaceRequest rhs = ((NoonAlterSpaceRequest) other);
        // Each pair is compared with null checks and equals, and the check stops at the first
        // difference. Lists match only with the same elements in the same order, so ["a","b"] and
        // ["b","a"] differ.
        return new EqualsBuilder()
                .append(icon, rhs.icon)
                .append(scene_order, rhs.scene_order)
                .append(name, rhs.name)
                .append(old_name, rhs.old_name)
                .append(lines, rhs.lines)
                .append(type, rhs.type)
                .append(subspace, rhs.subspace)
                .isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(icon);
        dest.writeList(scene_order);
        dest.writeValue(name);
        dest.writeValue(old_name);
        dest.writeList(lines);
        dest.writeValue(type);
        // writeValue needs subspace to be null or a type Parcel can write, such as a Parcelable or
        // Serializable. Otherwise it throws here, while writing, not later when reading.
        dest.writeValue(subspace);
    }

    protected NoonAlterSpaceRequest(Parcel in) {
        this.icon = (String) in.readValue(String.class.getClassLoader());
        in.readList(scene_order, String.class.getClassLoader());
        this.name = (String) in.readValue(String.class.getClassLoader());
        this.old_name = (String) in.readValue(String.class.getClassLoader());
        in.readList(lines, String.class.getClassLoader());
        this.type = (String) in.readValue(String.class.getClassLoader());
        // readValue returns whatever type writeValue recorded, so this cast holds only when the
        // writer stored a NoonSubspace or null.
        this.subspace = (NoonSubspace) in.readValue(NoonSubspace.class.getClassLoader());
    }

    public static final Parcelable.Creator<NoonAlterSpaceRequest> CREATOR = new Parcelable.Creator<NoonAlterSpaceRequest>() {
        @Override
        public NoonAlterSpaceRequest createFromParcel(Parcel source) {
            return new NoonAlterSpaceRequest(source);
        }

        @Override
        public NoonAlterSpaceRequest[] newArray(int size) {
            return new NoonAlterSpaceRequest[size];
        }
    };
}
