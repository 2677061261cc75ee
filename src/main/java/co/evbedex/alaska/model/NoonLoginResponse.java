/*
 * Carries the token and two lifetime values from a login reply, mapped from JSON by Gson and
 * packed into an Android Parcel as a Parcelable. The fields are written and read back in the order
 * token, lifetime, renewLifetime, and equality and hashing cover all three.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonLoginResponse implements Parcelable {

    /**
     * Android requires this field under this exact name. createFromParcel hands the Parcel to the
     * protected constructor below.
     */
    public static final Creator<NoonLoginResponse> CREATOR = new Creator<NoonLoginResponse>() {
        @Override
        public NoonLoginResponse createFromParcel(Parcel source) {
            return new NoonLoginResponse(source);
        }

        @Override
        public NoonLoginResponse[] newArray(int size) {
            return new NoonLoginResponse[size];
        }
    };
    @SerializedName("token")
    @Expose
    private String token;
    /**
     * Both lifetimes are boxed Longs, so a value absent from the JSON stays null. The code
     * attaches no unit to them.
     */
    @SerializedName("lifetime")
    @Expose
    private Long lifetime;
    @SerializedName("renewLifetime")
    @Expose
    private Long renewLifetime;

    public NoonLoginResponse() {
    }

    public NoonLoginResponse(String token, Long lifetime, Long renewLifetime) {
        this.token = token;
        this.lifetime = lifetime;
        this.renewLifetime = renewLifetime;
    }

    /**
     * 
     * @return
     *     The token
     */
    public String getToken() {
        return token;
    }

    /**
     * 
     * @param token
     *     The token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 
     * @return
     *     The lifetime
     */
    public Long getLifetime() {
        return lifetime;
    }

    /**
     * 
     * @param lifetime
     *     The lifetime
     */
    public void setLifetime(Long lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * 
     * @return
     *     The renewLifetime
     */
    public Long getRenewLifetime() {
        return renewLifetime;
    }

    /**
     * 
     * @param renewLifetime
     *     The renewLifetime
     */
    public void setRenewLifetime(Long renewLifetime) {
        this.renewLifetime = renewLifetime;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal responses hash alike.
        return new HashCodeBuilder().append(token).append(lifetime).append(renewLifetime).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonLoginResponse) == false) {
            return false;
        }
        NoonLoginResponse rhs = ((NoonLoginResponse) other);
        // Two responses are equal only when the token and both lifetimes match, with null matching
        // only null.
        return new EqualsBuilder().append(token, rhs.token).append(lifetime, rhs.lifetime).append(renewLifetime, rhs.renewLifetime).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so a null token or lifetime survives the round
        // trip.
        dest.writeValue(this.token);
        dest.writeValue(this.lifetime);
        dest.writeValue(this.renewLifetime);
    }

    /**
     * Must read in the same order writeToParcel writes. A mismatch would hand a Long to the String
     * cast and throw ClassCastException.
     */
    protected NoonLoginResponse(Parcel in) {
        this.token = (String) in.readValue(String.class.getClassLoader());
        this.lifetime = (Long) in.readValue(Long.class.getClassLoader());
        this.renewLifetime = (Long) in.readValue(Long.class.getClassLoader());
    }

}
