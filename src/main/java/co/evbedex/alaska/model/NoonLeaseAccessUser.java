/*
 * Describes a user with access to a lease: an email, invite guid, status, guid and a list of grant
 * strings, each mapped by Gson from its JSON key. It can be passed through an Android Parcel.
 * writeToParcel writes the five fields in a fixed order, and the Parcel constructor reads them
 * back in that same order. equals and hashCode cover all five fields.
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

public class NoonLeaseAccessUser implements Parcelable {

    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("inviteGuid")
    @Expose
    private String inviteGuid;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("guid")
    @Expose
    private String guid;
    /**
     * Starts as an empty list so the Parcel constructor has a list to fill. The setter and the
     * full constructor can replace it, including with null.
     */
    @SerializedName("grants")
    @Expose
    @Valid
    private List<String> grants = new ArrayList<String>();
    /**
     * Android calls this creator to rebuild a user from a Parcel; it passes the Parcel to the
     * protected constructor.
     */
    public final static Parcelable.Creator<NoonLeaseAccessUser> CREATOR = new Creator<NoonLeaseAccessUser>() {


        @Override
        public NoonLeaseAccessUser createFromParcel(Parcel source) {
            return new NoonLeaseAccessUser(source);
        }

        @Override
        public NoonLeaseAccessUser[] newArray(int size) {
            return (new NoonLeaseAccessUser[size]);
        }

    }
            ;

/**
 * No args constructor for use in serialization
 *
 */
public NoonLeaseAccessUser() {
    }

    protected NoonLeaseAccessUser(Parcel in) {
        // Reads follow the write order: email, inviteGuid, status, guid, grants. If the two orders
        // differ, fields get each other's values or a cast fails.
        this.email = ((String) in.readValue((String.class.getClassLoader())));
        this.inviteGuid = ((String) in.readValue((String.class.getClassLoader())));
        this.status = ((String) in.readValue((String.class.getClassLoader())));
        this.guid = ((String) in.readValue((String.class.getClassLoader())));
        // readList adds items to an existing list. It relies on the field initializer, which runs
        // before this constructor body, to have already created the empty list.
        in.readList(this.grants, (String.class.getClassLoader()));
    }

    /**
     *
     * @param grants
     * @param guid
     * @param email
     * @param status
     * @param inviteGuid
     */
public NoonLeaseAccessUser(String email, String inviteGuid, String status, String guid, List<String> grants) {
        super();
        this.email = email;
        this.inviteGuid = inviteGuid;
        this.status = status;
        this.guid = guid;
        // Stores the caller's list itself, not a copy, so later changes to that list show up in
        // this object.
        this.grants = grants;
    }

    /**
     *
     * @return
     *     The email
     */
    public String getEmail() {
        return email;
    }

    /**
     *
     * @param email
     *     The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     *
     * @return
     *     The inviteGuid
     */
    public String getInviteGuid() {
        return inviteGuid;
    }

    /**
     *
     * @param inviteGuid
     *     The inviteGuid
     */
    public void setInviteGuid(String inviteGuid) {
        this.inviteGuid = inviteGuid;
    }

    /**
     *
     * @return
     *     The status
     */
    public String getStatus() {
        return status;
    }

    /**
     *
     * @param status
     *     The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     *
     * @return
     *     The guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     *
     * @param guid
     *     The guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     *
     * @return
     *     The grants
     */
    public List<String> getGrants() {
        // Returns the live list. Adding to it changes the results of equals and hashCode.
        return grants;
    }

    /**
     *
     * @param grants
     *     The grants
     */
    public void setGrants(List<String> grants) {
        this.grants = grants;
    }

    @Override
public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
public int hashCode() {
        // Hashes the same five fields that equals compares, so two equal users always get the same
        // hash.
        return new HashCodeBuilder().append(email).append(inviteGuid).append(status).append(guid).append(grants).toHashCode();
    }

    @Override
public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonLeaseAccessUser) == false) {
            return false;
        }
        NoonLeaseAccessUser rhs = ((NoonLeaseAccessUser) other);
        // List equality depends on order, so grants of ["a","b"] and ["b","a"] make two users
        // unequal even when every other field matches.
        return new EqualsBuilder().append(email, rhs.email).append(inviteGuid, rhs.inviteGuid).append(status, rhs.status).append(guid, rhs.guid).append(grants, rhs.grants).isEquals();
    }

    @Override
public int describeContents() {
        return 0;
    }

    @Override
public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(email);
        dest.writeValue(inviteGuid);
        dest.writeValue(status);
        dest.writeValue(guid);
        // grants is written last to match the last read in the Parcel constructor.
        dest.writeList(grants);
    }

}
