/*
 * Holds a request body for a whole-home scene: a name, a list of NoonReyWholeHomeSceneSpace
 * entries under "spaces", and a list of strings under "controlSpaces". Gson maps the fields to
 * JSON, and the class is also passed between Android components as a Parcelable. writeToParcel
 * writes the name and then each list, and the Parcel constructor reads them in that order into the
 * lists the field initializers created. equals and hashCode use all three fields.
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

public class NoonAlterWholeHomeSceneRequest implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("spaces")
    @Expose
    @Valid
    private List<NoonReyWholeHomeSceneSpace> spaces = new ArrayList<NoonReyWholeHomeSceneSpace>();
    @SerializedName("controlSpaces")
    @Expose
    @Valid
    private List<String> controlSpaces = new ArrayList<String>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public NoonAlterWholeHomeSceneRequest() {
    }

    /**
     * Keeps the caller's lists themselves, so edits made through those references change this
     * request and what it later serializes.
     */
    public NoonAlterWholeHomeSceneRequest(String name, List<NoonReyWholeHomeSceneSpace> spaces, List<String> controlSpaces) {
        super();
        this.name = name;
        this.spaces = spaces;
        this.controlSpaces = controlSpaces;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The spaces
     */
    public List<NoonReyWholeHomeSceneSpace> getSpaces() {
        return spaces;
    }

    /**
     * 
     * @param spaces
     *     The spaces
     */
    public void setSpaces(List<NoonReyWholeHomeSceneSpace> spaces) {
        this.spaces = spaces;
    }

    /**
     * 
     * @return
     *     The controlSpaces
     */
    public List<String> getControlSpaces() {
        return controlSpaces;
    }

    /**
     * 
     * @param controlSpaces
     *     The controlSpaces
     */
    public void setControlSpaces(List<String> controlSpaces) {
        this.controlSpaces = controlSpaces;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(name).append(spaces).append(controlSpaces).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterWholeHomeSceneRequest) == false) {
            return false;
        }
        NoonAlterWholeHomeSceneRequest rhs = ((NoonAlterWholeHomeSceneRequest) other);
        // Lists compare element by element using each element's equals, so two spaces lists match
        // only as far as NoonReyWholeHomeSceneSpace defines equality.
        return new EqualsBuilder().append(name, rhs.name).append(spaces, rhs.spaces).append(controlSpaces, rhs.controlSpaces).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.name);
        // writeList passes each entry to writeValue, so every NoonReyWholeHomeSceneSpace must be a
        // type Parcel can write, or this call throws.
        dest.writeList(this.spaces);
        dest.writeList(this.controlSpaces);
    }

    protected NoonAlterWholeHomeSceneRequest(Parcel in) {
        this.name = (String) in.readValue(String.class.getClassLoader());
        // The class loader given here is used to rebuild the entries, and each element comes back
        // as the type writeValue recorded for it. The read order must match the writes: name, then
        // spaces, then controlSpaces.
        in.readList(this.spaces, NoonReyWholeHomeSceneSpace.class.getClassLoader());
        in.readList(this.controlSpaces, String.class.getClassLoader());
    }

    public static final Creator<NoonAlterWholeHomeSceneRequest> CREATOR = new Creator<NoonAlterWholeHomeSceneRequest>() {
        @Override
        public NoonAlterWholeHomeSceneRequest createFromParcel(Parcel source) {
            return new NoonAlterWholeHomeSceneRequest(source);
        }

        @Override
        public NoonAlterWholeHomeSceneRequest[] newArray(int size) {
            return new NoonAlterWholeHomeSceneRequest[size];
        }
    };
}
