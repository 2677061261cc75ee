/*
 * Holds four boxed Long settings of a sampling shot (phase, interval, count, delay) that Gson
 * writes into a JSON body; under Gson's default settings, any field left null is dropped from the
 * output. Equality and hashing use all four fields.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One sampling shot of a NoonCurrentSamplingRequest.
 */
public class NoonShot {

    @SerializedName("phase")
    @Expose
    private Long phase;
    @SerializedName("interval")
    @Expose
    private Long interval;
    /**
     * No range or sign check is made on these values, so zero or negative numbers reach the JSON
     * unchanged. A count of 0 is written, while a null count is left out.
     */
    @SerializedName("count")
    @Expose
    private Long count;
    @SerializedName("delay")
    @Expose
    private Long delay;

    /**
     * No args constructor for use in serialization
     */
    public NoonShot() {
    }

    public Long getPhase() {
        return phase;
    }

    public void setPhase(Long phase) {
        this.phase = phase;
    }

    public Long getInterval() {
        return interval;
    }

    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(phase).append(interval).append(count).append(delay).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonShot) == false) {
            return false;
        }
        NoonShot rhs = ((NoonShot) other);
        // EqualsBuilder compares the Long values with equals, not ==, so two separately boxed 5L
        // values still match here.
        return new EqualsBuilder().append(phase, rhs.phase).append(interval, rhs.interval).append(count, rhs.count).append(delay, rhs.delay).isEquals();
    }

}
