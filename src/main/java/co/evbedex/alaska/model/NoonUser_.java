/*
 * Holds one access-list entry: an identifier, a list of permission strings and an email. Gson
 * reads it from JSON, and Android moves it between components as a Parcelable. The constructor,
 * getter and setter share the caller's list instead of copying it. So a change made through
 * getPermissions changes this object, its equality and its hashCode.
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

/**
 * Represents access list user. This includes information about the user's permissions.
 */
public class NoonUser_
    implements android.os.Parcelable
{

    /**
     * User guid.
     *
     */
    @SerializedName("guid")
    @Expose
    private String guid;
    /**
     * List of permissions
     *
     */
    @SerializedName("permissions")
    @Expose
    @Valid
    private List<String> permissions = new ArrayList<String>();
    /**
     * User email.
     *
     */
    @SerializedName("email")
    @Expose
    private String email;

    /**
     * No args constructor for use in serialization
     *
     */
    public NoonUser_() {
    }

    /**
     *
     * @param guid
     * @param permissions
     * @param email
     */
    public NoonUser_(String guid, List<String> permissions, String email) {
        this.guid = guid;
        this.permissions = permissions;
        this.email = email;
    }

    /**
     * User guid.
     *
     * @return
     *     The guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * User guid.
     *
     * @param guid
     *     The guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * List of permissions
     *
     * @return
     *     The permissions
     */
    public List<String> getPermissions() {
        return permissions;
    }

    /**
     * List of permissions
     *
     * @param permissions
     *     The permissions
     */
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * User email.
     *
     * @return
     *     The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * User email.
     *
     * @param email
     *     The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Combines guid, permissions and email in that order. A list's hash depends on element
        // order, so ["a","b"] and ["b","a"] give different results here.
        return new HashCodeBuilder().append(guid).append(permissions).append(email).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonUser_) == false) {
            return false;
        }
        NoonUser_ rhs = ((NoonUser_) other);
        // The permissions lists are compared with List.equals, so the same permissions in a
        // different order make two entries unequal.
        return new EqualsBuilder().append(guid, rhs.guid).append(permissions, rhs.permissions).append(email, rhs.email).isEquals();
    }

    /**
     * Reads in write order: the guid value, then the permissions list, then the email. readList
     * fills the initially empty list instead of replacing it.
     */
    protected NoonUser_(Parcel in) {
        this.guid = ((String) in.readValue((String.class.getClassLoader())));
        in.readList(this.permissions, (String.class.getClassLoader()));
        this.email = ((String) in.readValue((String.class.getClassLoader())));
    }

    public int describeContents() {
        return  0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(guid);
        // writeList stores a count and then each string with its type tag. Because it sits between
        // the two single values, the constructor must read the list second.
        dest.writeList(permissions);
        dest.writeValue(email);
    }

    /**
     * The framework finds this when a NoonUser_ is read back, for example as an element of the
     * users list in NoonUserAccessListResponse. newArray returns an array of nulls.
     */
    public final static Parcelable.Creator<NoonUser_> CREATOR = new Creator<NoonUser_>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonUser_ createFromParcel(Parcel in) {
            return new NoonUser_(in);
        }

        public NoonUser_[] newArray(int size) {
            return (new NoonUser_[size]);
        }

    }
    ;

}
