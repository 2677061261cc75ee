/*
 * Wraps a line, an on/off flag and a tid as a Gson request body, built either through the
 * three-argument constructor or through the no-arg constructor and setters. All three fields take
 * part in equals and hashCode.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the set-line-lights-on action. tid is filled in by KushHelper just before sending, so the
 * value given to the constructor is replaced.
 */
public class NoonSetLineLightsOnRequest {

    @SerializedName("line")
    @Expose
    private String line;
    /**
     * A Boolean rather than boolean, so there are three states: true, false and null. Under Gson's
     * default settings only null is left out of the JSON.
     */
    @SerializedName("lightsOn")
    @Expose
    private Boolean lightsOn;
    @SerializedName("tid")
    @Expose
    private Long tid;

    /**
     * No args constructor for use in serialization
     */
    public NoonSetLineLightsOnRequest() {
    }

    /**
     * Stores the arguments as given with no checks, so null arguments are accepted and those
     * fields simply stay unset.
     */
    public NoonSetLineLightsOnRequest(String line, Boolean lightsOn, Long tid) {
        this.line = line;
        this.lightsOn = lightsOn;
        this.tid = tid;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public Boolean getLightsOn() {
        return lightsOn;
    }

    public void setLightsOn(Boolean lightsOn) {
        this.lightsOn = lightsOn;
    }

    public Long getTid() {
        return tid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(line).append(lightsOn).append(tid).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonSetLineLightsOnRequest) == false) {
            return false;
        }
        NoonSetLineLightsOnRequest rhs = ((NoonSetLineLightsOnRequest) other);
        // EqualsBuilder treats two nulls as equal and a null against a value as unequal, so two
        // requests with no tid match when their line and flag agree.
        return new EqualsBuilder().append(line, rhs.line).append(lightsOn, rhs.lightsOn).append(tid, rhs.tid).isEquals();
    }

}
