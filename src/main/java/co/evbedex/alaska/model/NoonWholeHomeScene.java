/*
 * Describes one scene: a name, a guid, a list of NoonWholeHomeSceneSpace entries and a list of
 * NoonWholeHomeSceneControlSpace entries. Gson maps it to and from JSON, and it is passed between
 * Android components as a Parcel. Parceling nests: writeList writes each element in turn, and
 * reading each list uses that element class's class loader so the Parcel can find the class's
 * CREATOR. The four values go out and come back in the same order, and equals and hashCode cover
 * the same four fields.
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
public class NoonWholeHomeScene implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("guid")
    @Expose
    private String guid;
    /**
     * Both lists start empty so the Parcel constructor can append into them; a null passed through
     * the constructor or a setter stays null.
     */
    @SerializedName("spaces")
    @Expose
    @Valid
    private List<NoonWholeHomeSceneSpace> spaces = new ArrayList<>();
    @SerializedName("controlSpaces")
    @Expose
    @Valid
    private List<NoonWholeHomeSceneControlSpace> controlSpaces = new ArrayList<>();

    /**
     * Android finds this public static field by name to rebuild scenes, including scenes nested
     * inside other parceled lists.
     */
    public static final Parcelable.Creator<NoonWholeHomeScene> CREATOR = new Parcelable.Creator<NoonWholeHomeScene>() {

        @SuppressWarnings({
                "unchecked"
        })
        public NoonWholeHomeScene createFromParcel(Parcel in) {
            return new NoonWholeHomeScene(in);
        }

        public NoonWholeHomeScene[] newArray(int size) {
            return (new NoonWholeHomeScene[size]);
        }

    };

    /**
     * The order is name, guid, spaces, controlSpaces, which matches writeToParcel; a mismatch
     * would feed one field's data into another.
     */
    protected NoonWholeHomeScene(Parcel in) {
        this.name = ((String) in.readValue((String.class.getClassLoader())));
        this.guid = ((String) in.readValue((String.class.getClassLoader())));
        // Each element is rebuilt through its own class's CREATOR, which the Parcel finds through
        // this class loader. The elements are appended to the empty list the initializer created.
        in.readList(this.spaces, (NoonWholeHomeSceneSpace.class.getClassLoader()));
        in.readList(this.controlSpaces, (NoonWholeHomeSceneControlSpace.class.getClassLoader()));
    }

    public NoonWholeHomeScene() {
    }

    /**
     * Keeps the caller's list objects themselves, so the caller and this scene share them.
     */
    public NoonWholeHomeScene(String name, String guid, List<NoonWholeHomeSceneSpace> spaces, List<NoonWholeHomeSceneControlSpace> controlSpaces) {
        this.name = name;
        this.guid = guid;
        this.spaces = spaces;
        this.controlSpaces = controlSpaces;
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
     * @return The guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @param guid The guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return The spaces
     */
    public List<NoonWholeHomeSceneSpace> getSpaces() {
        return spaces;
    }

    /**
     * @param spaces The spaces
     */
    public void setSpaces(List<NoonWholeHomeSceneSpace> spaces) {
        this.spaces = spaces;
    }

    /**
     * @return The controlSpaces
     */
    public List<NoonWholeHomeSceneControlSpace> getControlSpaces() {
        return controlSpaces;
    }

    /**
     * @param controlSpaces The controlSpaces
     */
    public void setControlSpaces(List<NoonWholeHomeSceneControlSpace> controlSpaces) {
        this.controlSpaces = controlSpaces;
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
        // Uses the same four fields as equals. With all defaults the total goes 17 → 629 → 23273 →
        // 23273·37 + 1 = 861102 → 861102·37 + 1 = 31860775, since each empty list hashes to 1.
        return new HashCodeBuilder().append(name).append(guid).append(spaces).append(controlSpaces).toHashCode();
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
        if ((other instanceof NoonWholeHomeScene) == false) {
            return false;
        }
        NoonWholeHomeScene rhs = ((NoonWholeHomeScene) other);
        // The nested lists compare element by element with each element's equals, so two scenes
        // are equal only when their spaces and control spaces match in the same order.
        return new EqualsBuilder().append(name, rhs.name).append(guid, rhs.guid).append(spaces, rhs.spaces).append(controlSpaces, rhs.controlSpaces).isEquals();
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
        // This is the write side of the order the Parcel constructor reads; both must change
        // together.
        dest.writeValue(name);
        dest.writeValue(guid);
        dest.writeList(spaces);
        dest.writeList(controlSpaces);
    }

}
