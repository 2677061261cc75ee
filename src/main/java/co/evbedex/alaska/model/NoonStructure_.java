/*
 * Carries a structure's guid with its account invitations, the shape nested inside
 * NoonStructureInvitationsResponse. Gson maps the two fields by their @SerializedName keys, and
 * the Parcel constructor reads them back in the order writeToParcel writes them. equals and
 * hashCode both use exactly these two fields.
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

public class NoonStructure_ implements Parcelable
{

    @SerializedName("guid")
    @Expose
    private String guid;
    /**
     * Starts empty, so JSON without this key leaves an empty list rather than null, and the Parcel
     * constructor has a list to fill.
     */
    @SerializedName("accountInvitations")
    @Expose
    @Valid
    private List<NoonAccountInvitation> accountInvitations = new ArrayList<NoonAccountInvitation>();

    public NoonStructure_ ()
    {

    }

    /**
     * Reads guid, then the invitations, matching writeToParcel's order.
     */
    protected NoonStructure_ (final Parcel in)
    {
        guid = ((String) in.readValue((String.class.getClassLoader())));
        // Adds the parceled invitations to the initializer's empty list; a list written as null
        // reads back empty.
        in.readList(accountInvitations, NoonAccountInvitation.class.getClassLoader());
    }

    /**
     * Keeps the given list reference itself, so null here replaces the empty default.
     */
    public NoonStructure_ (final String guid, final List<NoonAccountInvitation> accountInvitations)
    {
        super();
        this.guid = guid;
        this.accountInvitations = accountInvitations;
    }

    public String getGuid ()
    {
        return guid;
    }

    public void setGuid (final String guid)
    {
        this.guid = guid;
    }

    /**
     * Returns the live list; changes through it alter equals and hashCode.
     */
    public List<NoonAccountInvitation> getAccountInvitations ()
    {
        return accountInvitations;
    }

    public void setAccountInvitations (final List<NoonAccountInvitation> accountInvitations)
    {
        this.accountInvitations = accountInvitations;
    }

    @Override
    public String toString ()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode ()
    {
        return new HashCodeBuilder().append(guid).append(accountInvitations).toHashCode();
    }

    @Override
    public boolean equals (final Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof NoonStructure_))
        {
            return false;
        }
        final NoonStructure_ rhs = ((NoonStructure_) other);
        // The invitations must match element by element and in the same order for two instances to
        // be equal.
        return new EqualsBuilder().append(guid, rhs.guid).append(accountInvitations, rhs.accountInvitations).isEquals();
    }

    @Override
    public int describeContents ()
    {
        return 0;
    }

    @Override
    public void writeToParcel (final Parcel dest, final int flags)
    {
        dest.writeValue(guid);
        // Writes the size and then each invitation, so each element must be a type a Parcel can
        // write.
        dest.writeList(accountInvitations);
    }

    public static final Parcelable.Creator<NoonStructure_> CREATOR = new Parcelable.Creator<NoonStructure_>()
    {
        @Override
        public NoonStructure_ createFromParcel (final Parcel in)
        {
            return new NoonStructure_(in);
        }

        @Override
        public NoonStructure_[] newArray (final int size)
        {
            return new NoonStructure_[size];
        }
    };

}
