/*
 * Wraps a list of access-list user entries. Gson reads it from a JSON object with a users key, and
 * Android passes it between components as a Parcelable. The list is the only state, and equals,
 * hashCode and the Parcel round trip all go through it. Each element is written and rebuilt
 * through NoonUser_'s own Parcelable support.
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
 * Response containing the users of an access list.
 */
public class NoonUserAccessListResponse
    implements android.os.Parcelable
{

    /**
     * Starts as an empty list, so a response whose JSON lacks users, or one read from a Parcel,
     * has a list to work with. The constructor and setter can replace it, even with null.
     */
    @SerializedName("users")
    @Expose
    @Valid
    private List<NoonUser_> users = new ArrayList<NoonUser_>();

    /**
     * No args constructor for use in serialization
     */
    public NoonUserAccessListResponse() {
    }

    /**
     *
     * @param users
     */
    public NoonUserAccessListResponse(List<NoonUser_> users) {
        this.users = users;
    }

    /**
     * @return
     *     The users
     */
    public List<NoonUser_> getUsers() {
        return users;
    }

    /**
     * @param users
     *     The users
     */
    public void setUsers(List<NoonUser_> users) {
        this.users = users;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(users).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonUserAccessListResponse) == false) {
            return false;
        }
        NoonUserAccessListResponse rhs = ((NoonUserAccessListResponse) other);
        return new EqualsBuilder().append(users, rhs.users).isEquals();
    }

    protected NoonUserAccessListResponse(Parcel in) {
        // readList appends into the empty list made by the field initializer, which runs before
        // this body. NoonUser_'s class loader lets it find the element type's CREATOR.
        in.readList(this.users, (NoonUser_.class.getClassLoader()));
    }

    public int describeContents() {
        return  0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(users);
    }

    public static final Parcelable.Creator<NoonUserAccessListResponse> CREATOR = new Parcelable.Creator<NoonUserAccessListResponse>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonUserAccessListResponse createFromParcel(Parcel in) {
            return new NoonUserAccessListResponse(in);
        }

        public NoonUserAccessListResponse[] newArray(int size) {
            return (new NoonUserAccessListResponse[size]);
        }

    }
    ;

}
