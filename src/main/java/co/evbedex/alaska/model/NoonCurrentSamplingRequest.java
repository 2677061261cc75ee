/*
 * Request body that Gson turns into JSON with a "line" string and a "shots" array of NoonShot
 * objects; equals and hashCode use both fields.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the current-sampling action: the line to sample and the shots to take on it.
 */
public class NoonCurrentSamplingRequest {

    @SerializedName("line")
    @Expose
    private String line;
    @SerializedName("shots")
    @Expose
    @Valid
    private List<NoonShot> shots = new ArrayList<NoonShot>();

    /**
     * No args constructor for use in serialization
     */
    public NoonCurrentSamplingRequest() {
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public List<NoonShot> getShots() {
        return shots;
    }

    /**
     * Stores the given list itself, so later changes to the caller's list show in this request.
     * Unless Gson is built with serializeNulls, passing null drops the key from the JSON.
     */
    public void setShots(List<NoonShot> shots) {
        this.shots = shots;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(line).append(shots).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonCurrentSamplingRequest) == false) {
            return false;
        }
        NoonCurrentSamplingRequest rhs = ((NoonCurrentSamplingRequest) other);
        return new EqualsBuilder().append(line, rhs.line).append(shots, rhs.shots).isEquals();
    }

}
