/*
 * Holds one schedule time as a day, hour and minute, plus a type string and a relativeTo string.
 * Gson reads it from JSON, and it passes through Parcels, including when nested in other models.
 * No range checks are applied: day, hour and minute keep any Long, or null. The Parcel constructor
 * reads the five fields in the order writeToParcel writes them, and equals and hashCode use all
 * five.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonSchedule implements Parcelable
{
	@SerializedName("day")
	@Expose
	private Long day;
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

	/**
	 * No args constructor for use in serialization
	 *
	 */
	public NoonSchedule() {
	}

	/**
	 *
	 * @param day
	 * @param minute
	 * @param relativeTo
	 * @param type
	 * @param hour
	 */
	public NoonSchedule(Long day, Long hour, Long minute, String type, String relativeTo) {
		// Values are stored as given, so a time such as hour 25 or minute -1 is accepted here
		// unchanged.
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.type = type;
		this.relativeTo = relativeTo;
	}

	/**
	 * The order must match writeToParcel. For a schedule with hour 7 and minute 30, swapping the
	 * hour and minute reads would yield hour 30 and minute 7 without any error, since both are
	 * Long.
	 */
	protected NoonSchedule(Parcel in)
	{
		day = (Long) in.readValue(Long.class.getClassLoader());
		hour = (Long) in.readValue(Long.class.getClassLoader());
		minute = (Long) in.readValue(Long.class.getClassLoader());
		type = (String) in.readValue(String.class.getClassLoader());
		relativeTo = (String) in.readValue(String.class.getClassLoader());
	}

	/**
	 * Other models rebuild nested schedules through this field when they call readValue with
	 * NoonSchedule's class loader.
	 */
	public static final Creator<NoonSchedule> CREATOR = new Creator<NoonSchedule>()
    {
        public NoonSchedule createFromParcel(Parcel parcel)
        {
            return new NoonSchedule(parcel);
        }

        public NoonSchedule[] newArray(int size)
        {
            return new NoonSchedule[size];
        }
    };

	/**
	 *
	 * @return
	 *     The day
	 */
	public Long getDay() {
		return day;
	}

	/**
	 *
	 * @param day
	 *     The day
	 */
	public void setDay(Long day) {
		this.day = day;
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
		// Combines the five fields in the order equals checks them, so equal schedules share a
		// hash code.
		return new HashCodeBuilder().append(day).append(hour).append(minute).append(type).append(relativeTo).toHashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if ((other instanceof NoonSchedule) == false) {
			return false;
		}
		NoonSchedule rhs = ((NoonSchedule) other);
		// Compares boxed values with equals, so a day of null and a day of 0 make two otherwise
		// identical schedules unequal.
		return new EqualsBuilder().append(day, rhs.day).append(hour, rhs.hour).append(minute, rhs.minute).append(type, rhs.type).append(relativeTo, rhs.relativeTo).isEquals();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Each boxed field goes through writeValue, which also records null, so null and 0 stay
		// distinct after a round trip.
		dest.writeValue(day);
		dest.writeValue(hour);
		dest.writeValue(minute);
		dest.writeValue(type);
		dest.writeValue(relativeTo);
	}

}
