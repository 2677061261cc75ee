package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A smart bulb driven by a device (NoonDevice.smartBulbs), such as a Hue bulb.
 *
 * The class is final on purpose. NoonDevice is Kotlin, and Kotlin declares its List<NoonSmartBulb>
 * field as List<? extends NoonSmartBulb> when the element class can be subclassed. GraphQLGenerator
 * casts the list's type argument to Class and would throw on that wildcard while building the model
 * query.
 */
public final class NoonSmartBulb implements Parcelable {

    @SerializedName("brand")
    @Expose
    private String brand;
    @SerializedName("fixtureType")
    @Expose
    private String fixtureType;
    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("name")
    @Expose
    private String name;

    public static final Creator<NoonSmartBulb> CREATOR = new Creator<NoonSmartBulb>() {
        @Override
        public NoonSmartBulb createFromParcel(Parcel source) {
            return new NoonSmartBulb(source);
        }

        @Override
        public NoonSmartBulb[] newArray(int size) {
            return new NoonSmartBulb[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonSmartBulb() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonSmartBulb(Parcel in) {
        this.brand = (String) in.readValue(String.class.getClassLoader());
        this.fixtureType = (String) in.readValue(String.class.getClassLoader());
        this.guid = (String) in.readValue(String.class.getClassLoader());
        this.name = (String) in.readValue(String.class.getClassLoader());
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getFixtureType() {
        return fixtureType;
    }

    public void setFixtureType(String fixtureType) {
        this.fixtureType = fixtureType;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(brand).append(fixtureType).append(guid).append(name).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonSmartBulb) == false) {
            return false;
        }
        NoonSmartBulb rhs = ((NoonSmartBulb) other);
        return new EqualsBuilder().append(brand, rhs.brand).append(fixtureType, rhs.fixtureType).append(guid, rhs.guid).append(name, rhs.name).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.brand);
        dest.writeValue(this.fixtureType);
        dest.writeValue(this.guid);
        dest.writeValue(this.name);
    }

}
