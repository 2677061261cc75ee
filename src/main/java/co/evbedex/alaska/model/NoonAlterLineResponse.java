/*
 * Carries a line's guid, bulb type and dimmable flag, the old values of those last two, and its
 * remote-control and multiway settings, for Gson JSON mapping and Android Parcel transport. All
 * seven fields pass through writeToParcel and the Parcel constructor in one shared order, and
 * equals and hashCode use the same seven. The no-argument constructor serves Gson, while the full
 * constructor and the setters let callers build or adjust an instance directly.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonAlterLineResponse implements Parcelable
{

    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("bulbType")
    @Expose
    private String bulbType;
    /**
     * dimmable is a Boolean while oldDimmable below is a String. A Boolean never equals a String,
     * so comparing the two values takes an explicit conversion.
     */
    @SerializedName("dimmable")
    @Expose
    private Boolean dimmable;
    @SerializedName("oldBulbType")
    @Expose
    private String oldBulbType;
    /**
     * This field is parcelled as a String through readValue and writeValue, so its cast in the
     * Parcel constructor must stay String to match.
     */
    @SerializedName("oldDimmable")
    @Expose
    private String oldDimmable;
    @SerializedName("remoteControllable")
    @Expose
    private Boolean remoteControllable;
    @SerializedName("multiwayMaster")
    @Expose
    private String multiwayMaster;
    public final static Creator<NoonAlterLineResponse> CREATOR = new Creator<NoonAlterLineResponse>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonAlterLineResponse createFromParcel(Parcel in) {
            return new NoonAlterLineResponse(in);
        }

        public NoonAlterLineResponse[] newArray(int size) {
            return (new NoonAlterLineResponse[size]);
        }

    }
    ;

    /**
     * Makes seven reads in writeToParcel order, with the two Boolean slots third and sixth.
     * Shifting any read moves a value into a slot of another type and throws ClassCastException.
     */
    protected NoonAlterLineResponse(Parcel in) {
        this.guid = ((String) in.readValue((String.class.getClassLoader())));
        this.bulbType = ((String) in.readValue((String.class.getClassLoader())));
        this.dimmable = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.oldBulbType = ((String) in.readValue((String.class.getClassLoader())));
        this.oldDimmable = ((String) in.readValue((String.class.getClassLoader())));
        this.remoteControllable = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.multiwayMaster = ((String) in.readValue((String.class.getClassLoader())));
    }

    /**
     * Gson builds through this constructor and then assigns fields, so missing keys stay null.
     */
    public NoonAlterLineResponse() {
    }

    public NoonAlterLineResponse(String guid, String bulbType, Boolean dimmable, String oldBulbType, String oldDimmable, Boolean remoteControllable, String multiwayMaster) {
        super();
        this.guid = guid;
        this.bulbType = bulbType;
        this.dimmable = dimmable;
        this.oldBulbType = oldBulbType;
        this.oldDimmable = oldDimmable;
        this.remoteControllable = remoteControllable;
        this.multiwayMaster = multiwayMaster;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getBulbType() {
        return bulbType;
    }

    public void setBulbType(String bulbType) {
        this.bulbType = bulbType;
    }

    public Boolean getDimmable() {
        return dimmable;
    }

    public void setDimmable(Boolean dimmable) {
        this.dimmable = dimmable;
    }

    public String getOldBulbType() {
        return oldBulbType;
    }

    public void setOldBulbType(String oldBulbType) {
        this.oldBulbType = oldBulbType;
    }

    public String getOldDimmable() {
        return oldDimmable;
    }

    public void setOldDimmable(String oldDimmable) {
        this.oldDimmable = oldDimmable;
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
     * Hashes the seven fields in the order equals compares them, so instances that are equal under
     * equals share a hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(guid).append(bulbType).append(dimmable).append(oldBulbType).append(oldDimmable).append(remoteControllable).append(multiwayMaster).toHashCode();
    }

    /**
     * Checks for the same instance first. The instanceof check then also returns false for null,
     * and the fields are compared with null-safe equality. For example, a response with guid "a"
     * and every other field null equals another built the same way.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterLineResponse) == false) {
            return false;
        }
        NoonAlterLineResponse rhs = ((NoonAlterLineResponse) other);
        return new EqualsBuilder().append(guid, rhs.guid).append(bulbType, rhs.bulbType).append(dimmable, rhs.dimmable).append(oldBulbType, rhs.oldBulbType).append(oldDimmable, rhs.oldDimmable).append(remoteControllable, rhs.remoteControllable).append(multiwayMaster, rhs.multiwayMaster).isEquals();
    }

    /**
     * Must mirror the Parcel constructor field for field, so adding a field means adding it at the
     * same position in both.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(guid);
        dest.writeValue(bulbType);
        dest.writeValue(dimmable);
        dest.writeValue(oldBulbType);
        dest.writeValue(oldDimmable);
        dest.writeValue(remoteControllable);
        dest.writeValue(multiwayMaster);
    }

    public int describeContents() {
        return  0;
    }

}
