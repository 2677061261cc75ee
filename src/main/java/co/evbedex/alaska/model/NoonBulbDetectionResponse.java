/*
 * Holds a three-value response: a line string, a bulbType string and a dimmable flag. Gson reads
 * it from JSON under those same keys, and it can pass between Android components as a Parcel. The
 * fields are only stored and handed back, never checked. equals, hashCode and the Parcel code use
 * them in one fixed order.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonBulbDetectionResponse implements Parcelable
{
    @SerializedName( "line" )
    @Expose()
    private String line;
    @SerializedName( "bulbType" )
    @Expose()
    private String bulbType;
    /**
     * Boxed Boolean, so it is null when the JSON omits "dimmable". Unboxing that null to boolean
     * throws a NullPointerException, so callers must test for null first.
     */
    @SerializedName( "dimmable" )
    @Expose()
    private Boolean dimmable;

    /**
     * Gson can build the response through this constructor, leaving absent keys null.
     */
    public NoonBulbDetectionResponse()
    {
    }

    public NoonBulbDetectionResponse( String line, String bulbType, Boolean dimmable )
    {
        super();
        this.line = line;
        this.bulbType = bulbType;
        this.dimmable = dimmable;
    }

    public String getLine()
    {
        return this.line;
    }

    public void setLine( String line )
    {
        this.line = line;
    }

    public String getBulbType()
    {
        return this.bulbType;
    }

    public void setBulbType( String bulbType )
    {
        this.bulbType = bulbType;
    }

    public Boolean getDimmable()
    {
        return this.dimmable;
    }

    public void setDimmable( Boolean dimmable )
    {
        this.dimmable = dimmable;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString( this );
    }

    @Override
    public int hashCode()
    {
        // With both strings null and dimmable false: 17 × 37 = 629, 629 × 37 = 23,273, then 23,273
        // × 37 + 1237 = 862,338, where 1237 is Boolean.FALSE's hash.
        return new HashCodeBuilder().append( this.line )
                .append( this.bulbType )
                .append( this.dimmable )
                .toHashCode();
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == this )
        {
            return true;
        }
        if ( ( other instanceof NoonBulbDetectionResponse ) == false )
        {
            return false;
        }
        NoonBulbDetectionResponse rhs = ( (NoonBulbDetectionResponse) other );
        // Strings compare with String.equals, so bulbType values that differ only in letter case
        // are not equal.
        return new EqualsBuilder().append( this.line, rhs.line )
                .append( this.bulbType, rhs.bulbType )
                .append( this.dimmable, rhs.dimmable )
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
        // Each value is written with a type tag, null included, and the Parcel constructor must
        // read them in this order.
        dest.writeValue( line );
        dest.writeValue( bulbType );
        dest.writeValue( dimmable );
    }

    protected NoonBulbDetectionResponse( Parcel in )
    {
        // Reads line, bulbType and dimmable back in write order; a mismatched order would fail at
        // the casts.
        this.line = (String) in.readValue( String.class.getClassLoader() );
        this.bulbType = (String) in.readValue( String.class.getClassLoader() );
        this.dimmable = (Boolean) in.readValue( Boolean.class.getClassLoader() );
    }

    /**
     * Android finds this static field by name to rebuild responses from a Parcel; newArray
     * allocates an array of nulls.
     */
    public static final Creator<NoonBulbDetectionResponse> CREATOR = new Creator<NoonBulbDetectionResponse>()
    {
        @Override
        public NoonBulbDetectionResponse createFromParcel( Parcel source )
        {
            return new NoonBulbDetectionResponse( source );
        }

        @Override
        public NoonBulbDetectionResponse[] newArray( int size )
        {
            return new NoonBulbDetectionResponse[size];
        }
    };
}
