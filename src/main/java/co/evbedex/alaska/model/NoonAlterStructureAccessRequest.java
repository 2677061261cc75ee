/*
 * Holds a request body that pairs a structure id with a user id under the JSON keys "structure-id"
 * and "user-id", and makes it a Parcelable. Gson fills and reads the fields through their
 * annotations. writeToParcel writes structure_id then user_id, and the Parcel constructor reads
 * them back in that order. equals and hashCode use the same two fields.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonAlterStructureAccessRequest implements Parcelable {

    @SerializedName("structure-id")
    @Expose
    private String structure_id;
    @SerializedName("user-id")
    @Expose
    private String user_id;

    /**
     * No args constructor for use in serialization
     * 
     */
    public NoonAlterStructureAccessRequest() {
    }

    public NoonAlterStructureAccessRequest(String structure_id, String user_id) {
        super();
        this.structure_id = structure_id;
        this.user_id = user_id;
    }

    /**
     * 
     * @return
     *     The structure_id
     */
    public String getStructure_id() {
        return structure_id;
    }

    /**
     * 
     * @param structure_id
     *     The structure-id
     */
    public void setStructure_id(String structure_id) {
        this.structure_id = structure_id;
    }

    /**
     * 
     * @return
     *     The user_id
     */
    public String getUser_id() {
        return user_id;
    }

    /**
     * 
     * @param user_id
     *     The user-id
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(structure_id).append(user_id).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false. An instance of a subclass
        // passes this test.
        if ((other instanceof NoonAlterStructureAccessRequest) == false) {
            return false;
        }
        NoonAlterStructureAccessRequest rhs = ((NoonAlterStructureAccessRequest) other);
        return new EqualsBuilder().append(structure_id, rhs.structure_id).append(user_id, rhs.user_id).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so a null id comes back as null rather than as
        // some other value.
        dest.writeValue(this.structure_id);
        dest.writeValue(this.user_id);
    }

    protected NoonAlterStructureAccessRequest(Parcel in) {
        this.structure_id = (String) in.readValue(String.class.getClassLoader());
        // The reads must follow the write order. Because both ids are strings, swapping the two
        // reads would compile and run but silently exchange them.
        this.user_id = (String) in.readValue(String.class.getClassLoader());
    }

    public static final Creator<NoonAlterStructureAccessRequest> CREATOR = new Creator<NoonAlterStructureAccessRequest>() {
        @Override
        public NoonAlterStructureAccessRequest createFromParcel(Parcel source) {
            return new NoonAlterStructureAccessRequest(source);
        }

        @Override
        public NoonAlterStructureAccessRequest[] newArray(int size) {
            return new NoonAlterStructureAccessRequest[size];
        }
    };
}
