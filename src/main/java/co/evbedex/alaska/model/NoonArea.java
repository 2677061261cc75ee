/*
 * Holds one area record: name, guid, type and a list of NoonLine entries. Gson fills it from JSON
 * under those keys, and Android can pass it between components as a Parcel. equals and hashCode
 * use the same four fields, so two areas with equal contents match in sets and maps. writeToParcel
 * and the Parcel constructor must keep the same field order, because a Parcel hands values back by
 * position, not by name.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonArea implements Parcelable
{
    @SerializedName( "name" )
    @Expose()
    private String name;

    @SerializedName( "guid" )
    @Expose()
    private String guid;

    @SerializedName( "type" )
    @Expose()
    private String type;

    @SerializedName( "lines" )
    @Expose( serialize = true, deserialize = true )
    @Valid
    private List<NoonLine> lines = new ArrayList<>();

    public NoonArea()
    {

    }

    public NoonArea( String name, String guid, String type, List<NoonLine> lines )
    {
        super();
        this.name = name;
        this.guid = guid;
        this.type = type;
        // Keeps the caller's list itself, not a copy, so later changes to that list show through
        // getLines, equals and hashCode.
        this.lines = lines;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getGuid()
    {
        return this.guid;
    }

    public void setGuid( String guid )
    {
        this.guid = guid;
    }

    public String getType()
    {
        return this.type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public List<NoonLine> getLines()
    {
        return this.lines;
    }

    public void setLines( List<NoonLine> lines )
    {
        this.lines = lines;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString( this );
    }

    @Override
    public int hashCode()
    {
        // Each step multiplies the running total by 37 and adds the field's hash, where null adds
        // 0; lines contributes the element-based List hash. With every field null the result is 17
        // × 37 × 37 × 37 × 37 = 31,860,737.
        return new HashCodeBuilder().append( this.name )
                .append( this.guid )
                .append( this.type )
                .append( this.lines )
                .toHashCode();
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == this )
        {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false instead of
        // throwing.
        if ( ( other instanceof NoonArea ) == false )
        {
            return false;
        }
        NoonArea rhs = ( (NoonArea) other );
        return new EqualsBuilder().append( this.name, rhs.name )
                .append( this.guid, rhs.guid )
                .append( this.type, rhs.type )
                .append( this.lines, rhs.lines )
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
        dest.writeValue( name );
        dest.writeValue( guid );
        dest.writeValue( type );
        // writeList stores the element count and then each element through writeValue. A null list
        // is recorded as absent, so nothing is appended on reading, and the area comes back with
        // the empty list from the field initializer.
        dest.writeList( lines );
    }

    protected NoonArea( Parcel in )
    {
        this.name = (String) in.readValue( String.class.getClassLoader() );
        this.guid = (String) in.readValue( String.class.getClassLoader() );
        this.type = (String) in.readValue( String.class.getClassLoader() );
        // Reads in the order writeToParcel wrote, three strings and then the list. The NoonLine
        // class loader lets Parcel find that class for elements that were written as Parcelable
        // objects.
        in.readList( lines, NoonLine.class.getClassLoader() );
    }

    /**
     * Android looks up this static field by name to rebuild areas from a Parcel; newArray only
     * allocates an array of nulls of the requested size.
     */
    public static final Creator<NoonArea> CREATOR = new Creator<NoonArea>()
    {
        @Override
        public NoonArea createFromParcel( Parcel source )
        {
            return new NoonArea( source );
        }

        @Override
        public NoonArea[] newArray( int size )
        {
            return new NoonArea[size];
        }
    };
}
