/*
 * Carries three strings (device, mode and an optional line) that Gson writes into a JSON request
 * body. Setters fill it before serialization, and value equality covers all three fields.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the set-device-mode action. line is optional and left null when not given.
 */
public class NoonSetDeviceModeRequest {

    @SerializedName("device")
    @Expose
    private String device;
    @SerializedName("mode")
    @Expose
    private String mode;
    /**
     * Gson leaves null fields out of its output by default, so an unset line drops the key from
     * the body rather than sending null, unless the Gson instance has serializeNulls turned on.
     */
    @SerializedName("line")
    @Expose
    private String line;

    /**
     * No args constructor for use in serialization
     */
    public NoonSetDeviceModeRequest() {
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(device).append(mode).append(line).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check,
        // while a subclass instance still passes this test.
        if ((other instanceof NoonSetDeviceModeRequest) == false) {
            return false;
        }
        NoonSetDeviceModeRequest rhs = ((NoonSetDeviceModeRequest) other);
        return new EqualsBuilder().append(device, rhs.device).append(mode, rhs.mode).append(line, rhs.line).isEquals();
    }

}
