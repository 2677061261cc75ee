package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Light level of one line, with its recommended bounds and the line and smart bulb objects it
 * refers to.
 */
public class NoonLightLevel implements Parcelable {

    /**
     * The light level value.
     * 
     */
    @SerializedName("value")
    @Expose
    private Long value;
    /**
     * An integer representing the current recommended maximum light level
     * 
     */
    @SerializedName("recommendedMax")
    @Expose
    private Long recommendedMax;
    /**
     * An integer representing the current recommended minimum light level
     * 
     */
    @SerializedName("recommendedMin")
    @Expose
    private Long recommendedMin;
    /**
     * State of the line [ on | off ]
     * 
     */
    @SerializedName("lineState")
    @Expose
    private String lineState = "on";
    @SerializedName("line")
    @Expose
    private NoonLine line;
    @SerializedName("smartBulb")
    @Expose
    private NoonSmartBulb smartBulb;
    /**
     * Android looks up this field by reflection, so its name and modifiers must not change.
     */
    public final static Parcelable.Creator<NoonLightLevel> CREATOR = new Creator<NoonLightLevel>() {


        @Override
        public NoonLightLevel createFromParcel(Parcel source) {
            return new NoonLightLevel(source);
        }

        @Override
        public NoonLightLevel[] newArray(int size) {
            return (new NoonLightLevel[size]);
        }

    }
            ;

/**
 * No args constructor for use in serialization
 *
 */
public NoonLightLevel() {
    }

    /**
     * Reads value, recommendedMax, recommendedMin, lineState, line, smartBulb in the order
     * writeToParcel wrote them.
     */
    protected NoonLightLevel(Parcel in) {
        this.value = ((Long) in.readValue((Long.class.getClassLoader())));
        this.recommendedMax = ((Long) in.readValue((Long.class.getClassLoader())));
        this.recommendedMin = ((Long) in.readValue((Long.class.getClassLoader())));
        // Replaces the "on" default with whatever was written, including null. The default only
        // holds after the no-args constructor, for example when Gson builds the object from JSON
        // that has no lineState.
        this.lineState = ((String) in.readValue((String.class.getClassLoader())));
        // Each nested object is read with its own class's loader. Both must be types
        // Parcel.writeValue can marshal, or writeToParcel throws.
        this.line = ((NoonLine) in.readValue((NoonLine.class.getClassLoader())));
        this.smartBulb = ((NoonSmartBulb) in.readValue((NoonSmartBulb.class.getClassLoader())));
    }

    /**
     *
     * @param recommendedMax
     * @param recommendedMin
     * @param lineState
     * @param line
     * @param value
     * @param smartBulb
     */
public NoonLightLevel(Long value, Long recommendedMax, Long recommendedMin, String lineState, NoonLine line, NoonSmartBulb smartBulb) {
        super();
        this.value = value;
        this.recommendedMax = recommendedMax;
        this.recommendedMin = recommendedMin;
        // This constructor also drops the "on" default, so passing null leaves lineState null.
        this.lineState = lineState;
        this.line = line;
        this.smartBulb = smartBulb;
    }

    /**
     * The light level value.
     * 
     * @return
     *     The value
     */
    public Long getValue() {
        return value;
    }

    /**
     * The light level value.
     * 
     * @param value
     *     The value
     */
    public void setValue(Long value) {
        // Nothing here checks that the value lies between recommendedMin and recommendedMax.
        // Callers must not assume it does.
        this.value = value;
    }

    /**
     * An integer representing the current recommended maximum light level
     * 
     * @return
     *     The recommendedMax
     */
    public Long getRecommendedMax() {
        return recommendedMax;
    }

    /**
     * An integer representing the current recommended maximum light level
     * 
     * @param recommendedMax
     *     The recommendedMax
     */
    public void setRecommendedMax(Long recommendedMax) {
        this.recommendedMax = recommendedMax;
    }

    /**
     * An integer representing the current recommended minimum light level
     * 
     * @return
     *     The recommendedMin
     */
    public Long getRecommendedMin() {
        return recommendedMin;
    }

    /**
     * An integer representing the current recommended minimum light level
     * 
     * @param recommendedMin
     *     The recommendedMin
     */
    public void setRecommendedMin(Long recommendedMin) {
        this.recommendedMin = recommendedMin;
    }

    /**
     * State of the line [ on | off ]
     * 
     * @return
     *     The lineState
     */
    public String getLineState() {
        return lineState;
    }

    /**
     * State of the line [ on | off ]
     * 
     * @param lineState
     *     The lineState
     */
    public void setLineState(String lineState) {
        this.lineState = lineState;
    }

    /**
     * 
     * @return
     *     The line
     */
    public NoonLine getLine() {
        return line;
    }

    /**
     * 
     * @param line
     *     The line
     */
    public void setLine(NoonLine line) {
        this.line = line;
    }

    /**
     * 
     * @return
     *     The smartBulb
     */
    public NoonSmartBulb getSmartBulb() {
        return smartBulb;
    }

    /**
     * 
     * @param smartBulb
     *     The smartBulb
     */
    public void setSmartBulb(NoonSmartBulb smartBulb) {
        this.smartBulb = smartBulb;
    }

    @Override
public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
public int hashCode() {
        // Same six fields as equals, including the nested line and smartBulb. Their own equals and
        // hashCode decide the result.
        return new HashCodeBuilder().append(value).append(recommendedMax).append(recommendedMin).append(lineState).append(line).append(smartBulb).toHashCode();
    }

    @Override
public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonLightLevel) == false) {
            return false;
        }
        NoonLightLevel rhs = ((NoonLightLevel) other);
        return new EqualsBuilder().append(value, rhs.value).append(recommendedMax, rhs.recommendedMax).append(recommendedMin, rhs.recommendedMin).append(lineState, rhs.lineState).append(line, rhs.line).append(smartBulb, rhs.smartBulb).isEquals();
    }

    @Override
public int describeContents() {
        return 0;
    }

    @Override
public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(value);
        dest.writeValue(recommendedMax);
        dest.writeValue(recommendedMin);
        dest.writeValue(lineState);
        dest.writeValue(line);
        // The write order must stay in step with the Parcel constructor. Appending a new field
        // means adding it at the same position on both sides.
        dest.writeValue(smartBulb);
    }

}
