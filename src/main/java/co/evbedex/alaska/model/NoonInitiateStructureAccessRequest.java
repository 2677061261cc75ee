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
 * Request to give another user access to a structure. It is also Parcelable, so writeToParcel and
 * the Parcel constructor must handle the same fields in the same order.
 */
public class NoonInitiateStructureAccessRequest implements Parcelable {

    /**
     * The guid of the structure
     * <p>
     * Guid of structure you are attempting to give access
     */
    @SerializedName("structure")
    @Expose
    private String structure;
    /**
     * The email of the user
     * <p>
     * Email of the person you are giving access to
     */
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Array specifying which lines to give access to
     */
    @SerializedName("permissions")
    @Expose
    @Valid
    private List<Object> permissions = new ArrayList<Object>();
    /**
     * Date after which access will be revoked.
     */
    @SerializedName("accessNotAfter")
    @Expose
    private String accessNotAfter;
    /**
     * Android finds this field by reflection, so it must stay public, static and named CREATOR.
     */
    public final static Parcelable.Creator<NoonInitiateStructureAccessRequest> CREATOR = new Creator<NoonInitiateStructureAccessRequest>() {


        @Override
        public NoonInitiateStructureAccessRequest createFromParcel(Parcel source) {
            return new NoonInitiateStructureAccessRequest(source);
        }

        @Override
        public NoonInitiateStructureAccessRequest[] newArray(int size) {
            return (new NoonInitiateStructureAccessRequest[size]);
        }

    }
            ;

/**
 * No args constructor for use in serialization
 *
 */
public NoonInitiateStructureAccessRequest() {
}

    /**
     * Reads fields in the order writeToParcel wrote them: structure, email, permissions,
     * accessNotAfter. Reordering either side shifts values into the wrong fields without any
     * error.
     */
    protected NoonInitiateStructureAccessRequest(Parcel in) {
        this.structure = ((String) in.readValue((String.class.getClassLoader())));
        this.email = ((String) in.readValue((String.class.getClassLoader())));
        // Fills the list in place. This works because the field initializer has already created an
        // empty list before this constructor body runs.
        in.readList(this.permissions, (Object.class.getClassLoader()));
        this.accessNotAfter = ((String) in.readValue((String.class.getClassLoader())));
    }

    /**
     *
     * @param accessNotAfter
     * @param permissions
     * @param email
     * @param structure
     */
public NoonInitiateStructureAccessRequest(String structure, String email, List<Object> permissions, String accessNotAfter) {
        super();
        this.structure = structure;
        this.email = email;
        // Stores the caller's list itself, not a copy, so later changes by the caller show up
        // here. Passing null replaces the default empty list.
        this.permissions = permissions;
        this.accessNotAfter = accessNotAfter;
    }

    /**
     * The guid of the structure
     * <p>
     * Guid of structure you are attempting to give access
     *
     * @return
     *     The structure
     */
    public String getStructure() {
        return structure;
    }

    /**
     * The guid of the structure
     * <p>
     * Guid of structure you are attempting to give access
     *
     * @param structure
     *     The structure
     */
    public void setStructure(String structure) {
        this.structure = structure;
    }

    /**
     * The email of the user
     * <p>
     * Email of the person you are giving access to
     *
     * @return
     *     The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * The email of the user
     * <p>
     * Email of the person you are giving access to
     *
     * @param email
     *     The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Array specifying which lines to give access to
     *
     * @return
     *     The permissions
     */
    public List<Object> getPermissions() {
        // Returns the live list, so adding to it changes this request and its hashCode.
        return permissions;
    }

    /**
     * Array specifying which lines to give access to
     *
     * @param permissions
     *     The permissions
     */
    public void setPermissions(List<Object> permissions) {
        this.permissions = permissions;
    }

    /**
     * Date after which access will be revoked.
     *
     * @return
     *     The accessNotAfter
     */
    public String getAccessNotAfter() {
        return accessNotAfter;
    }

    /**
     * Date after which access will be revoked.
     *
     * @param accessNotAfter
     *     The accessNotAfter
     */
    public void setAccessNotAfter(String accessNotAfter) {
        this.accessNotAfter = accessNotAfter;
    }

    @Override
public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
public int hashCode() {
        // Uses the same four fields as equals. Setters change these fields, so an instance must
        // not be mutated while it is a key in a hash set or map.
        return new HashCodeBuilder().append(structure).append(email).append(permissions).append(accessNotAfter).toHashCode();
    }

    @Override
public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonInitiateStructureAccessRequest) == false) {
            return false;
        }
        NoonInitiateStructureAccessRequest rhs = ((NoonInitiateStructureAccessRequest) other);
        // The permissions lists are compared with List.equals, so the same entries in a different
        // order are not equal.
        return new EqualsBuilder().append(structure, rhs.structure).append(email, rhs.email).append(permissions, rhs.permissions).append(accessNotAfter, rhs.accessNotAfter).isEquals();
    }

    @Override
public int describeContents() {
        return 0;
    }

    @Override
public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(structure);
        dest.writeValue(email);
        // Only element types that Parcel.writeValue can marshal are allowed here. Any other type
        // throws when the request is written.
        dest.writeList(permissions);
        dest.writeValue(accessNotAfter);
    }

}
