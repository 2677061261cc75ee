/*
 * Carries a line's bulb type, display name, remote-control flag and multiway master, mapped to
 * JSON by Gson and passable through an Android Parcel. The Parcel constructor and writeToParcel
 * must keep the same four-field order. equals and hashCode both cover all four fields.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonAlterLineRequest implements Parcelable
{

    @SerializedName("bulbType")
    @Expose
    private String bulbType;
    @SerializedName("displayName")
    @Expose
    private String displayName;
    /**
     * A boxed Boolean keeps three states: true, false, and null when the JSON omits the key.
     */
    @SerializedName("remoteControllable")
    @Expose
    private Boolean remoteControllable;
    @SerializedName("multiwayMaster")
    @Expose
    private String multiwayMaster;
    public final static Creator<NoonAlterLineRequest> CREATOR = new Creator<NoonAlterLineRequest>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonAlterLineRequest createFromParcel(Parcel in) {
            return new NoonAlterLineRequest(in);
        }

        public NoonAlterLineRequest[] newArray(int size) {
            return (new NoonAlterLineRequest[size]);
        }

    }
    ;

    /**
     * Reads bulbType, displayName, remoteControllable and then multiwayMaster, matching
     * writeToParcel. If a String arrived in the Boolean slot, that cast would throw.
     */
    protected NoonAlterLineRequest(Parcel in) {
        this.bulbType = ((String) in.readValue((String.class.getClassLoader())));
        this.displayName = ((String) in.readValue((String.class.getClassLoader())));
        this.remoteControllable = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.multiwayMaster = ((String) in.readValue((String.class.getClassLoader())));
    }

    public NoonAlterLineRequest() {
    }

    public NoonAlterLineRequest(String bulbType, String displayName, Boolean remoteControllable, String multiwayMaster) {
        super();
        this.bulbType = bulbType;
        this.displayName = displayName;
        this.remoteControllable = remoteControllable;
        this.multiwayMaster = multiwayMaster;
    }

    public String getBulbType() {
        return bulbType;
    }

    public void setBulbType(String bulbType) {
        this.bulbType = bulbType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getRemoteControllable() {
        return remoteControllable;
    }

    public void setRemoteControllable(Boolean remoteControllable) {
        this.remoteControllable = remoteControllable;
    }

    public String getMultiwayMaster() {
        return multiwayMaster;
    }

    public void setMultiwayMaster(String multiwayMaster) {
        this.multiwayMaster = multiwayMaster;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * With every field null the builder starts at 17 and multiplies by 37 for each of the four
     * appends, giving 17 × 37^4 = 31860737. Equal objects reach the same value because the same
     * fields are appended in the same order.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(bulbType).append(displayName).append(remoteControllable).append(multiwayMaster).toHashCode();
    }

    /**
     * Rejects anything that is not an instance, null included, before casting. It then compares
     * each field with null-safe equality.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterLineRequest) == false) {
            return false;
        }
        NoonAlterLineRequest rhs = ((NoonAlterLineRequest) other);
        return new EqualsBuilder().append(bulbType, rhs.bulbType).append(displayName, rhs.displayName).append(remoteControllable, rhs.remoteControllable).append(multiwayMaster, rhs.multiwayMaster).isEquals();
    }

    /**
     * Each value is written with a type tag, so null fields survive the trip and come back null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(bulbType);
        dest.writeValue(displayName);
        dest.writeValue(remoteControllable);
        dest.writeValue(multiwayMaster);
    }

    /**
     * Returns zero because no file descriptors are written.
     */
    public int describeContents() {
        return  0;
    }

}
