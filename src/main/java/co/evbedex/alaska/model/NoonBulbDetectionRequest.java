/*
 * Holds a three-value request: a line string and two Boolean flags. Gson writes it as JSON under
 * the keys "line", "propagateDimCurve" and "isSteadyState", and it can ride inside an Android
 * Parcel. Equality, hashing and the Parcel layout all use the same three fields in the same order.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonBulbDetectionRequest implements Parcelable
{
    @SerializedName( "line" )
    @Expose()
    private String line;
    @SerializedName( "propagateDimCurve" )
    @Expose()
    private Boolean propagateDimCurve;
    /**
     * Boxed Boolean, so each flag has three states: true, false, or null when never set. With its
     * default settings Gson leaves null fields out of the JSON it writes.
     */
    @SerializedName( "isSteadyState" )
    @Expose()
    private Boolean isSteadyState;

    /**
     * Lets Gson or a caller start with all three fields null and fill them through the setters.
     */
    public NoonBulbDetectionRequest()
    {
    }

    public NoonBulbDetectionRequest( String line, Boolean propagateDimCurve, Boolean isSteadyState )
    {
        super();
        this.line = line;
        this.propagateDimCurve = propagateDimCurve;
        this.isSteadyState = isSteadyState;
    }

    public String getLine()
    {
        return this.line;
    }

    public void setLine( String line )
    {
        this.line = line;
    }

    public Boolean getPropagateDimCurve()
    {
        return this.propagateDimCurve;
    }

    public void setPropagateDimCurve( Boolean propagateDimCurve )
    {
        this.propagateDimCurve = propagateDimCurve;
    }

    /**
     * The getter keeps the field's "is" prefix, giving getIsSteadyState. Gson reads and writes the
     * field directly, so the JSON key stays "isSteadyState" whatever the accessor is called.
     */
    public Boolean getIsSteadyState()
    {
        return this.isSteadyState;
    }

    public void setIsSteadyState( Boolean isSteadyState )
    {
        this.isSteadyState = isSteadyState;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString( this );
    }

    @Override
    public int hashCode()
    {
        // With line null and both flags true: 17 × 37 = 629, then 629 × 37 + 1231 = 24,504, then
        // 24,504 × 37 + 1231 = 907,879. 1231 is Boolean.TRUE's hash, and false would add 1237.
        return new HashCodeBuilder().append( this.line )
                .append( this.propagateDimCurve )
                .append( this.isSteadyState )
                .toHashCode();
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == this )
        {
            return true;
        }
        if ( ( other instanceof NoonBulbDetectionRequest ) == false )
        {
            return false;
        }
        NoonBulbDetectionRequest rhs = ( (NoonBulbDetectionRequest) other );
        // A null flag equals only another null flag, so a request whose isSteadyState is null
        // differs from one where it is false.
        return new EqualsBuilder().append( this.line, rhs.line )
                .append( this.propagateDimCurve, rhs.propagateDimCurve )
                .append( this.isSteadyState, rhs.isSteadyState )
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
        // writeValue tags each Boolean, or a null, so the three states of each flag come back
        // unchanged.
        dest.writeValue( line );
        dest.writeValue( propagateDimCurve );
        dest.writeValue( isSteadyState );
    }

    protected NoonBulbDetectionRequest( Parcel in )
    {
        // Reads the three slots in the order writeToParcel wrote them.
        this.line = (String) in.readValue( String.class.getClassLoader() );
        this.propagateDimCurve = (Boolean) in.readValue( Boolean.class.getClassLoader() );
        this.isSteadyState = (Boolean) in.readValue( Boolean.class.getClassLoader() );
    }

    /**
     * Android finds this static field by name to rebuild requests from a Parcel; newArray returns
     * an array of nulls.
     */
    public static final Creator<NoonBulbDetectionRequest> CREATOR = new Creator<NoonBulbDetectionRequest>()
    {
        @Override
        public NoonBulbDetectionRequest createFromParcel( Parcel source )
        {
            return new NoonBulbDetectionRequest( source );
        }

        @Override
        public NoonBulbDetectionRequest[] newArray( int size )
        {
            return new NoonBulbDetectionRequest[size];
        }
    };
}
