/*
 * Models a scene schedule as returned in JSON, identified by a guid. It holds its on time, off
 * time and scene through the types NoonOnTime_, NoonOffTime_ and NoonScene_ rather than
 * NoonSchedule and NoonScene, and it has no space field. Gson fills it through the no-argument
 * constructor from the keys in @SerializedName. It can also be passed between Android components
 * as a Parcelable. The Parcel constructor reads the seven fields in the order writeToParcel writes
 * them, and equals and hashCode both cover all seven.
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

public class NoonSceneScheduleResponse implements Parcelable
{
	@SerializedName("guid")
	@Expose
	private String guid;
	@SerializedName("onTime")
	@Expose
	@Valid
	private NoonOnTime_ onTime;
	@SerializedName("offTime")
	@Expose
	@Valid
	private NoonOffTime_ offTime;
	@SerializedName("daysOfWeek")
	@Expose
	@Valid
	private List<Long> daysOfWeek = new ArrayList<>();
	@SerializedName("scene")
	@Expose
	@Valid
	private NoonScene_ scene;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("enabled")
	@Expose
	private Boolean enabled;

	/**
	 * No args constructor for use in serialization
	 */
	public NoonSceneScheduleResponse()
	{
	}

	/**
	 * @param guid
	 * @param offTime
	 * @param name
	 * @param scene
	 * @param onTime
	 * @param daysOfWeek
	 * @param enabled
	 */
	public NoonSceneScheduleResponse(String guid, NoonOnTime_ onTime, NoonOffTime_ offTime,
									 List<Long> daysOfWeek, NoonScene_ scene, String name,
									 Boolean enabled)
	{
		// Every argument is stored as passed, with no checks, and the days list stays shared with
		// the caller.
		this.guid = guid;
		this.onTime = onTime;
		this.offTime = offTime;
		this.daysOfWeek = daysOfWeek;
		this.scene = scene;
		this.name = name;
		this.enabled = enabled;
	}

	/**
	 * The field order must match writeToParcel exactly. guid and name are both Strings, so a
	 * misordered read can yield wrong values without error, and other misorderings fail with a
	 * ClassCastException.
	 */
	protected NoonSceneScheduleResponse(Parcel in)
	{
		guid = (String) in.readValue(String.class.getClassLoader());
		// readValue uses the given class loader to locate the nested class when rebuilding it;
		// values written as null come back as null.
		onTime = (NoonOnTime_) in.readValue(NoonOnTime_.class.getClassLoader());
		offTime = (NoonOffTime_) in.readValue(NoonOffTime_.class.getClassLoader());
		// Appends the day values into the initialised list in the order they were written.
		in.readList(daysOfWeek, Long.class.getClassLoader());
		scene = (NoonScene_) in.readValue(NoonScene_.class.getClassLoader());
		name = (String) in.readValue(String.class.getClassLoader());
		enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	public static final Creator<NoonSceneScheduleResponse> CREATOR = new Creator<NoonSceneScheduleResponse>()
	{
		public NoonSceneScheduleResponse createFromParcel(Parcel parcel)
		{
			return new NoonSceneScheduleResponse(parcel);
		}

		public NoonSceneScheduleResponse[] newArray(int size)
		{
			return new NoonSceneScheduleResponse[size];
		}
	};

	/**
	 * @return The guid
	 */
	public String getGuid()
	{
		return guid;
	}

	/**
	 * @param guid The guid
	 */
	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	/**
	 * @return The onTime
	 */
	public NoonOnTime_ getOnTime()
	{
		return onTime;
	}

	/**
	 * @param onTime The onTime
	 */
	public void setOnTime(NoonOnTime_ onTime)
	{
		this.onTime = onTime;
	}

	/**
	 * @return The offTime
	 */
	public NoonOffTime_ getOffTime()
	{
		return offTime;
	}

	/**
	 * @param offTime The offTime
	 */
	public void setOffTime(NoonOffTime_ offTime)
	{
		this.offTime = offTime;
	}

	/**
	 * @return The daysOfWeek
	 */
	public List<Long> getDaysOfWeek()
	{
		// Returns the stored list itself, not a copy.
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
	 * @return The scene
	 */
	public NoonScene_ getScene()
	{
		return scene;
	}

	/**
	 * @param scene The scene
	 */
	public void setScene(NoonScene_ scene)
	{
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


	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}


	@Override
	public int hashCode()
	{
		// Hashes the fields that equals compares, in the same order, so the two methods stay
		// consistent only if both are updated together.
		return new HashCodeBuilder().append(guid).append(onTime).append(offTime)
				.append(daysOfWeek).append(scene).append(name).append(enabled).toHashCode();
	}


	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof NoonSceneScheduleResponse))
		{
			return false;
		}
		NoonSceneScheduleResponse rhs = ((NoonSceneScheduleResponse) other);
		// Two responses with the same guid but different names or enabled flags are unequal, since
		// every field takes part.
		return new EqualsBuilder().append(guid, rhs.guid).append(onTime, rhs.onTime)
				.append(offTime, rhs.offTime).append(daysOfWeek, rhs.daysOfWeek)
				.append(scene, rhs.scene).append(name, rhs.name).append(enabled, rhs.enabled)
				.isEquals();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(guid);
		dest.writeValue(onTime);
		dest.writeValue(offTime);
		// Fourth in the stream, matching the position of readList in the Parcel constructor.
		dest.writeList(daysOfWeek);
		dest.writeValue(scene);
		dest.writeValue(name);
		dest.writeValue(enabled);
	}

}
