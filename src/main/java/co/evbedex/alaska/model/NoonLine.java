/*
 * Holds one line's record as read from and written to JSON by Gson, and packs it into an Android
 * Parcel as a Parcelable. Gson fills the fields through the no-argument constructor and the
 * annotated keys. The CREATOR and the Parcel constructor rebuild an object from the bytes that
 * writeToParcel produced, so the two must list the fields in the same order. Value equality and
 * hashing cover all ten fields, including the nested lists and the multiway master.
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

public class NoonLine implements Parcelable {

    /**
     * Android looks up this exact public static field by name to unmarshal the class.
     * createFromParcel delegates to the protected Parcel constructor, and newArray only allocates
     * an array of nulls.
     */
    public static final Creator<NoonLine> CREATOR = new Creator<NoonLine>() {
        @Override
        public NoonLine createFromParcel(Parcel source) {
            return new NoonLine(source);
        }

        @Override
        public NoonLine[] newArray(int size) {
            return new NoonLine[size];
        }
    };

    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("displayName")
    @Expose
    private String displayName;
    @SerializedName("remoteControllable")
    @Expose
    private Boolean remoteControllable;
    @SerializedName("preconfigured")
    @Expose
    private Boolean preconfigured;
    @SerializedName("lineState")
    @Expose
    private String lineState;
    /**
     * Boxed rather than primitive, so a level missing from the JSON stays null instead of reading
     * as zero.
     */
    @SerializedName("dimmingLevel")
    @Expose
    private Long dimmingLevel;
    @SerializedName("bulbType")
    @Expose
    private String bulbType;
    @SerializedName("lights")
    @Expose
    @Valid
    private List<NoonLight> lights = new ArrayList<>();
    @SerializedName("externalDevices")
    @Expose
    @Valid
    private List<NoonExternalDevice> externalDevices = new ArrayList<>();
    @SerializedName("multiwayMaster")
    @Expose
    @Valid
    private NoonMultiwayMaster multiwayMaster;

    public NoonLine() {
    }

    /**
     * Stores the given lists by reference, so later changes the caller makes show through this
     * object. Passing null replaces the default empty lists with null.
     */
    public NoonLine(String guid, String displayName, Boolean remoteControllable, Boolean preconfigured, String lineState, Long dimmingLevel, String bulbType, List<NoonLight> lights, List<NoonExternalDevice> externalDevices, NoonMultiwayMaster multiwayMaster) {
        this.guid = guid;
        this.displayName = displayName;
        this.remoteControllable = remoteControllable;
        this.preconfigured = preconfigured;
        this.lineState = lineState;
        this.dimmingLevel = dimmingLevel;
        this.bulbType = bulbType;
        this.lights = lights;
        this.externalDevices = externalDevices;
        this.multiwayMaster = multiwayMaster;
    }

    /**
     * 
     * @return
     *     The guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * 
     * @param guid
     *     The guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * 
     * @return
     *     The displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 
     * @param displayName
     *     The displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 
     * @return
     *     The remoteControllable
     */
    public Boolean getRemoteControllable() {
        return remoteControllable;
    }

    /**
     * 
     * @param remoteControllable
     *     The remoteControllable
     */
    public void setRemoteControllable(Boolean remoteControllable) {
        this.remoteControllable = remoteControllable;
    }

    /**
     * 
     * @return
     *     The preconfigured
     */
    public Boolean getPreconfigured() {
        return preconfigured;
    }

    /**
     * 
     * @param preconfigured
     *     The preconfigured
     */
    public void setPreconfigured(Boolean preconfigured) {
        this.preconfigured = preconfigured;
    }

    /**
     * 
     * @return
     *     The lineState
     */
    public String getLineState() {
        return lineState;
    }

    /**
     * 
     * @param lineState
     *     The lineState
     */
    public void setLineState(String lineState) {
        this.lineState = lineState;
    }

    /**
     * 
     * @return
     *     The dimmingLevel
     */
    public Long getDimmingLevel() {
        return dimmingLevel;
    }

    /**
     * 
     * @param dimmingLevel
     *     The dimmingLevel
     */
    public void setDimmingLevel(Long dimmingLevel) {
        this.dimmingLevel = dimmingLevel;
    }

    /**
     * 
     * @return
     *     The bulbType
     */
    public String getBulbType() {
        return bulbType;
    }

    /**
     * 
     * @param bulbType
     *     The bulbType
     */
    public void setBulbType(String bulbType) {
        this.bulbType = bulbType;
    }

    /**
     * 
     * @return
     *     The lights
     */
    public List<NoonLight> getLights() {
        // Returns the live list, not a copy. Adding to it changes this object and its equality and
        // hash.
        return lights;
    }

    /**
     * 
     * @param lights
     *     The lights
     */
    public void setLights(List<NoonLight> lights) {
        this.lights = lights;
    }

    /**
     * 
     * @return
     *     The externalDevices
     */
    public List<NoonExternalDevice> getExternalDevices() {
        return externalDevices;
    }

    /**
     * 
     * @param externalDevices
     *     The externalDevices
     */
    public void setExternalDevices(List<NoonExternalDevice> externalDevices) {
        this.externalDevices = externalDevices;
    }

    /**
     * 
     * @return
     *     The multiwayMaster
     */
    public NoonMultiwayMaster getMultiwayMaster() {
        return multiwayMaster;
    }

    /**
     * 
     * @param multiwayMaster
     *     The multiwayMaster
     */
    public void setMultiwayMaster(NoonMultiwayMaster multiwayMaster) {
        this.multiwayMaster = multiwayMaster;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Appends the same ten fields in the same order as equals, so equal objects always hash
        // alike. Each list contributes through its own hashCode, which depends on element order.
        return new HashCodeBuilder().append(guid).append(displayName).append(remoteControllable).append(preconfigured).append(lineState).append(dimmingLevel).append(bulbType).append(lights).append(externalDevices).append(multiwayMaster).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Checks identity first, then the type; the instanceof test also rejects null.
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonLine) == false) {
            return false;
        }
        NoonLine rhs = ((NoonLine) other);
        // Compares field by field with each value's equals. Two lines holding the same lights in a
        // different order are not equal, and a null field equals only null.
        return new EqualsBuilder().append(guid, rhs.guid).append(displayName, rhs.displayName).append(remoteControllable, rhs.remoteControllable).append(preconfigured, rhs.preconfigured).append(lineState, rhs.lineState).append(dimmingLevel, rhs.dimmingLevel).append(bulbType, rhs.bulbType).append(lights, rhs.lights).append(externalDevices, rhs.externalDevices).append(multiwayMaster, rhs.multiwayMaster).isEquals();
    }

    @Override
    public int describeContents() {
        // Zero means the written data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag before each value, which lets null fields round-trip as
        // null.
        dest.writeValue(this.guid);
        dest.writeValue(this.displayName);
        dest.writeValue(this.remoteControllable);
        dest.writeValue(this.preconfigured);
        dest.writeValue(this.lineState);
        dest.writeValue(this.dimmingLevel);
        dest.writeValue(this.bulbType);
        // writeList writes the element count followed by each element. The reader must consume the
        // lists at this same position.
        dest.writeList(this.lights);
        dest.writeList(this.externalDevices);
        // The nested master object can only be written if its class is a type writeValue supports,
        // such as a Parcelable.
        dest.writeValue(this.multiwayMaster);
    }

    /**
     * Reads the values back in exactly the order writeToParcel wrote them. Swapping any two reads
     * would assign data to the wrong field or fail the casts.
     */
    protected NoonLine(Parcel in) {
        // String's class loader is enough for framework types. The nested model types below pass
        // their own class loaders so their creators can be found.
        this.guid = (String) in.readValue(String.class.getClassLoader());
        this.displayName = (String) in.readValue(String.class.getClassLoader());
        this.remoteControllable = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.preconfigured = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.lineState = (String) in.readValue(String.class.getClassLoader());
        this.dimmingLevel = (Long) in.readValue(Long.class.getClassLoader());
        this.bulbType = (String) in.readValue(String.class.getClassLoader());
        // readList appends into the existing list. This relies on the field initializer having
        // already created an empty ArrayList before the constructor body runs.
        in.readList(this.lights, NoonLight.class.getClassLoader());
        in.readList(this.externalDevices, NoonExternalDevice.class.getClassLoader());
        this.multiwayMaster = (NoonMultiwayMaster) in.readValue(NoonMultiwayMaster.class.getClassLoader());
    }

}
