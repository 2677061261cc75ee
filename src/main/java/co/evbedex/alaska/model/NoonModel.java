/*
 * Bundles a user with its preferences and leases as received from JSON via Gson, and packs the
 * bundle into an Android Parcel as a Parcelable. getStructures derives a flat list of the
 * structures attached to the leases, skipping gaps.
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

public class NoonModel implements Parcelable {

    /**
     * Android requires this exact field name; it delegates to the Parcel constructor.
     */
    public static final Creator<NoonModel> CREATOR = new Creator<NoonModel>() {
        @Override
        public NoonModel createFromParcel(Parcel source) {
            return new NoonModel(source);
        }

        @Override
        public NoonModel[] newArray(int size) {
            return new NoonModel[size];
        }
    };
    @SerializedName("user")
    @Expose
    @Valid
    private NoonUser user;
    /**
     * Both lists start empty, so the Parcel constructor's readList has a target. JSON without
     * these keys leaves them empty rather than null.
     */
    @SerializedName("preferences")
    @Expose
    @Valid
    private List<NoonPreference> preferences = new ArrayList<>();
    @SerializedName("leases")
    @Expose
    @Valid
    private List<NoonLease> leases = new ArrayList<>();

    public NoonModel() {
    }

    /**
     * Keeps the passed lists by reference, so null arguments leave null lists.
     */
    public NoonModel(NoonUser user, List<NoonPreference> preferences, List<NoonLease> leases) {
        this.user = user;
        this.preferences = preferences;
        this.leases = leases;
    }

    /**
     * 
     * @return
     *     The user
     */
    public NoonUser getUser() {
        return user;
    }

    /**
     * 
     * @param user
     *     The user
     */
    public void setUser(NoonUser user) {
        this.user = user;
    }

    /**
     * 
     * @return
     *     The preferences
     */
    public List<NoonPreference> getPreferences() {
        return preferences;
    }

    /**
     * 
     * @param preferences
     *     The preferences
     */
    public void setPreferences(List<NoonPreference> preferences) {
        this.preferences = preferences;
    }

    /**
     * 
     * @return
     *     The leases
     */
    public List<NoonLease> getLeases() {
        return leases;
    }

    /**
     * 
     * @param leases
     *     The leases
     */
    public void setLeases(List<NoonLease> leases) {
        this.leases = leases;
    }

    /**
     * The structures of the leases, or null when there are no leases.
     */
    public List<NoonStructure> getStructures() {
        // Null comes back only when the leases field itself is null. An empty lease list yields a
        // new empty list.
        if (leases == null) {
            return null;
        }
        // Builds a fresh list on each call, so changes to the result never affect the leases.
        List<NoonStructure> structures = new ArrayList<>();
        for (NoonLease lease : leases) {
            // Skips null leases and leases without a structure: for leases [A with structure S,
            // null, B with no structure] the result is [S]. Duplicates are kept, so two leases
            // sharing one structure give it twice.
            if (lease != null && lease.getStructure() != null) {
                structures.add(lease.getStructure());
            }
        }
        return structures;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same fields in the same order as equals.
        return new HashCodeBuilder().append(user).append(preferences).append(leases).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonModel) == false) {
            return false;
        }
        NoonModel rhs = ((NoonModel) other);
        return new EqualsBuilder().append(user, rhs.user).append(preferences, rhs.preferences).append(leases, rhs.leases).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.user);
        // The two lists are written with writeList and must be read back in this order after the
        // user.
        dest.writeList(this.preferences);
        dest.writeList(this.leases);
    }

    protected NoonModel(Parcel in) {
        this.user = (NoonUser) in.readValue(NoonUser.class.getClassLoader());
        // readList adds into the lists the field initializers created, so the constructor depends
        // on those initializers running first.
        in.readList(this.preferences, NoonPreference.class.getClassLoader());
        in.readList(this.leases, NoonLease.class.getClassLoader());
    }

}
