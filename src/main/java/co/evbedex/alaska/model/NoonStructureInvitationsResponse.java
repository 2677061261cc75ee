/*
 * Wraps the single "structure" object of an invitations reply, a NoonStructure_ holding a guid and
 * its account invitations. Gson fills it from JSON, @Valid passes validation on to the wrapped
 * object, and the wrapper parcels by writing and reading that one value.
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

public class NoonStructureInvitationsResponse implements Parcelable
{

    @SerializedName("structure")
    @Expose
    @Valid
    private NoonStructure_ structure;

    /**
     * Reads the one value writeToParcel writes. NoonStructure_'s class loader lets the Parcel find
     * its CREATOR.
     */
    protected NoonStructureInvitationsResponse (final Parcel in)
    {
        structure = ((NoonStructure_) in.readValue((NoonStructure_.class.getClassLoader())));
    }

    public NoonStructureInvitationsResponse ()
    {

    }

    public NoonStructureInvitationsResponse (final NoonStructure_ structure)
    {
        super();
        this.structure = structure;
    }

    public NoonStructure_ getStructure ()
    {
        return structure;
    }

    public void setStructure (final NoonStructure_ structure)
    {
        this.structure = structure;
    }

    @Override
    public String toString ()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode ()
    {
        // Depends only on structure, so two responses are equal and hash alike whenever their
        // wrapped objects are equal.
        return new HashCodeBuilder().append(structure).toHashCode();
    }

    @Override
    public boolean equals (final Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof NoonStructureInvitationsResponse))
        {
            return false;
        }
        final NoonStructureInvitationsResponse rhs = ((NoonStructureInvitationsResponse) other);
        return new EqualsBuilder().append(structure, rhs.structure).isEquals();
    }

    @Override
    public int describeContents ()
    {
        return 0;
    }

    @Override
    public void writeToParcel (final Parcel dest, final int flags)
    {
        // NoonStructure_ is Parcelable, so writeValue parcels it through its own writeToParcel,
        // and null is written as a null marker.
        dest.writeValue(structure);
    }

    public static final Parcelable.Creator<NoonStructureInvitationsResponse> CREATOR = new Parcelable.Creator<NoonStructureInvitationsResponse>()
    {
        @Override
        public NoonStructureInvitationsResponse createFromParcel (final Parcel in)
        {
            return new NoonStructureInvitationsResponse(in);
        }

        @Override
        public NoonStructureInvitationsResponse[] newArray (final int size)
        {
            return new NoonStructureInvitationsResponse[size];
        }
    };

}
