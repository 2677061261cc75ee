/*
 * Carries the body for creating or changing a scene schedule. Unlike NoonSceneSchedule, it gives
 * the space and the scene as plain strings rather than nested objects, and it has no guid field.
 * Gson maps each field to its JSON key. The same seven fields go into a Parcel in one fixed order
 * and come out in that order. equals and hashCode both use all seven fields.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonSceneScheduleRequest implements Parcelable
{
	@SerializedName("enabled")
	@Expose
	private Boolean enabled;
	@SerializedName("onTime")
	@Expose
	private NoonSchedule onTime;
	@SerializedName("offTime")
	@Expose
	private NoonSchedule offTime;
	@SerializedName("daysOfWeek")
	@Expose
	@Valid
	private List<Long> daysOfWeek = new ArrayList<Long>();
	@SerializedName("space")
	@Expose
	private String space;
	@SerializedName("scene")
	@Expose
	private String scene;
	@SerializedName("name")
	@Expose
	private String name;

	/**
	 * Gson creates instances through this constructor and then sets the fields itself, so
	 * daysOfWeek keeps its empty list when the JSON has no daysOfWeek key.
	 */
	public NoonSceneScheduleRequest() {
	}

	/**
	 * @param offTime
	 * @param name
	 * @param scene
	 * @param space
	 * @param enabled
	 * @param onTime
	 */
	public NoonSceneScheduleRequest(Boolean enabled, NoonSchedule onTime, NoonSchedule offTime,
									List<Long> daysOfWeek, String space, String scene, String name)
	{
		// Stores each argument without checks; space, scene and name are all Strings, so swapped
		// arguments compile without error.
		this.enabled = enabled;
		this.onTime = onTime;
		this.offTime = offTime;
		this.daysOfWeek = daysOfWeek;
		this.space = space;
		this.scene = scene;
		this.name = name;
	}

	/**
	 * Reads in writeToParcel's order. The last three values are all Strings, so a reordered read
	 * would, for example, put the scene string into space with no cast failure.
	 */
	protected NoonSceneScheduleRequest(Parcel in)
	{
		enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
		// The NoonSchedule class loader lets readValue rebuild each nested time through
		// NoonSchedule.CREATOR; a time written as null comes back null.
		onTime = (NoonSchedule) in.readValue(NoonSchedule.class.getClassLoader());
		offTime = (NoonSchedule) in.readValue(NoonSchedule.class.getClassLoader());
		// Appends Long values into the initialised list in the order they were written.
		in.readList(daysOfWeek, Long.class.getClassLoader());
		space = (String) in.readValue(String.class.getClassLoader());
		scene = (String) in.readValue(String.class.getClassLoader());
		name = (String) in.readValue(String.class.getClassLoader());
	}

	public static final Creator<NoonSceneScheduleRequest> CREATOR = new Creator<NoonSceneScheduleRequest>()
	{
		public NoonSceneScheduleRequest createFromParcel(Parcel parcel)
		{
			return new NoonSceneScheduleRequest(parcel);
		}

		public NoonSceneScheduleRequest[] newArray(int size)
		{
			return new NoonSceneScheduleRequest[size];
		}
	};

	/**
	 * @return The enabled
	 */
	public Boolean getEnabled()
	{
		return enabled;
	}

	/**
	 * @param enabled The enabled
	 */
	public void setEnabled(Boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * @return The onTime
	 */
	public NoonSchedule getOnTime()
	{
		return onTime;
	}

	/**
	 * @param onTime The onTime
	 */
	public void setOnTime(NoonSchedule onTime)
	{
		this.onTime = onTime;
	}

	/**
	 * @return The offTime
	 */
	public NoonSchedule getOffTime()
	{
		return offTime;
	}

	/**
	 * @param offTime The offTime
	 */
	public void setOffTime(NoonSchedule offTime)
	{
		this.offTime = offTime;
	}

	/**
	 * @return The daysOfWeek
	 */
	public List<Long> getDaysOfWeek()
	{
		return daysOfWeek;
	}

	/**
	 * @param daysOfWeek The daysOfWeek
	 */
	public void setDaysOfWeek(List<Long> daysOfWeek)
	{
		this.daysOfWeek = daysOfWeek;
	}

	/**
	 * @return The space
	 */
	public String getSpace() {
		return space;
	}

	/**
	 * @param space
	 *     The space
	 */
	public void setSpace(String space)
	{
		this.space = space;
	}

	/**
	 * @return The scene
	 */
	public String getScene()
	{
		return scene;
	}

	/**
	 * @param scene The scene
	 */
	public void setScene(String scene) {
		this.scene = scene;
	}

	/**
	 * @return The name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name The name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode()
	{
		// Built from the same seven fields as equals, in the same order, so equal requests hash
		// alike; changing a field after storing the request in a hash-based collection loses it
		// there.
		return new HashCodeBuilder().append(enabled).append(onTime).append(offTime).append(daysOfWeek)
				.append(space).append(scene).append(name).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof NoonSceneScheduleRequest))
		{
			return false;
		}
		NoonSceneScheduleRequest rhs = ((NoonSceneScheduleRequest) other);
		// Strings compare by content and the days list by element and order, so days [1, 2] and
		// [2, 1] make two requests unequal.
		return new EqualsBuilder().append(enabled, rhs.enabled).append(onTime, rhs.onTime)
				.append(offTime, rhs.offTime).append(daysOfWeek, rhs.daysOfWeek)
				.append(space, rhs.space).append(scene, rhs.scene).append(name, rhs.name).isEquals();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(enabled);
		dest.writeValue(onTime);
		dest.writeValue(offTime);
		// The days list sits fourth in the stream, matching the readList call in the Parcel
		// constructor.
		dest.writeList(daysOfWeek);
		dest.writeValue(space);
		dest.writeValue(scene);
		dest.writeValue(name);
	}
}
