/*
 * Carries an hour and a minute for Gson to serialize into a request and for Android to pass inside
 * a Parcel. Both values are boxed Long, so either can be null; the two-argument constructor, the
 * Parcel constructor and writeToParcel all handle them in the order hour then minute, and equals
 * and hashCode use the same pair.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A night-light time of day as sent in NoonAlterStructureRequest (nightLightTimeOn/Off).
 */
public class NoonScheduleRequest implements Parcelable {

    @SerializedName("hour")
    @Expose
    private Long hour;
    @SerializedName("minute")
    @Expose
    private Long minute;

    public static final Creator<NoonScheduleRequest> CREATOR = new Creator<NoonScheduleRequest>() {
        @Override
        public NoonScheduleRequest createFromParcel(Parcel source) {
            return new NoonScheduleRequest(source);
        }

        @Override
        public NoonScheduleRequest[] newArray(int size) {
            return new NoonScheduleRequest[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonScheduleRequest() {
    }

    /**
     * Stores the arguments without checks: there is no range test, so an hour of 25 or a minute of
     * -1 is kept and sent as given.
     */
    public NoonScheduleRequest(Long hour, Long minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonScheduleRequest(Parcel in) {
        // writeValue tags a Long with its own type, so the cast to Long matches what writeToParcel
        // wrote, and a null comes back as null.
        this.hour = (Long) in.readValue(Long.class.getClassLoader());
        this.minute = (Long) in.readValue(Long.class.getClassLoader());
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

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Worked example for hour 7 and minute 30: 17 * 37 + 7 = 636, then 636 * 37 + 30 = 23562.
        return new HashCodeBuilder().append(hour).append(minute).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonScheduleRequest) == false) {
            return false;
        }
        NoonScheduleRequest rhs = ((NoonScheduleRequest) other);
        // Long.equals compares values, so two separate 7L objects are equal, while null equals
        // only null.
        return new EqualsBuilder().append(hour, rhs.hour).append(minute, rhs.minute).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.hour);
        dest.writeValue(this.minute);
    }

}
