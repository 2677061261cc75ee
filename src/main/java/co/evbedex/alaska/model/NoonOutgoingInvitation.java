/*
 * Holds one outgoing invitation as Gson reads it from JSON, and lets Android pass it between
 * components as a Parcel. The five fields go through writeToParcel and the Parcel constructor in
 * one fixed order: guid, type, token, structure, state. hashCode and equals use that same field
 * set, so a copy rebuilt from a Parcel compares equal to the source whenever NoonStructure's own
 * equals agrees.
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

/**
 * An invitation the user has sent (NoonUser.outgoingInvitations), for access to a structure or for
 * its transfer. equals compares every field, and callers rely on it for contains and remove.
 */
public class NoonOutgoingInvitation implements Parcelable {

    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("structure")
    @Expose
    @Valid
    private NoonStructure structure;
    @SerializedName("state")
    @Expose
    private String state;

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel; newArray backs typed arrays of invitations.
     */
    public static final Creator<NoonOutgoingInvitation> CREATOR = new Creator<NoonOutgoingInvitation>() {
        @Override
        public NoonOutgoingInvitation createFromParcel(Parcel source) {
            return new NoonOutgoingInvitation(source);
        }

        @Override
        public NoonOutgoingInvitation[] newArray(int size) {
            return new NoonOutgoingInvitation[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonOutgoingInvitation() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonOutgoingInvitation(Parcel in) {
        this.guid = (String) in.readValue(String.class.getClassLoader());
        this.type = (String) in.readValue(String.class.getClassLoader());
        this.token = (String) in.readValue(String.class.getClassLoader());
        // The cast expects whatever writeToParcel stored for structure; readValue gives back null
        // where a null was written.
        this.structure = (NoonStructure) in.readValue(NoonStructure.class.getClassLoader());
        this.state = (String) in.readValue(String.class.getClassLoader());
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public NoonStructure getStructure() {
        return structure;
    }

    public void setStructure(NoonStructure structure) {
        this.structure = structure;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // A null field adds 0 at its step, so an invitation with all five fields null hashes to 17
        // multiplied by 37 five times, 1178847269.
        return new HashCodeBuilder().append(guid).append(type).append(token).append(structure).append(state).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // A null argument fails instanceof and returns false; subclasses pass this test.
        if ((other instanceof NoonOutgoingInvitation) == false) {
            return false;
        }
        NoonOutgoingInvitation rhs = ((NoonOutgoingInvitation) other);
        // EqualsBuilder treats two nulls as equal and skips the remaining fields after the first
        // mismatch; structure is compared with NoonStructure.equals.
        return new EqualsBuilder().append(guid, rhs.guid).append(type, rhs.type).append(token, rhs.token).append(structure, rhs.structure).append(state, rhs.state).isEquals();
    }

    @Override
    public int describeContents() {
        // 0 states that the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so null fields are written and read back as
        // null; these five writes must stay in step with the reads in the Parcel constructor.
        dest.writeValue(this.guid);
        dest.writeValue(this.type);
        dest.writeValue(this.token);
        dest.writeValue(this.structure);
        dest.writeValue(this.state);
    }

}
