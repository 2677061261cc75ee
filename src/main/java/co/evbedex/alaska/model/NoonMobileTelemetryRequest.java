/*
 * Wraps up to four event objects into one telemetry request body, each under a hyphenated JSON key
 * that Gson maps onto an underscore field name. Nothing here requires any of the four to be set,
 * and unset ones stay null. Gson omits null fields from its output unless serializeNulls is
 * enabled. The object also travels as a Parcelable, writing and reading the four events in a fixed
 * order.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonMobileTelemetryRequest implements Parcelable {

    /**
     * Android finds this field by its exact name when unmarshalling; the Parcel constructor does
     * the real work.
     */
    public static final Creator<NoonMobileTelemetryRequest> CREATOR = new Creator<NoonMobileTelemetryRequest>() {
        @Override
        public NoonMobileTelemetryRequest createFromParcel(Parcel source) {
            return new NoonMobileTelemetryRequest(source);
        }

        @Override
        public NoonMobileTelemetryRequest[] newArray(int size) {
            return new NoonMobileTelemetryRequest[size];
        }
    };
    @SerializedName("system-event")
    @Expose
    private NoonSystemEventRequest system_event;
    @SerializedName("setup-event")
    @Expose
    private NoonSetupEventRequest setup_event;
    @SerializedName("wifi-event")
    @Expose
    private NoonWiFiEventRequest wifi_event;
    @SerializedName("ble-event")
    @Expose
    private NoonBLEEventRequest ble_event;

    public NoonMobileTelemetryRequest() {
    }

    /**
     * Takes the four events in the same order they are serialized and parcelled.
     */
    public NoonMobileTelemetryRequest(NoonSystemEventRequest system_event, NoonSetupEventRequest setup_event, NoonWiFiEventRequest wifi_event, NoonBLEEventRequest ble_event) {
        this.system_event = system_event;
        this.setup_event = setup_event;
        this.wifi_event = wifi_event;
        this.ble_event = ble_event;
    }

    /**
     *
     * @return
     *     The system_event
     */
    public NoonSystemEventRequest getSystem_event() {
        return system_event;
    }

    /**
     *
     * @param system_event
     *     The system-event
     */
    public void setSystem_event(NoonSystemEventRequest system_event) {
        this.system_event = system_event;
    }

    /**
     *
     * @return
     *     The setup_event
     */
    public NoonSetupEventRequest getSetup_event() {
        return setup_event;
    }

    /**
     *
     * @param setup_event
     *     The setup-event
     */
    public void setSetup_event(NoonSetupEventRequest setup_event) {
        this.setup_event = setup_event;
    }

    /**
     *
     * @return
     *     The wifi_event
     */
    public NoonWiFiEventRequest getWifi_event() {
        return wifi_event;
    }

    /**
     *
     * @param wifi_event
     *     The wifi-event
     */
    public void setWifi_event(NoonWiFiEventRequest wifi_event) {
        this.wifi_event = wifi_event;
    }

    /**
     *
     * @return
     *     The ble_event
     */
    public NoonBLEEventRequest getBle_event() {
        return ble_event;
    }

    /**
     *
     * @param ble_event
     *     The ble-event
     */
    public void setBle_event(NoonBLEEventRequest ble_event) {
        this.ble_event = ble_event;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the four events in the order equals compares them, relying on each event type's
        // own hashCode.
        return new HashCodeBuilder().append(system_event).append(setup_event).append(wifi_event).append(ble_event).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonMobileTelemetryRequest) == false) {
            return false;
        }
        NoonMobileTelemetryRequest rhs = ((NoonMobileTelemetryRequest) other);
        // Equality delegates to each nested event's equals. Two requests match only if those types
        // define value equality or the requests hold the same instances.
        return new EqualsBuilder().append(system_event, rhs.system_event).append(setup_event, rhs.setup_event).append(wifi_event, rhs.wifi_event).append(ble_event, rhs.ble_event).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each event is written with writeValue, which needs its class to be a type Parcel
        // supports, such as a Parcelable, or the write throws at runtime.
        dest.writeValue(this.system_event);
        dest.writeValue(this.setup_event);
        dest.writeValue(this.wifi_event);
        dest.writeValue(this.ble_event);
    }

    /**
     * Reads the four events in the order they were written. Each event class's loader is passed so
     * readValue can locate its creator.
     */
    protected NoonMobileTelemetryRequest(Parcel in) {
        this.system_event = (NoonSystemEventRequest) in.readValue(NoonSystemEventRequest.class.getClassLoader());
        this.setup_event = (NoonSetupEventRequest) in.readValue(NoonSetupEventRequest.class.getClassLoader());
        this.wifi_event = (NoonWiFiEventRequest) in.readValue(NoonWiFiEventRequest.class.getClassLoader());
        this.ble_event = (NoonBLEEventRequest) in.readValue(NoonBLEEventRequest.class.getClassLoader());
    }

}
