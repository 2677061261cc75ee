/*
 * Describes one whole-home scene for Gson to turn into JSON and for Android to pass as a Parcel: a
 * name, a list of space guid strings, and a list of NoonReyWholeHomeSceneSpace entries.
 * writeToParcel writes name with writeValue and the two lists with writeList, and the Parcel
 * constructor reads them back in that order into the lists the field initializers have already
 * created. equals and hashCode cover all three fields, comparing the lists element by element in
 * order.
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

/**
 * One whole-home scene as sent in a NoonWholeHomeSceneRequest. controlSpaces holds space guids, and
 * spaces holds what each space does when the scene runs.
 */
public class NoonReyWholeHomeScene implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Starts empty rather than null, so code can add guids straight after the no-args constructor;
     * when the JSON has this key, Gson replaces it with the list it reads.
     */
    @SerializedName("controlSpaces")
    @Expose
    private List<String> controlSpaces = new ArrayList<String>();
    @SerializedName("spaces")
    @Expose
    @Valid
    private List<NoonReyWholeHomeSceneSpace> spaces = new ArrayList<NoonReyWholeHomeSceneSpace>();

    public static final Creator<NoonReyWholeHomeScene> CREATOR = new Creator<NoonReyWholeHomeScene>() {
        @Override
        public NoonReyWholeHomeScene createFromParcel(Parcel source) {
            return new NoonReyWholeHomeScene(source);
        }

        @Override
        public NoonReyWholeHomeScene[] newArray(int size) {
            return new NoonReyWholeHomeScene[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonReyWholeHomeScene() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonReyWholeHomeScene(Parcel in) {
        this.name = (String) in.readValue(String.class.getClassLoader());
        // readList appends to the list it is given, so this depends on the field initializers
        // having run first; a list written as null reads back here as empty, not as null.
        in.readList(this.controlSpaces, String.class.getClassLoader());
        in.readList(this.spaces, NoonReyWholeHomeSceneSpace.class.getClassLoader());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, not a copy; changes made through it show up in equals, hashCode and
     * the next writeToParcel.
     */
    public List<String> getControlSpaces() {
        return controlSpaces;
    }

    /**
     * Stores the given reference as is; passing null makes getControlSpaces return null.
     */
    public void setControlSpaces(List<String> controlSpaces) {
        this.controlSpaces = controlSpaces;
    }

    public List<NoonReyWholeHomeSceneSpace> getSpaces() {
        return spaces;
    }

    public void setSpaces(List<NoonReyWholeHomeSceneSpace> spaces) {
        this.spaces = spaces;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(name).append(controlSpaces).append(spaces).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonReyWholeHomeScene) == false) {
            return false;
        }
        NoonReyWholeHomeScene rhs = ((NoonReyWholeHomeScene) other);
        // List.equals compares size and then each element in order, so the same guids in a
        // different order make two scenes unequal.
        return new EqualsBuilder().append(name, rhs.name).append(controlSpaces, rhs.controlSpaces).append(spaces, rhs.spaces).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.name);
        dest.writeList(this.controlSpaces);
        // writeList writes each element with writeValue, so every space entry is written through
        // its own writeToParcel.
        dest.writeList(this.spaces);
    }

}
