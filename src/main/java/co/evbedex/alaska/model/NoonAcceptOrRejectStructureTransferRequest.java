/*
 * Holds an invitation identifier and an action string, carried two ways. Gson maps the fields to
 * the JSON keys invitation and action. Android's Parcel mechanism copies the object between
 * components through writeToParcel, the Parcel constructor and CREATOR. Equality and hashing cover
 * both fields, so two requests with equal values match in sets and maps.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonAcceptOrRejectStructureTransferRequest implements Parcelable {
    /**
     * Android requires this static CREATOR to rebuild instances from a Parcel; newArray only
     * allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<NoonAcceptOrRejectStructureTransferRequest> CREATOR = new Parcelable.Creator<NoonAcceptOrRejectStructureTransferRequest>() {
        @Override
        public NoonAcceptOrRejectStructureTransferRequest createFromParcel(Parcel in) {
            return new NoonAcceptOrRejectStructureTransferRequest(in);
        }

        @Override
        public NoonAcceptOrRejectStructureTransferRequest[] newArray(int size) {
            return new NoonAcceptOrRejectStructureTransferRequest[size];
        }
    };

    @Expose
    @SerializedName("invitation")
    private String invitation;

    @Expose
    @SerializedName("action")
    private String action;

    /**
     * Reads the fields in the exact order writeToParcel writes them; swapping the two reads would
     * silently exchange invitation and action.
     */
    protected NoonAcceptOrRejectStructureTransferRequest(Parcel in) {
        this.invitation = ((String) in.readValue((String.class.getClassLoader())));
        this.action = ((String) in.readValue((String.class.getClassLoader())));
    }

    public NoonAcceptOrRejectStructureTransferRequest() {
    }

    public NoonAcceptOrRejectStructureTransferRequest(String invitation, String action) {
        this.invitation = invitation;
        this.action = action;
    }

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Hashes the same two fields that equals compares, keeping equal objects at equal hash codes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(invitation).append(action).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // A null argument fails this instanceof test, so equals(null) returns false.
        if ((other instanceof NoonAcceptOrRejectStructureTransferRequest) == false) {
            return false;
        }
        NoonAcceptOrRejectStructureTransferRequest rhs = ((NoonAcceptOrRejectStructureTransferRequest) other);
        return new EqualsBuilder().append(invitation, rhs.invitation).append(action, rhs.action).isEquals();
    }

    /**
     * writeValue tags each value with its type and accepts null, so null fields come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(invitation);
        dest.writeValue(action);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
