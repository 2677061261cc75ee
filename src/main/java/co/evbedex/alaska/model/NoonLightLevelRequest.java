package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Request form of a light level. Here light, line, device and smartBulb are plain strings rather
 * than nested objects, and lineState has no default, so it stays null unless set.
 */
public class NoonLightLevelRequest implements Parcelable {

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
    @SerializedName("light")
    @Expose
    private String light;
    /**
     * State of the line [ on | off ]
     * 
     */
    @SerializedName("lineState")
    @Expose
    private String lineState;
    @SerializedName("line")
    @Expose
    private String line;
    @SerializedName("device")
    @Expose
    private String device;
    @SerializedName("smartBulb")
    @Expose
    private String smartBulb;
    /**
     * Must remain public, static and named CREATOR for Android to find it.
     */
    public final static Parcelable.Creator<NoonLightLevelRequest> CREATOR = new Creator<NoonLightLevelRequest>() {


        @Override
        public NoonLightLevelRequest createFromParcel(Parcel source) {
            return new NoonLightLevelRequest(source);
        }

        @Override
        public NoonLightLevelRequest[] newArray(int size) {
            return (new NoonLightLevelRequest[size]);
        }

    }
            ;

/**
 * Eight values are read in the order value, recommendedMax, recommendedMin, light, lineState,
 * line, device, smartBulb, matching writeToParcel. A mismatch puts strings into the wrong fields
 * without any error.
 */
protected NoonLightLevelRequest(Parcel in) {
        // A null Long comes back as null, so all three numeric fields may be null after
        // unparcelling.
        this.value = ((Long) in.readValue((Long.class.getClassLoader())));
        this.recommendedMax = ((Long) in.readValue((Long.class.getClassLoader())));
        this.recommendedMin = ((Long) in.readValue((Long.class.getClassLoader())));
        this.light = ((String) in.readValue((String.class.getClassLoader())));
        this.lineState = ((String) in.readValue((String.class.getClassLoader())));
        this.line = ((String) in.readValue((String.class.getClassLoader())));
        this.device = ((String) in.readValue((String.class.getClassLoader())));
        this.smartBulb = ((String) in.readValue((String.class.getClassLoader())));
    }

/**
 * No args constructor for use in serialization
 *
 */
public NoonLightLevelRequest() {
    }

    /**
     *
     * @param recommendedMax
     * @param recommendedMin
     * @param lineState
     * @param line
     * @param value
     * @param device
     * @param smartBulb
     * @param light
     */
public NoonLightLevelRequest(Long value, Long recommendedMax, Long recommendedMin, String light, String lineState, String line, String device, String smartBulb) {
        super();
        this.value = value;
        this.recommendedMax = recommendedMax;
        this.recommendedMin = recommendedMin;
        this.light = light;
        this.lineState = lineState;
        this.line = line;
        this.device = device;
        // All fields are stored as given. Nothing checks that recommendedMin is below
        // recommendedMax or that value falls between them.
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
        // No range check is made, so a value outside the recommended bounds is kept as is.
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
     * 
     * @return
     *     The light
     */
    public String getLight() {
        return light;
    }

    /**
     * 
     * @param light
     *     The light
     */
    public void setLight(String light) {
        this.light = light;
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
    public String getLine() {
        return line;
    }

    /**
     * 
     * @param line
     *     The line
     */
    public void setLine(String line) {
        this.line = line;
    }

    /**
     * 
     * @return
     *     The device
     */
    public String getDevice() {
        return device;
    }

    /**
     * 
     * @param device
     *     The device
     */
    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * 
     * @return
     *     The smartBulb
     */
    public String getSmartBulb() {
        return smartBulb;
    }

    /**
     * 
     * @param smartBulb
     *     The smartBulb
     */
    public void setSmartBulb(String smartBulb) {
        this.smartBulb = smartBulb;
    }

    @Override
public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
public int hashCode() {
        // Hashes the same eight fields that equals compares. Mutating any of them changes the hash
        // of a stored instance.
        return new HashCodeBuilder().append(value).append(recommendedMax).append(recommendedMin).append(light).append(lineState).append(line).append(device).append(smartBulb).toHashCode();
    }

    @Override
public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonLightLevelRequest) == false) {
            return false;
        }
        NoonLightLevelRequest rhs = ((NoonLightLevelRequest) other);
        // Two requests are equal only if all eight fields match, with nulls equal to nulls.
        return new EqualsBuilder().append(value, rhs.value).append(recommendedMax, rhs.recommendedMax).append(recommendedMin, rhs.recommendedMin).append(light, rhs.light).append(lineState, rhs.lineState).append(line, rhs.line).append(device, rhs.device).append(smartBulb, rhs.smartBulb).isEquals();
    }

    /**
     * Here writeToParcel comes before describeContents. Their position in the class does not
     * matter, but the order of writes inside this method does.
     */
    @Override
public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(value);
        dest.writeValue(recommendedMax);
        dest.writeValue(recommendedMin);
        dest.writeValue(light);
        dest.writeValue(lineState);
        dest.writeValue(line);
        dest.writeValue(device);
        dest.writeValue(smartBulb);
    }

    @Override
public int describeContents() {
        // Zero because none of the fields is a file descriptor.
        return 0;
    }

}
