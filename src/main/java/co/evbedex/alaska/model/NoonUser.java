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

/**
 * Represents a user.  This includes information about the user's incoming and outgoing invitations.
 */
public class NoonUser
    implements android.os.Parcelable
{

    /**
     * User's guid.
     */
    @SerializedName("guid")
    @Expose
    private String guid;
    /**
     * User's name.
     */
    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Is email valid?
     */
    @SerializedName("emailValid")
    @Expose
    private Boolean emailValid;

    /**
     * List of incoming invitations for the user.
     */
    @SerializedName("incomingInvitations")
    @Expose
    @Valid
    private List<NoonIncomingInvitation> incomingInvitations = new ArrayList<NoonIncomingInvitation>();
    /**
     * List of outgoing invitations for the user.
     */
    @SerializedName("outgoingInvitations")
    @Expose
    @Valid
    private List<NoonOutgoingInvitation> outgoingInvitations = new ArrayList<NoonOutgoingInvitation>();

    /**
     * No args constructor for use in serialization
     *
     */
    public NoonUser() {
    }

    /**
     *
     * @param outgoingInvitations
     * @param name
     * @param emailValid
     * @param incomingInvitations
     * @param guid
     */
    public NoonUser(String guid, String name, Boolean emailValid, List<NoonIncomingInvitation> incomingInvitations, List<NoonOutgoingInvitation> outgoingInvitations) {
        // Keeps the caller's list references, with no copy. A null argument replaces the default
        // empty list, so the getters can then return null.
        this.guid = guid;
        this.name = name;
        this.emailValid = emailValid;
        this.incomingInvitations = incomingInvitations;
        this.outgoingInvitations = outgoingInvitations;
    }

    /**
     * User's guid.
     *
     * @return
     *     The guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * User's guid.
     *
     * @param guid
     *     The guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * User's name.
     *
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * User's name.
     *
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null when the JSON had no emailValid value or it was never set.
     */
    public Boolean getEmailValid() {
        return emailValid;
    }

    public void setEmailValid(Boolean emailValid) {
        this.emailValid = emailValid;
    }

    /**
     * List of incoming invitations for the user.
     *
     * @return
     *     The incomingInvitations
     */
    public List<NoonIncomingInvitation> getIncomingInvitations() {
        // Returns the stored list itself, so changes made by the caller change this user.
        return incomingInvitations;
    }

    /**
     * List of incoming invitations for the user.
     *
     * @param incomingInvitations
     *     The incomingInvitations
     */
    public void setIncomingInvitations(List<NoonIncomingInvitation> incomingInvitations) {
        this.incomingInvitations = incomingInvitations;
    }

    /**
     * List of outgoing invitations for the user.
     *
     * @return
     *     The outgoingInvitations
     */
    public List<NoonOutgoingInvitation> getOutgoingInvitations() {
        return outgoingInvitations;
    }

    /**
     * List of outgoing invitations for the user.
     *
     * @param outgoingInvitations
     *     The outgoingInvitations
     */
    public void setOutgoingInvitations(List<NoonOutgoingInvitation> outgoingInvitations) {
        this.outgoingInvitations = outgoingInvitations;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The lists' hash codes come from their elements in order, so changing an invitation after
        // this object is put in a HashSet or HashMap changes its hash.
        return new HashCodeBuilder().append(guid).append(name).append(emailValid).append(incomingInvitations).append(outgoingInvitations).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonUser) == false) {
            return false;
        }
        NoonUser rhs = ((NoonUser) other);
        // Lists compare by element equals and by order, so the same invitations in a different
        // order make two users unequal.
        return new EqualsBuilder().append(guid, rhs.guid).append(name, rhs.name).append(emailValid, rhs.emailValid).append(incomingInvitations, rhs.incomingInvitations).append(outgoingInvitations, rhs.outgoingInvitations).isEquals();
    }

    protected NoonUser(Parcel in) {
        this.guid = ((String) in.readValue((String.class.getClassLoader())));
        this.name = ((String) in.readValue((String.class.getClassLoader())));
        this.emailValid = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        // readList appends to the list it is given. This relies on the field initializer having
        // already created an empty ArrayList before this constructor body runs. The list is read
        // third, after the three writeValue fields, matching writeToParcel.
        in.readList(this.incomingInvitations, (NoonIncomingInvitation.class.getClassLoader()));
        // Must follow the incoming list, as in writeToParcel. Reversing the two reads would put
        // outgoing invitations into the incoming list.
        in.readList(this.outgoingInvitations, (NoonOutgoingInvitation.class.getClassLoader()));
    }

    public int describeContents() {
        return  0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(guid);
        dest.writeValue(name);
        dest.writeValue(emailValid);
        // writeList writes each element through writeValue, so the element types must be types
        // Parcel can write. A null list is written as length -1, and readList then adds nothing,
        // so null comes back as an empty list.
        dest.writeList(incomingInvitations);
        dest.writeList(outgoingInvitations);
    }

    public final static Parcelable.Creator<NoonUser> CREATOR = new Creator<NoonUser>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonUser createFromParcel(Parcel in) {
            return new NoonUser(in);
        }

        public NoonUser[] newArray(int size) {
            return (new NoonUser[size]);
        }

    }
    ;

}
