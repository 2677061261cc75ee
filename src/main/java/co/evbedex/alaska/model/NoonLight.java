package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Describes one light fixture and its bulbs. Every field may be null when the JSON leaves it out.
 */
public class NoonLight implements Parcelable {

    @SerializedName("guid")
    @Expose
    private String guid;
    /**
     * Brand of the installed bulb
     */
    @SerializedName("bulbBrand")
    @Expose
    private String bulbBrand;
    /**
     * number of bulbs
     */
    @SerializedName("bulbQuantity")
    @Expose
    private Long bulbQuantity;
    /**
     * Type of bulb in the fixture, eg Incandescent, halogen, compact fluorescent
     */
    @SerializedName("bulbType")
    @Expose
    private String bulbType;
    /**
     * Description of type of fixture, eg floor lamp, overhead fixture,...
     */
    @SerializedName("fixtureType")
    @Expose
    private String fixtureType;

    /**
     * Must stay public, static and named CREATOR for Android to rebuild instances.
     */
    public final static Parcelable.Creator<NoonLight> CREATOR = new Creator<NoonLight>() {


        @Override
        public NoonLight createFromParcel(Parcel source) {
            return new NoonLight(source);
        }

        @Override
        public NoonLight[] newArray(int size) {
            return (new NoonLight[size]);
        }

    }
            ;

/**
 * Reads guid, bulbBrand, bulbQuantity, bulbType, fixtureType, the same order as writeToParcel. Any
 * change must be made on both sides together.
 */
protected NoonLight(Parcel in) {
        this.guid = ((String) in.readValue((String.class.getClassLoader())));
        this.bulbBrand = ((String) in.readValue((String.class.getClassLoader())));
        // A null written by writeValue is read back as null, so bulbQuantity can still be null
        // after a round trip.
        this.bulbQuantity = ((Long) in.readValue((Long.class.getClassLoader())));
        this.bulbType = ((String) in.readValue((String.class.getClassLoader())));
        this.fixtureType = ((String) in.readValue((String.class.getClassLoader())));
    }

/**
 * No args constructor for use in serialization
 *
 */
public NoonLight() {
    }

    /**
     *
     * @param guid
     * @param fixtureType
     * @param bulbQuantity
     * @param bulbType
     * @param bulbBrand
     */
public NoonLight(String guid, String bulbBrand, Long bulbQuantity, String bulbType, String fixtureType) {
        super();
        this.guid = guid;
        this.bulbBrand = bulbBrand;
        this.bulbQuantity = bulbQuantity;
        this.bulbType = bulbType;
        this.fixtureType = fixtureType;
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
     * Brand of the installed bulb
     *
     * @return
     *     The bulbBrand
     */
    public String getBulbBrand() {
        return bulbBrand;
    }

    /**
     * Brand of the installed bulb
     *
     * @param bulbBrand
     *     The bulbBrand
     */
    public void setBulbBrand(String bulbBrand) {
        this.bulbBrand = bulbBrand;
    }

    /**
     * number of bulbs
     *
     * @return
     *     The bulbQuantity
     */
    public Long getBulbQuantity() {
        // May return null when no count was given. Unboxing that null to long throws
        // NullPointerException.
        return bulbQuantity;
    }

    /**
     * number of bulbs
     *
     * @param bulbQuantity
     *     The bulbQuantity
     */
    public void setBulbQuantity(Long bulbQuantity) {
        this.bulbQuantity = bulbQuantity;
    }

    /**
     * Type of bulb in the fixture, eg Incandescent, halogen, compact fluorescent
     *
     * @return
     *     The bulbType
     */
    public String getBulbType() {
        return bulbType;
    }

    /**
     * Type of bulb in the fixture, eg Incandescent, halogen, compact fluorescent
     *
     * @param bulbType
     *     The bulbType
     */
    public void setBulbType(String bulbType) {
        this.bulbType = bulbType;
    }

    /**
     * Description of type of fixture, eg floor lamp, overhead fixture,...
     *
     * @return
     *     The fixtureType
     */
    public String getFixtureType() {
        return fixtureType;
    }

    /**
     * Description of type of fixture, eg floor lamp, overhead fixture,...
     *
     * @param fixtureType
     *     The fixtureType
     */
    public void setFixtureType(String fixtureType) {
        this.fixtureType = fixtureType;
    }

    @Override
public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
public int hashCode() {
        // Same five fields as equals. Changing a field through a setter changes the hash.
        return new HashCodeBuilder().append(guid).append(bulbBrand).append(bulbQuantity).append(bulbType).append(fixtureType).toHashCode();
    }

    @Override
public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonLight) == false) {
            return false;
        }
        NoonLight rhs = ((NoonLight) other);
        return new EqualsBuilder().append(guid, rhs.guid).append(bulbBrand, rhs.bulbBrand).append(bulbQuantity, rhs.bulbQuantity).append(bulbType, rhs.bulbType).append(fixtureType, rhs.fixtureType).isEquals();
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(guid);
        dest.writeValue(bulbBrand);
        // writeValue stores a type tag with the Long, which lets the cast to Long in the Parcel
        // constructor succeed. Writing another numeric type here would make that cast fail.
        dest.writeValue(bulbQuantity);
        dest.writeValue(bulbType);
        dest.writeValue(fixtureType);
    }

}
