/*
 * Holds a line name, a light level, a transition time and a tid for Gson to write as a JSON body.
 * Because the numbers are boxed, any of them can stay unset and drop out of the output. Equality
 * and hashing both cover all four fields in the same order, so equal requests hash alike.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the set-line-light-level action. tid is filled in by KushHelper just before sending.
 */
public class NoonSetLineLightLevelRequest {

    @SerializedName("line")
    @Expose
    private String line;
    /**
     * Boxed, so null means not set; an unboxing read such as long l = getLightLevel() throws
     * NullPointerException when the level was never set.
     */
    @SerializedName("lightLevel")
    @Expose
    private Long lightLevel;
    @SerializedName("transitionTime")
    @Expose
    private Long transitionTime;
    @SerializedName("tid")
    @Expose
    private Long tid;

    /**
     * No args constructor for use in serialization
     */
    public NoonSetLineLightLevelRequest() {
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public Long getLightLevel() {
        return lightLevel;
    }

    public void setLightLevel(Long lightLevel) {
        this.lightLevel = lightLevel;
    }

    public Long getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(Long transitionTime) {
        this.transitionTime = transitionTime;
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
        // HashCodeBuilder starts at 17 and multiplies by 37 before each append, so the result
        // depends on field order; keep this list matching the one in equals when fields change.
        return new HashCodeBuilder().append(line).append(lightLevel).append(transitionTime).append(tid).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonSetLineLightLevelRequest) == false) {
            return false;
        }
        NoonSetLineLightLevelRequest rhs = ((NoonSetLineLightLevelRequest) other);
        return new EqualsBuilder().append(line, rhs.line).append(lightLevel, rhs.lightLevel).append(transitionTime, rhs.transitionTime).append(tid, rhs.tid).isEquals();
    }

}
