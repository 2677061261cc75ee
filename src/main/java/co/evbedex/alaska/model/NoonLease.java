/*
 * Holds one lease: a NoonStructure plus an untyped grants value, which Gson maps from the
 * "structure" and "grants" keys. The object can also be passed through an Android Parcel.
 * writeToParcel writes the two fields in a fixed order, and the Parcel constructor reads them back
 * in that same order. equals and hashCode both cover the same two fields.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonLease implements Parcelable {

    @SerializedName("structure")
    @Expose
    private NoonStructure structure;
    @SerializedName("grants")
    @Expose
    private Object grants;
    /**
     * Android calls this creator to rebuild a lease from a Parcel; it passes the Parcel to the
     * protected constructor.
     */
    public final static Parcelable.Creator<NoonLease> CREATOR = new Creator<NoonLease>() {


        @Override
        public NoonLease createFromParcel(Parcel source) {
            return new NoonLease(source);
        }

        @Override
        public NoonLease[] newArray(int size) {
            return (new NoonLease[size]);
        }

    }
            ;

protected NoonLease(Parcel in) {
        // Reads must follow the order used in writeToParcel (structure, then grants). readValue
        // returns whatever was written at that position, so reordering would make these casts
        // fail.
        this.structure = ((NoonStructure) in.readValue((NoonStructure.class.getClassLoader())));
        // grants can hold any type that Parcel.writeValue can write, such as a String, List or
        // Map, and it comes back as that same type.
        this.grants = ((Object) in.readValue((Object.class.getClassLoader())));
    }

/**
 * No args constructor for use in serialization
 *
 */
public NoonLease() {
    }

    /**
     *
     * @param grants
     * @param structure
     */
public NoonLease(NoonStructure structure, Object grants) {
        super();
        this.structure = structure;
        this.grants = grants;
    }

    /**
     *
     * @return
     *     The structure
     */
    public NoonStructure getStructure() {
        return structure;
    }

    /**
     *
     * @param structure
     *     The structure
     */
    public void setStructure(NoonStructure structure) {
        this.structure = structure;
    }

    /**
     *
     * @return
     *     The grants
     */
    public Object getGrants() {
        return grants;
    }

    /**
     *
     * @param grants
     *     The grants
     */
    public void setGrants(Object grants) {
        this.grants = grants;
    }

    @Override
public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
public int hashCode() {
        // Uses the same fields as equals, so two equal leases always get the same hash.
        return new HashCodeBuilder().append(structure).append(grants).toHashCode();
    }

    @Override
public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonLease) == false) {
            return false;
        }
        NoonLease rhs = ((NoonLease) other);
        // Each pair is compared with null-safe equals, so two leases whose fields are both null
        // are equal.
        return new EqualsBuilder().append(structure, rhs.structure).append(grants, rhs.grants).isEquals();
    }

    @Override
public int describeContents() {
        return  0;
    }

    @Override
public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeValue(structure);
        dest.writeValue(grants);
    }

}
