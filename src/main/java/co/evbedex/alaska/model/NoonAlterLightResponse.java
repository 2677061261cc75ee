/*
 * Holds a light's current and old fixture type, bulb type, brand, smart bulb id and quantity,
 * mapped to JSON keys by Gson and carried between Android components as a Parcelable. Gson fills
 * an instance through the no-argument constructor and the field annotations. The Parcel
 * constructor and writeToParcel move the same ten fields in one fixed order that both sides must
 * share. equals and hashCode cover all ten fields, so two instances with identical values behave
 * as one key in maps and sets.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonAlterLightResponse implements Parcelable
{

    @SerializedName("oldFixtureType")
    @Expose
    private String oldFixtureType;
    @SerializedName("fixtureType")
    @Expose
    private String fixtureType;
    @SerializedName("oldBulbType")
    @Expose
    private String oldBulbType;
    @SerializedName("oldSmartBulbId")
    @Expose
    private String oldSmartBulbId;
    @SerializedName("oldBulbBrand")
    @Expose
    private String oldBulbBrand;
    /**
     * Quantities are boxed Long, so a missing JSON value stays null instead of becoming 0, and the
     * parcel round trip keeps that null.
     */
    @SerializedName("bulbQuantity")
    @Expose
    private Long bulbQuantity;
    @SerializedName("oldBulbQuantity")
    @Expose
    private Long oldBulbQuantity;
    @SerializedName("bulbType")
    @Expose
    private String bulbType;
    @SerializedName("bulbBrand")
    @Expose
    private String bulbBrand;
    @SerializedName("smartBulbId")
    @Expose
    private String smartBulbId;
    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel,
     * so it must keep that name and stay static.
     */
    public final static Creator<NoonAlterLightResponse> CREATOR = new Creator<NoonAlterLightResponse>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonAlterLightResponse createFromParcel(Parcel in) {
            return new NoonAlterLightResponse(in);
        }

        public NoonAlterLightResponse[] newArray(int size) {
            return (new NoonAlterLightResponse[size]);
        }

    }
    ;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. readValue carries a type
     * tag, so a null written comes back as null. If the order drifts, two String fields silently
     * swap values, and a String landing in a Long slot fails its cast with ClassCastException.
     */
    protected NoonAlterLightResponse(Parcel in) {
        this.oldFixtureType = ((String) in.readValue((String.class.getClassLoader())));
        this.fixtureType = ((String) in.readValue((String.class.getClassLoader())));
        this.oldBulbType = ((String) in.readValue((String.class.getClassLoader())));
        this.oldSmartBulbId = ((String) in.readValue((String.class.getClassLoader())));
        this.oldBulbBrand = ((String) in.readValue((String.class.getClassLoader())));
        this.bulbQuantity = ((Long) in.readValue((Long.class.getClassLoader())));
        this.oldBulbQuantity = ((Long) in.readValue((Long.class.getClassLoader())));
        this.bulbType = ((String) in.readValue((String.class.getClassLoader())));
        this.bulbBrand = ((String) in.readValue((String.class.getClassLoader())));
        this.smartBulbId = ((String) in.readValue((String.class.getClassLoader())));
    }

    /**
     * Gson builds through this no-argument constructor and then sets fields from the JSON, so any
     * key absent from the JSON leaves its field null.
     */
    public NoonAlterLightResponse() {
    }

    public NoonAlterLightResponse(String oldFixtureType, String fixtureType, String oldBulbType, String oldSmartBulbId, String oldBulbBrand, Long bulbQuantity, Long oldBulbQuantity, String bulbType, String bulbBrand, String smartBulbId) {
        super();
        this.oldFixtureType = oldFixtureType;
        this.fixtureType = fixtureType;
        this.oldBulbType = oldBulbType;
        this.oldSmartBulbId = oldSmartBulbId;
        this.oldBulbBrand = oldBulbBrand;
        this.bulbQuantity = bulbQuantity;
        this.oldBulbQuantity = oldBulbQuantity;
        this.bulbType = bulbType;
        this.bulbBrand = bulbBrand;
        this.smartBulbId = smartBulbId;
    }

    public String getOldFixtureType() {
        return oldFixtureType;
    }

    public void setOldFixtureType(String oldFixtureType) {
        this.oldFixtureType = oldFixtureType;
    }

    public String getFixtureType() {
        return fixtureType;
    }

    public void setFixtureType(String fixtureType) {
        this.fixtureType = fixtureType;
    }

    public String getOldBulbType() {
        return oldBulbType;
    }

    public void setOldBulbType(String oldBulbType) {
        this.oldBulbType = oldBulbType;
    }

    public String getOldSmartBulbId() {
        return oldSmartBulbId;
    }

    public void setOldSmartBulbId(String oldSmartBulbId) {
        this.oldSmartBulbId = oldSmartBulbId;
    }

    public String getOldBulbBrand() {
        return oldBulbBrand;
    }

    public void setOldBulbBrand(String oldBulbBrand) {
        this.oldBulbBrand = oldBulbBrand;
    }

    public Long getBulbQuantity() {
        return bulbQuantity;
    }

    public void setBulbQuantity(Long bulbQuantity) {
        this.bulbQuantity = bulbQuantity;
    }

    public Long getOldBulbQuantity() {
        return oldBulbQuantity;
    }

    public void setOldBulbQuantity(Long oldBulbQuantity) {
        this.oldBulbQuantity = oldBulbQuantity;
    }

    public String getBulbType() {
        return bulbType;
    }

    public void setBulbType(String bulbType) {
        this.bulbType = bulbType;
    }

    public String getBulbBrand() {
        return bulbBrand;
    }

    public void setBulbBrand(String bulbBrand) {
        this.bulbBrand = bulbBrand;
    }

    public String getSmartBulbId() {
        return smartBulbId;
    }

    public void setSmartBulbId(String smartBulbId) {
        this.smartBulbId = smartBulbId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Appends the same ten fields that equals compares, so equal objects get equal hashes. Each
     * null field multiplies the running total by 37 and adds nothing.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(oldFixtureType).append(fixtureType).append(oldBulbType).append(oldSmartBulbId).append(oldBulbBrand).append(bulbQuantity).append(oldBulbQuantity).append(bulbType).append(bulbBrand).append(smartBulbId).toHashCode();
    }

    /**
     * Checks for the same instance first. The instanceof check then also rejects null. Last, each
     * field is compared with its own equals, two null fields count as equal, and a Long of 3
     * equals another Long of 3 even when they are different objects.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterLightResponse) == false) {
            return false;
        }
        NoonAlterLightResponse rhs = ((NoonAlterLightResponse) other);
        return new EqualsBuilder().append(oldFixtureType, rhs.oldFixtureType).append(fixtureType, rhs.fixtureType).append(oldBulbType, rhs.oldBulbType).append(oldSmartBulbId, rhs.oldSmartBulbId).append(oldBulbBrand, rhs.oldBulbBrand).append(bulbQuantity, rhs.bulbQuantity).append(oldBulbQuantity, rhs.oldBulbQuantity).append(bulbType, rhs.bulbType).append(bulbBrand, rhs.bulbBrand).append(smartBulbId, rhs.smartBulbId).isEquals();
    }

    /**
     * The order here is the contract with the Parcel constructor, so a field added in one place
     * must be added at the same position in the other.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(oldFixtureType);
        dest.writeValue(fixtureType);
        dest.writeValue(oldBulbType);
        dest.writeValue(oldSmartBulbId);
        dest.writeValue(oldBulbBrand);
        dest.writeValue(bulbQuantity);
        dest.writeValue(oldBulbQuantity);
        dest.writeValue(bulbType);
        dest.writeValue(bulbBrand);
        dest.writeValue(smartBulbId);
    }

    /**
     * Returns zero because no field holds a file descriptor.
     */
    public int describeContents() {
        return  0;
    }

}
