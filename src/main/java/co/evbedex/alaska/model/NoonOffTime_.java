/*
 * Holds an off time as four values that Gson reads from JSON and that can travel between Android
 * components as a Parcel. writeToParcel writes hour, minute, type and relativeTo in that order,
 * and the Parcel constructor, reached through CREATOR, reads them in the same order. Changing one
 * order without the other puts values in the wrong fields. equals and hashCode use all four
 * fields.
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
 * The off time of a NoonSceneScheduleResponse: hour and minute, with a type and a relativeTo
 * string, kept as received.
 */
public class NoonOffTime_ implements Parcelable {

    /**
     * A Long, so a missing value stays null. Gson rejects a fractional number such as 7.5 for this
     * field with a JsonSyntaxException. No range is checked, so values outside 0 to 23 are kept as
     * they come.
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
    /**
     * Stored as a plain string; nothing here compares it with type or interprets it.
     */
    @SerializedName("relativeTo")
    @Expose
    private String relativeTo;

    public static final Creator<NoonOffTime_> CREATOR = new Creator<NoonOffTime_>() {
        @Override
        public NoonOffTime_ createFromParcel(Parcel source) {
            return new NoonOffTime_(source);
        }

        @Override
        public NoonOffTime_[] newArray(int size) {
            return new NoonOffTime_[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonOffTime_() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonOffTime_(Parcel in) {
        this.hour = (Long) in.readValue(Long.class.getClassLoader());
        // Each readValue returns the boxed value that writeValue stored, so a null minute reads
        // back as null and the Long cast still succeeds.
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
        if ((other instanceof NoonOffTime_) == false) {
            return false;
        }
        NoonOffTime_ rhs = ((NoonOffTime_) other);
        // An off time of 7:30 equals another only if type and relativeTo also match, so the same
        // clock time with a different relativeTo is unequal.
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
