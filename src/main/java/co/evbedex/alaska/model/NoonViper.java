/*
 * Pairs an event string with a NoonData payload. Gson reads it from JSON, and Android passes it
 * between components as a Parcelable. The payload goes into the Parcel through writeValue as one
 * nested value. Restoring it therefore relies on the type tag writeValue records for that object,
 * and on reading it second.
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
 * Set of data available for a viper
 */
public class NoonViper
    implements android.os.Parcelable
{

    /**
     * Viper event.
     *
     */
    @SerializedName("event")
    @Expose
    private String event;
    /**
     * Viper event data.
     *
     */
    @SerializedName("data")
    @Expose
    @Valid
    private NoonData data;

    /**
     * No args constructor for use in serialization
     *
     */
    public NoonViper() {
    }

    /**
     *
     * @param event
     * @param data
     */
    public NoonViper(String event, NoonData data) {
        this.event = event;
        // Keeps the payload reference, so later changes to that object show up here and in
        // hashCode.
        this.data = data;
    }

    /**
     * Viper event.
     *
     * @return
     *     The event
     */
    public String getEvent() {
        return event;
    }

    /**
     * Viper event.
     *
     * @param event
     *     The event
     */
    public void setEvent(String event) {
        this.event = event;
    }

    /**
     * Viper event data.
     *
     * @return
     *     The data
     */
    public NoonData getData() {
        return data;
    }

    /**
     * Viper event data.
     *
     * @param data
     *     The data
     */
    public void setData(NoonData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(event).append(data).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonViper) == false) {
            return false;
        }
        NoonViper rhs = ((NoonViper) other);
        // The payload is compared with its own equals method, so equality here depends on
        // NoonData. Two null payloads count as equal.
        return new EqualsBuilder().append(event, rhs.event).append(data, rhs.data).isEquals();
    }

    protected NoonViper(Parcel in) {
        this.event = ((String) in.readValue((String.class.getClassLoader())));
        // readValue uses the type tag stored by writeValue and NoonData's class loader to rebuild
        // the payload. It is read second because it was written second.
        this.data = ((NoonData) in.readValue((NoonData.class.getClassLoader())));
    }

    public int describeContents() {
        return  0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(event);
        // Written after the event, matching the read order. A null payload is stored as a null tag
        // and comes back as null.
        dest.writeValue(data);
    }

    public final static Parcelable.Creator<NoonViper> CREATOR = new Creator<NoonViper>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonViper createFromParcel(Parcel in) {
            return new NoonViper(in);
        }

        public NoonViper[] newArray(int size) {
            return (new NoonViper[size]);
        }

    }
    ;

}
