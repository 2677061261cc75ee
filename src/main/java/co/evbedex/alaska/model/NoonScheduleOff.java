package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The time of day night-light mode ends (NoonNightLightMode.scheduleOff). hour and minute are kept
 * as received, null included; nothing checks their range.
 */
public class NoonScheduleOff implements Parcelable {

    @SerializedName("hour")
    @Expose
    private Long hour;
    @SerializedName("minute")
    @Expose
    private Long minute;
    /**
     * type and relativeTo carry no @Expose, so the generated GraphQL query asks only for hour and
     * minute, as the hand-written nightLightMode queries do. Gson still reads and writes them.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("relativeTo")
    private String relativeTo;

    public static final Creator<NoonScheduleOff> CREATOR = new Creator<NoonScheduleOff>() {
        @Override
        public NoonScheduleOff createFromParcel(Parcel source) {
            return new NoonScheduleOff(source);
        }

        @Override
        public NoonScheduleOff[] newArray(int size) {
            return new NoonScheduleOff[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonScheduleOff() {
    }

    public NoonScheduleOff(Long hour, Long minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonScheduleOff(Parcel in) {
        this.hour = (Long) in.readValue(Long.class.getClassLoader());
        this.minute = (Long) in.readValue(Long.class.getClassLoader());
        this.type = (String) in.readValue(String.class.getClassLoader());
        this.relativeTo = (String) in.readValue(String.class.getClassLoader());
    }

    public Long getHour() {
        return hour;
    }

    public void setHour(Long hour) {
        this.hour = hour;
    }

    public Long getMinute() {
        return minute;
    }

    public void setMinute(Long minute) {
        this.minute = minute;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRelativeTo() {
        return relativeTo;
    }

    public void setRelativeTo(String relativeTo) {
        this.relativeTo = relativeTo;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(hour).append(minute).append(type).append(relativeTo).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonScheduleOff) == false) {
            return false;
        }
        NoonScheduleOff rhs = ((NoonScheduleOff) other);
        return new EqualsBuilder().append(hour, rhs.hour).append(minute, rhs.minute).append(type, rhs.type).append(relativeTo, rhs.relativeTo).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.hour);
        dest.writeValue(this.minute);
        dest.writeValue(this.type);
        dest.writeValue(this.relativeTo);
    }

}
