/*
 * Holds ten string fields describing one setup step. Gson writes them to JSON under snake-case
 * keys, and they also pass between Android components as a Parcelable. writeToParcel emits the
 * fields one by one, and the Parcel constructor, reached through CREATOR, reads them back in the
 * same fixed order, so the two lists are a pair that must change together. equals, hashCode and
 * toString cover all ten fields.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Model class for Setup Event Request: one step of the setup flow, sent as the setup-event part of
 * NoonMobileTelemetryRequest. Built by TelemetryUtils.createSetupEventRequest. The field names are
 * the wire names, so the accessors keep the snake case (getTransaction_id and so on).
 */
public class NoonSetupEventRequest implements Parcelable {

    /**
     * Each SerializedName happens to equal its Java field name, but the annotation, not the field
     * name, fixes the JSON key, so renaming the Java field alone keeps the wire key.
     */
    @SerializedName("transaction_id")
    @Expose
    private String transaction_id;
    @SerializedName("user_id")
    @Expose
    private String user_id;
    @SerializedName("device_type")
    @Expose
    private String device_type;
    @SerializedName("device_id")
    @Expose
    private String device_id;
    @SerializedName("operation")
    @Expose
    private String operation;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("event_type")
    @Expose
    private String event_type;
    @SerializedName("error_code")
    @Expose
    private String error_code;
    @SerializedName("event_message")
    @Expose
    private String event_message;
    /**
     * Kept as a string, so no date parsing or formatting happens here; whatever text is supplied
     * is serialized and parcelled unchanged.
     */
    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects, so its
     * name and modifiers cannot change; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<NoonSetupEventRequest> CREATOR = new Creator<NoonSetupEventRequest>() {
        @Override
        public NoonSetupEventRequest createFromParcel(Parcel source) {
            return new NoonSetupEventRequest(source);
        }

        @Override
        public NoonSetupEventRequest[] newArray(int size) {
            // Returns an array of the requested size with every slot null, as the Creator contract
            // expects.
            return new NoonSetupEventRequest[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonSetupEventRequest() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonSetupEventRequest(Parcel in) {
        // readValue reads a type tag before each value, so a null written by writeValue comes back
        // as null rather than as an empty string. The cast holds only because writeToParcel writes
        // a String in exactly this slot.
        this.transaction_id = (String) in.readValue(String.class.getClassLoader());
        this.user_id = (String) in.readValue(String.class.getClassLoader());
        this.device_type = (String) in.readValue(String.class.getClassLoader());
        this.device_id = (String) in.readValue(String.class.getClassLoader());
        this.operation = (String) in.readValue(String.class.getClassLoader());
        this.status = (String) in.readValue(String.class.getClassLoader());
        this.event_type = (String) in.readValue(String.class.getClassLoader());
        this.error_code = (String) in.readValue(String.class.getClassLoader());
        this.event_message = (String) in.readValue(String.class.getClassLoader());
        this.timestamp = (String) in.readValue(String.class.getClassLoader());
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getEvent_message() {
        return event_message;
    }

    public void setEvent_message(String event_message) {
        this.event_message = event_message;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // All ten fields feed the hash in the same order that equals compares them, so two events
        // with equal fields always share a hash.
        return new HashCodeBuilder().append(transaction_id).append(user_id).append(device_type).append(device_id).append(operation).append(status).append(event_type).append(error_code).append(event_message).append(timestamp).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Rejects null and unrelated types before the cast below, which would otherwise throw
        // ClassCastException.
        if ((other instanceof NoonSetupEventRequest) == false) {
            return false;
        }
        NoonSetupEventRequest rhs = ((NoonSetupEventRequest) other);
        return new EqualsBuilder().append(transaction_id, rhs.transaction_id).append(user_id, rhs.user_id).append(device_type, rhs.device_type).append(device_id, rhs.device_id).append(operation, rhs.operation).append(status, rhs.status).append(event_type, rhs.event_type).append(error_code, rhs.error_code).append(event_message, rhs.event_message).append(timestamp, rhs.timestamp).isEquals();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits because every field is a
        // String.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order in the Parcel constructor. Inserting a field in only
        // one of the two places shifts every later value into the wrong field on the reading side.
        dest.writeValue(this.transaction_id);
        dest.writeValue(this.user_id);
        dest.writeValue(this.device_type);
        dest.writeValue(this.device_id);
        dest.writeValue(this.operation);
        dest.writeValue(this.status);
        dest.writeValue(this.event_type);
        dest.writeValue(this.error_code);
        dest.writeValue(this.event_message);
        dest.writeValue(this.timestamp);
    }

}
