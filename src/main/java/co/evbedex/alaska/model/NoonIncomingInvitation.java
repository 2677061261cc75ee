/*
 * Describes an incoming invitation: a guid, the NoonStructure it concerns, type and state strings,
 * and a token. It is read from JSON by Gson or moved across an Android Parcel. The nested
 * NoonStructure travels through the same writeValue and readValue calls as the strings, so it
 * needs its own Parcel support. equals and hashCode use all five fields, so two invitations match
 * only when their structures are equal as well.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Type and state are kept as free strings, and no values are checked here.
 */
public class NoonIncomingInvitation implements Parcelable
{
    @Expose
    @SerializedName("guid")
    private String guid;
    @Expose
    @SerializedName("structure")
    private NoonStructure structure;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("token")
    private String token;

    protected NoonIncomingInvitation(Parcel in)
    {
        guid = (String) in.readValue(String.class.getClassLoader());
        // The NoonStructure class loader lets readValue find that class when rebuilding the nested
        // value. Reads keep the write order: guid, structure, type, state, token.
        structure = (NoonStructure) in.readValue(NoonStructure.class.getClassLoader());
        type = (String) in.readValue(String.class.getClassLoader());
        state = (String) in.readValue(String.class.getClassLoader());
        token = (String) in.readValue(String.class.getClassLoader());
    }

    public NoonIncomingInvitation()
    {

    }

    public NoonIncomingInvitation(String guid, NoonStructure structure, String type, String state, String token)
    {
        this.guid = guid;
        this.structure = structure;
        this.type = type;
        this.state = state;
        this.token = token;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public NoonStructure getStructure()
    {
        return structure;
    }

    public void setStructure(NoonStructure structure)
    {
        this.structure = structure;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    @Override
    public String toString()
    {
        // reflectionToString prints every field, the token among them, with the nested structure
        // shown through its own toString.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(guid).append(structure).append(type).append(state).append(token).toHashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        else if ((other instanceof NoonIncomingInvitation) == false)
        {
            return false;
        }

        NoonIncomingInvitation rhs = ((NoonIncomingInvitation) other);
        // Structures are compared with NoonStructure.equals, so this result depends on how that
        // class defines equality.
        return new EqualsBuilder().append(guid, rhs.guid).append(structure, rhs.structure).append(type, rhs.type).append(state, rhs.state).append(token, rhs.token).isEquals();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(guid);
        dest.writeValue(structure);
        dest.writeValue(type);
        dest.writeValue(state);
        dest.writeValue(token);
    }

    public static final Creator<NoonIncomingInvitation> CREATOR = new Creator<NoonIncomingInvitation>()
    {
        @Override
        public NoonIncomingInvitation createFromParcel(Parcel in)
        {
            return new NoonIncomingInvitation(in);
        }

        @Override
        public NoonIncomingInvitation[] newArray(int size)
        {
            return new NoonIncomingInvitation[size];
        }
    };
}
