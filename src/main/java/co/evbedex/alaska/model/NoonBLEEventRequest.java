/*
 * Holds thirteen independent values: seven strings, five Long numbers and one untyped value. Gson
 * maps each one to and from a JSON key spelled exactly like its field name, and the object can
 * cross Android component boundaries as a Parcel. Nothing here checks, converts or derives a
 * value; each one passes through as set. equals, hashCode, writeToParcel and the Parcel
 * constructor all walk the thirteen fields in declaration order, and the write and read sides must
 * stay in step whenever a field is added or moved.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonBLEEventRequest implements Parcelable
{
    @SerializedName( "driver_version" )
    @Expose
    private String driver_version;
    /**
     * Boxed Long rather than long, so a reading missing from the JSON stays null instead of
     * becoming 0. The Parcel round trip keeps that null as well, and callers must check for null
     * before unboxing to long.
     */
    @SerializedName( "noise_dbm" )
    @Expose
    private Long noise_dbm;
    @SerializedName( "firmware_version" )
    @Expose
    private Long firmware_version;
    @SerializedName( "chip_hardware_version" )
    @Expose
    private String chip_hardware_version;
    @SerializedName( "ble_connect_state" )
    @Expose
    private String ble_connect_state;
    @SerializedName( "rssi_dbm" )
    @Expose
    private Long rssi_dbm;
    @SerializedName( "mtu_size" )
    @Expose
    private Long mtu_size;
    /**
     * Declared as Object, so Gson stores whatever JSON shape arrives. That is a String, a Double
     * for any number, a Boolean, or a map or list for nested JSON, and the field keeps that
     * runtime type through the Parcel too.
     */
    @SerializedName( "security_type" )
    @Expose
    private Object security_type;
    @SerializedName( "data_rate" )
    @Expose
    private Long data_rate;
    @SerializedName( "mac_address" )
    @Expose
    private String mac_address;
    @SerializedName( "ble_on_off_state" )
    @Expose
    private String ble_on_off_state;
    @SerializedName( "security_family" )
    @Expose
    private String security_family;
    /**
     * Kept as the raw JSON string; nothing in this class parses it or checks its format.
     */
    @SerializedName( "timestamp" )
    @Expose
    private String timestamp;

    /**
     * Gson can create the object through this no-argument constructor and then set fields from
     * JSON, so any key absent from the input leaves its field null.
     */
    public NoonBLEEventRequest()
    {

    }

    /**
     * Parameters follow the declaration order. Several neighbours share a type (String or Long),
     * so the compiler cannot catch two of them passed in swapped positions.
     */
    public NoonBLEEventRequest( String driver_version, Long noise_dbm, Long firmware_version, String chip_hardware_version, String ble_connect_state, Long rssi_dbm, Long mtu_size, Object security_type, Long data_rate, String mac_address, String ble_on_off_state, String security_family, String timestamp )
    {
        super();
        this.driver_version = driver_version;
        this.noise_dbm = noise_dbm;
        this.firmware_version = firmware_version;
        this.chip_hardware_version = chip_hardware_version;
        this.ble_connect_state = ble_connect_state;
        this.rssi_dbm = rssi_dbm;
        this.mtu_size = mtu_size;
        this.security_type = security_type;
        this.data_rate = data_rate;
        this.mac_address = mac_address;
        this.ble_on_off_state = ble_on_off_state;
        this.security_family = security_family;
        this.timestamp = timestamp;
    }

    public String getDriver_version()
    {
        return driver_version;
    }

    public void setDriver_version( String driver_version )
    {
        this.driver_version = driver_version;
    }

    public Long getNoise_dbm()
    {
        return noise_dbm;
    }

    public void setNoise_dbm( Long noise_dbm )
    {
        this.noise_dbm = noise_dbm;
    }

    public Long getFirmware_version()
    {
        return firmware_version;
    }

    public void setFirmware_version( Long firmware_version )
    {
        this.firmware_version = firmware_version;
    }

    public String getChip_hardware_version()
    {
        return chip_hardware_version;
    }

    public void setChip_hardware_version( String chip_hardware_version )
    {
        this.chip_hardware_version = chip_hardware_version;
    }

    public String getBle_connect_state()
    {
        return ble_connect_state;
    }

    public void setBle_connect_state( String ble_connect_state )
    {
        this.ble_connect_state = ble_connect_state;
    }

    public Long getRssi_dbm()
    {
        return rssi_dbm;
    }

    public void setRssi_dbm( Long rssi_dbm )
    {
        this.rssi_dbm = rssi_dbm;
    }

    public Long getMtu_size()
    {
        return mtu_size;
    }

    public void setMtu_size( Long mtu_size )
    {
        this.mtu_size = mtu_size;
    }

    public Object getSecurity_type()
    {
        return security_type;
    }

    public void setSecurity_type( Object security_type )
    {
        this.security_type = security_type;
    }

    public Long getData_rate()
    {
        return data_rate;
    }

    public void setData_rate( Long data_rate )
    {
        this.data_rate = data_rate;
    }

    public String getMac_address()
    {
        return mac_address;
    }

    public void setMac_address( String mac_address )
    {
        this.mac_address = mac_address;
    }

    public String getBle_on_off_state()
    {
        return ble_on_off_state;
    }

    public void setBle_on_off_state( String ble_on_off_state )
    {
        this.ble_on_off_state = ble_on_off_state;
    }

    public String getSecurity_family()
    {
        return security_family;
    }

    public void setSecurity_family( String security_family )
    {
        this.security_family = security_family;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp( String timestamp )
    {
        this.timestamp = timestamp;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString( this );
    }

    @Override
    public int hashCode()
    {
        // For each field, the running total is multiplied by 37 and that field's hash is added,
        // with null adding 0, so every field may be null. The int arithmetic wraps on overflow,
        // which only scatters the result.
        return new HashCodeBuilder().append( this.driver_version )
                .append( this.noise_dbm )
                .append( this.firmware_version )
                .append( this.chip_hardware_version )
                .append( this.ble_connect_state )
                .append( this.rssi_dbm )
                .append( this.mtu_size )
                .append( this.security_type )
                .append( this.data_rate )
                .append( this.mac_address )
                .append( this.ble_on_off_state )
                .append( this.security_family )
                .append( this.timestamp )
                .toHashCode();
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == this )
        {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a
        // NullPointerException.
        if ( ( other instanceof NoonBLEEventRequest ) == false )
        {
            return false;
        }
        NoonBLEEventRequest rhs = ( (NoonBLEEventRequest) other );
        // Compares each pair with its own equals and treats two nulls as equal, so two requests
        // match only when every value, the timestamp included, matches. security_type compares by
        // runtime type, so a Double 1.0 and a Long 1 are not equal.
        return new EqualsBuilder().append( this.driver_version, rhs.driver_version )
                .append( this.noise_dbm, rhs.noise_dbm )
                .append( this.firmware_version, rhs.firmware_version )
                .append( this.chip_hardware_version, rhs.chip_hardware_version )
                .append( this.ble_connect_state, rhs.ble_connect_state )
                .append( this.rssi_dbm, rhs.rssi_dbm )
                .append( this.mtu_size, rhs.mtu_size )
                .append( this.security_type, rhs.security_type )
                .append( this.data_rate, rhs.data_rate )
                .append( this.mac_address, rhs.mac_address )
                .append( this.ble_on_off_state, rhs.ble_on_off_state )
                .append( this.security_family, rhs.security_family )
                .append( this.timestamp, rhs.timestamp )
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
        // writeValue stores a type tag before each value and gives null its own tag, so null
        // fields survive the round trip. The order of these thirteen calls is the layout the
        // Parcel constructor reads back.
        dest.writeValue( driver_version );
        dest.writeValue( noise_dbm );
        dest.writeValue( firmware_version );
        dest.writeValue( chip_hardware_version );
        dest.writeValue( ble_connect_state );
        dest.writeValue( rssi_dbm );
        dest.writeValue( mtu_size );
        // security_type goes through the same generic writer. The strings, numbers, booleans, maps
        // and lists that Gson produces are types it accepts, while a value Parcel cannot marshal
        // makes writeValue throw a RuntimeException.
        dest.writeValue( security_type );
        dest.writeValue( data_rate );
        dest.writeValue( mac_address );
        dest.writeValue( ble_on_off_state );
        dest.writeValue( security_family );
        dest.writeValue( timestamp );
    }

    protected NoonBLEEventRequest( Parcel in )
    {
        // Each read takes the next slot, in write order. Reading a slot out of place would cast,
        // for example, a String to Long and throw ClassCastException.
        this.driver_version = (String) in.readValue( String.class.getClassLoader() );
        this.noise_dbm = (Long) in.readValue( Long.class.getClassLoader() );
        this.firmware_version = (Long) in.readValue( Long.class.getClassLoader() );
        this.chip_hardware_version = (String) in.readValue( String.class.getClassLoader() );
        this.ble_connect_state = (String) in.readValue( String.class.getClassLoader() );
        this.rssi_dbm = (Long) in.readValue( Long.class.getClassLoader() );
        this.mtu_size = (Long) in.readValue( Long.class.getClassLoader() );
        // No cast here: readValue returns the value with the type it was written with, and the
        // field keeps it as is.
        this.security_type = in.readValue( Object.class.getClassLoader() );
        this.data_rate = (Long) in.readValue( Long.class.getClassLoader() );
        this.mac_address = (String) in.readValue( String.class.getClassLoader() );
        this.ble_on_off_state = (String) in.readValue( String.class.getClassLoader() );
        this.security_family = (String) in.readValue( String.class.getClassLoader() );
        this.timestamp = (String) in.readValue( String.class.getClassLoader() );
    }

    /**
     * Android finds this static field by name to rebuild requests from a Parcel; newArray returns
     * an array of nulls of the given size.
     */
    public static final Creator<NoonBLEEventRequest> CREATOR = new Creator<NoonBLEEventRequest>()
    {
        @Override
        public NoonBLEEventRequest createFromParcel( Parcel source )
        {
            return new NoonBLEEventRequest( source );
        }

        @Override
        public NoonBLEEventRequest[] newArray( int size )
        {
            return new NoonBLEEventRequest[size];
        }
    };
}
