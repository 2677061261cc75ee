/*
 * Holds the fields sent as the body of ReyService.alterLight: fixture and bulb descriptors, a bulb
 * count, and either a nested smart bulb or its id. Gson maps each field to the JSON key in its
 * @SerializedName. The Parcel constructor and writeToParcel move the six fields between Android
 * components in one fixed order. equals and hashCode both walk the same six fields in that order.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonAlterLightRequest implements Parcelable {
    public static final Parcelable.Creator<NoonAlterLightRequest> CREATOR = new Parcelable.Creator<NoonAlterLightRequest>() {
        @Override
        public NoonAlterLightRequest createFromParcel(Parcel in) {
            return new NoonAlterLightRequest(in);
        }

        @Override
        public NoonAlterLightRequest[] newArray(int size) {
            return new NoonAlterLightRequest[size];
        }
    };

    @Expose
    @SerializedName("fixtureType")
    private String fixtureType;

    @Expose
    @SerializedName("bulbType")
    private String bulbType;

    @Expose
    @SerializedName("bulbBrand")
    private String bulbBrand;

    /**
     * A boxed Long, so an unset quantity stays null in JSON handling and through the parcel round
     * trip instead of defaulting to zero.
     */
    @Expose
    @SerializedName("bulbQuantity")
    private Long bulbQuantity;

    /**
     * The full smart bulb object and its id are separate fields; nothing in this class keeps them
     * consistent, so a caller may set either, both or neither.
     */
    @Expose
    @SerializedName("smartBulb")
    private NoonSmartBulb smartBulb;

    @Expose
    @SerializedName("smartBulbId")
    private String smartBulbId;

    /**
     * Reads six values in write order: fixtureType, bulbType, bulbBrand, bulbQuantity, smartBulb,
     * smartBulbId. If bulbBrand and bulbQuantity were written in swapped order, the fourth read
     * would get a String and the Long cast would throw ClassCastException.
     */
    protected NoonAlterLightRequest(Parcel in) {
        this.fixtureType = ((String) in.readValue((String.class.getClassLoader())));
        this.bulbType = ((String) in.readValue((String.class.getClassLoader())));
        this.bulbBrand = ((String) in.readValue((String.class.getClassLoader())));
        this.bulbQuantity = ((Long) in.readValue((Long.class.getClassLoader())));
        this.smartBulb = ((NoonSmartBulb) in.readValue((NoonSmartBulb.class.getClassLoader())));
        this.smartBulbId = ((String) in.readValue((String.class.getClassLoader())));
    }

    public NoonAlterLightRequest() {
    }

    /**
     * Assigns all six fields directly with no checks, so nulls are accepted for any of them.
     */
    public NoonAlterLightRequest(String fixtureType, String bulbType, String bulbBrand, Long bulbQuantity,
            NoonSmartBulb smartBulb, String smartBulbId) {
        this.fixtureType = fixtureType;
        this.bulbType = bulbType;
        this.bulbBrand = bulbBrand;
        this.bulbQuantity = bulbQuantity;
        this.smartBulb = smartBulb;
        this.smartBulbId = smartBulbId;
    }

    public String getFixtureType() {
        return fixtureType;
    }

    public void setFixtureType(String fixtureType) {
        this.fixtureType = fixtureType;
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

    public Long getBulbQuantity() {
        return bulbQuantity;
    }

    public void setBulbQuantity(Long bulbQuantity) {
        this.bulbQuantity = bulbQuantity;
    }

    public NoonSmartBulb getSmartBulb() {
        return smartBulb;
    }

    public void setSmartBulb(NoonSmartBulb smartBulb) {
        this.smartBulb = smartBulb;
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
     * Built from the same six fields as equals, so objects that compare equal always hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(fixtureType).append(bulbType).append(bulbBrand).append(bulbQuantity).append(smartBulb).append(smartBulbId).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterLightRequest) == false) {
            return false;
        }
        NoonAlterLightRequest rhs = ((NoonAlterLightRequest) other);
        return new EqualsBuilder().append(fixtureType, rhs.fixtureType).append(bulbType, rhs.bulbType).append(bulbBrand, rhs.bulbBrand).append(bulbQuantity, rhs.bulbQuantity).append(smartBulb, rhs.smartBulb).append(smartBulbId, rhs.smartBulbId).isEquals();
    }

    /**
     * Each writeValue records a type tag before the value, which lets the reader cast it back and
     * lets null fields survive the copy.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(fixtureType);
        dest.writeValue(bulbType);
        dest.writeValue(bulbBrand);
        dest.writeValue(bulbQuantity);
        dest.writeValue(smartBulb);
        dest.writeValue(smartBulbId);
    }

    /**
     * Zero means the parcel contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
