/*
 * Holds an invitation's type, guid, state and nested structure, serialized by Gson under the keys
 * shown and copied across Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the four fields in the same order. equals and hashCode use all four
 * fields, so adding a field means updating the constructors, both parcel methods, equals and
 * hashCode together.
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

public class NoonAccountInvitation implements Parcelable {
    public static final Parcelable.Creator<NoonAccountInvitation> CREATOR = new Parcelable.Creator<NoonAccountInvitation>() {
        @Override
        public NoonAccountInvitation createFromParcel(Parcel in) {
            return new NoonAccountInvitation(in);
        }

        @Override
        public NoonAccountInvitation[] newArray(int size) {
            return new NoonAccountInvitation[size];
        }
    };

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("guid")
    private String guid;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("structure")
    @Valid
    private NoonStructure__ structure;

    /**
     * The order is type, guid, state, then structure, matching writeToParcel; the structure is
     * read with its own class loader so its class can be resolved.
     */
    protected NoonAccountInvitation(Parcel in) {
        this.type = ((String) in.readValue((String.class.getClassLoader())));
        this.guid = ((String) in.readValue((String.class.getClassLoader())));
        this.state = ((String) in.readValue((String.class.getClassLoader())));
        this.structure = ((NoonStructure__) in.readValue((NoonStructure__.class.getClassLoader())));
    }

    public NoonAccountInvitation() {
    }

    public NoonAccountInvitation(String type, String guid, String state, NoonStructure__ structure) {
        this.type = type;
        this.guid = guid;
        this.state = state;
        this.structure = structure;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public NoonStructure__ getStructure() {
        return structure;
    }

    public void setStructure(NoonStructure__ structure) {
        this.structure = structure;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(type).append(guid).append(state).append(structure).toHashCode();
    }

    /**
     * The nested structure takes part in equality, so two invitations match only if their
     * NoonStructure__ values are equal by that class's own equals.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAccountInvitation) == false) {
            return false;
        }
        NoonAccountInvitation rhs = ((NoonAccountInvitation) other);
        return new EqualsBuilder().append(type, rhs.type).append(guid, rhs.guid).append(state, rhs.state).append(structure, rhs.structure).isEquals();
    }

    /**
     * writeValue can store the structure only if NoonStructure__ is a type Parcel supports, such
     * as a Parcelable; an unsupported type makes the call throw.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeValue(guid);
        dest.writeValue(state);
        dest.writeValue(structure);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
