/*
 * Holds a base record of guid, serial, firmware version string and a nested NoonCapabilities
 * object. Gson reads it from JSON, and Android passes it between components as a Parcel. The
 * nested capabilities take part in equals, hashCode and parceling, so NoonCapabilities' own
 * versions of those methods decide how two bases compare and how the nested part travels. The
 * write order in writeToParcel and the read order in the Parcel constructor must match.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonBase implements Parcelable
{
    @SerializedName( "guid" )
    @Expose()
    private String guid;

    @SerializedName( "serial" )
    @Expose()
    private String serial;

    @SerializedName( "firmwareVersion" )
    @Expose()
    private String firmwareVersion;

    @SerializedName( "capabilities" )
    @Expose()
    @Valid
    private NoonCapabilities capabilities;

    /**
     * Gson can build the object through this constructor; capabilities stays null unless the JSON
     * supplies a "capabilities" object.
     */
    public NoonBase()
    {

    }

    public NoonBase( String guid, String serial, String firmwareVersion, NoonCapabilities capabilities )
    {
        super();
        this.guid = guid;
        this.serial = serial;
        this.firmwareVersion = firmwareVersion;
        this.capabilities = capabilities;
    }

    public String getGuid()
    {
        return this.guid;
    }

    public void setGuid( String guid )
    {
        this.guid = guid;
    }

    public String getSerial()
    {
        return this.serial;
    }

    public void setSerial( String serial )
    {
        this.serial = serial;
    }

    public String getFirmwareVersion()
    {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion( String firmwareVersion )
    {
        this.firmwareVersion = firmwareVersion;
    }

    public NoonCapabilities getCapabilities()
    {
        return this.capabilities;
    }

    public void setCapabilities( NoonCapabilities capabilities )
    {
        this.capabilities = capabilities;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString( this );
    }

    @Override
    public int hashCode()
    {
        // Same scheme as the other models: multiply by 37, then add the field hash, with null
        // adding 0. All four fields null gives 17 × 37⁴ = 31,860,737. Capabilities adds
        // NoonCapabilities.hashCode, so equal capability contents hash alike.
        return new HashCodeBuilder().append( this.guid )
                .append( this.serial )
                .append( this.firmwareVersion )
                .append( this.capabilities )
                .toHashCode();
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == this )
        {
            return true;
        }
        if ( ( other instanceof NoonBase ) == false )
        {
            return false;
        }
        NoonBase rhs = ( (NoonBase) other );
        // Capabilities compare through NoonCapabilities.equals, so two bases holding separate
        // capability objects with equal values still count as equal.
        return new EqualsBuilder().append( this.guid, rhs.guid )
                .append( this.serial, rhs.serial )
                .append( this.firmwareVersion, rhs.firmwareVersion )
                .append( this.capabilities, rhs.capabilities )
                .isEquals();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeValue( guid );
        dest.writeValue( serial );
        dest.writeValue( firmwareVersion );
        // NoonCapabilities is Parcelable, so writeValue records its class name and then lets it
        // write its own two values into this same Parcel, nested inside this record.
        dest.writeValue( capabilities );
    }

    protected NoonBase( Parcel in )
    {
        this.guid = (String) in.readValue( String.class.getClassLoader() );
        this.serial = (String) in.readValue( String.class.getClassLoader() );
        this.firmwareVersion = (String) in.readValue( String.class.getClassLoader() );
        // The NoonCapabilities class loader lets readValue find that class from the recorded name
        // and rebuild it through its CREATOR. A null written on the other side comes back as null.
        this.capabilities = (NoonCapabilities) in.readValue( NoonCapabilities.class.getClassLoader() );
    }

    /**
     * Android finds this static field by name to rebuild bases from a Parcel; newArray allocates
     * an array of nulls.
     */
    public static final Creator<NoonBase> CREATOR = new Creator<NoonBase>()
    {
        @Override
        public NoonBase createFromParcel( Parcel source )
        {
            return new NoonBase( source );
        }

        @Override
        public NoonBase[] newArray( int size )
        {
            return new NoonBase[size];
        }
    };
}
