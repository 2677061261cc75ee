/*
 * Holds two untyped values that Gson fills from the JSON keys "powerRating" and "dimming".
 * NoonBase nests this object in its own equality, hash and Parcel data. Both fields are Object, so
 * each keeps whatever shape the JSON gave it, and nothing here converts or checks the values.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonCapabilities implements Parcelable
{
    /**
     * Gson stores a JSON number here as Double, a string as String, and an object or array as a
     * map or list. equals and hashCode then rely on those types' own methods.
     */
    @SerializedName( "powerRating" )
    @Expose()
    private Object powerRating;

    @SerializedName( "dimming" )
    @Expose()
    private Object dimming;

    public NoonCapabilities()
    {

    }

    public NoonCapabilities( Object powerRating, Object dimming )
    {
        super();
        this.powerRating = powerRating;
        this.dimming = dimming;
    }

    public Object getPowerRating()
    {
        return this.powerRating;
    }

    public void setPowerRating( Object powerRating )
    {
        this.powerRating = powerRating;
    }

    public Object getDimming()
    {
        return this.dimming;
    }

    public void setDimming( Object dimming )
    {
        this.dimming = dimming;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString( this );
    }

    @Override
    public int hashCode()
    {
        // With both fields null the result is 17 × 37 × 37 = 23,273. Otherwise each value's own
        // hash is added at its step.
        return new HashCodeBuilder().append( this.powerRating )
                .append( this.dimming )
                .toHashCode();
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == this )
        {
            return true;
        }
        if ( ( other instanceof NoonCapabilities ) == false )
        {
            return false;
        }
        NoonCapabilities rhs = ( (NoonCapabilities) other );
        // Compares by runtime type too, so a Double 100.0 from JSON and a Long 100 set by code are
        // not equal.
        return new EqualsBuilder().append( this.powerRating, rhs.powerRating )
                .append( this.dimming, rhs.dimming )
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
        // writeValue accepts the strings, numbers, booleans, maps and lists Gson produces; a value
        // of a type Parcel cannot marshal makes it throw a RuntimeException.
        dest.writeValue( powerRating );
        dest.writeValue( dimming );
    }

    protected NoonCapabilities( Parcel in )
    {
        // No cast: each value returns with the type tag it was written with, read in the same
        // order as writeToParcel.
        this.powerRating = in.readValue( Object.class.getClassLoader() );
        this.dimming = in.readValue( Object.class.getClassLoader() );
    }

    /**
     * Android finds this static field by name, for example when NoonBase reads its nested
     * capabilities; newArray allocates an array of nulls.
     */
    public static final Creator<NoonCapabilities> CREATOR = new Creator<NoonCapabilities>()
    {
        @Override
        public NoonCapabilities createFromParcel( Parcel source )
        {
            return new NoonCapabilities( source );
        }

        @Override
        public NoonCapabilities[] newArray( int size )
        {
            return new NoonCapabilities[size];
        }
    };
}
