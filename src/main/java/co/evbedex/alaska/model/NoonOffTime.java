/*
 * Holds an hour and a minute together with two string qualifiers, type and relativeTo, mapped from
 * JSON by Gson and packed into an Android Parcel as a Parcelable. The code places no range on hour
 * or minute and gives the strings no fixed set of values. All four fields take part in equality
 * and hashing and are parcelled in declaration order.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonOffTime implements Parcelable {

    /**
     * Android looks up this exact field; createFromParcel hands off to the protected constructor.
     */
    public static final Creator<NoonOffTime> CREATOR = new Creator<NoonOffTime>() {
        @Override
        public NoonOffTime createFromParcel(Parcel source) {
            return new NoonOffTime(source);
        }

        @Override
        public NoonOffTime[] newArray(int size) {
            return new NoonOffTime[size];
        }
    };
    /**
     * A boxed Long, so a missing hour stays null rather than zero; the same holds for minute.
     */
    @SerializedName("hour")
    @Expose
    private Long hour;
    @SerializedName("minute")
    @Expose
    private Long minute;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("relativeTo")
    @Expose
    private String relativeTo;

    public NoonOffTime() {
    }

    /**
     * Stores the four values exactly as given, in the same order they are parcelled.
     */
    public NoonOffTime(Long hour, Long minute, String type, String relativeTo) {
        this.hour = hour;
        this.minute = minute;
        this.type = type;
        this.relativeTo = relativeTo;
    }

    /**
     * 
     * @return
     *     The hour
     */
    public Long getHour() {
        return hour;
    }

    /**
     * 
     * @param hour
     *     The hour
     */
    public void setHour(Long hour) {
        this.hour = hour;
    }

    /**
     * 
     * @return
     *     The minute
     */
    public Long getMinute() {
        return minute;
    }

    /**
     * 
     * @param minute
     *     The minute
     */
    public void setMinute(Long minute) {
        this.minute = minute;
    }

    /**
     * 
     * @return
     *     The type
     */
    public String getType() {
        return type;
    }

    /**
     * 
     * @param type
     *     The type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 
     * @return
     *     The relativeTo
     */
    public String getRelativeTo() {
        return relativeTo;
    }

    /**
     * 
     * @param relativeTo
     *     The relativeTo
     */
    public void setRelativeTo(String relativeTo) {
        this.relativeTo = relativeTo;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so two equal times hash alike.
        return new HashCodeBuilder().append(hour).append(minute).append(type).append(relativeTo).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonOffTime) == false) {
            return false;
        }
        NoonOffTime rhs = ((NoonOffTime) other);
        // Two times are equal only if hour, minute, type and relativeTo all match. Hour 7 minute
        // 30 with different relativeTo values are not equal.
        return new EqualsBuilder().append(hour, rhs.hour).append(minute, rhs.minute).append(type, rhs.type).append(relativeTo, rhs.relativeTo).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value carries a type tag from writeValue, so null hours or minutes round-trip as
        // null.
        dest.writeValue(this.hour);
        dest.writeValue(this.minute);
        dest.writeValue(this.type);
        dest.writeValue(this.relativeTo);
    }

    /**
     * Must read in the order written: hour, minute, type, relativeTo. Reading a String where a
     * Long was written would fail the cast.
     */
    protected NoonOffTime(Parcel in) {
        this.hour = (Long) in.readValue(Long.class.getClassLoader());
        this.minute = (Long) in.readValue(Long.class.getClassLoader());
        this.type = (String) in.readValue(String.class.getClassLoader());
        this.relativeTo = (String) in.readValue(String.class.getClassLoader());
    }

}
