/*
 * Carries two strings, a Boolean and a Long that Gson maps to the JSON keys space, activeScene, on
 * and tid, and lets Android pass them between components as a Parcelable. writeToParcel and the
 * parcel constructor handle the four values in one fixed order. equals and hashCode both cover all
 * four, so two objects with the same values compare equal and hash alike.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonChangeSceneRequest implements Parcelable
{

	@Expose
	@SerializedName("space")
	private String space;
	@Expose
	@SerializedName("activeScene")
	private String activeScene;
	@Expose
	@SerializedName("on")
	private Boolean on;
	@Expose
	@SerializedName("tid")
	private Long tid;
	public final static Parcelable.Creator<NoonChangeSceneRequest> CREATOR = new Creator<NoonChangeSceneRequest>()
	{

		@SuppressWarnings({
				"unchecked"
		})
		public NoonChangeSceneRequest createFromParcel(Parcel in)
		{
			return new NoonChangeSceneRequest(in);
		}

		public NoonChangeSceneRequest[] newArray(int size)
		{
			return (new NoonChangeSceneRequest[size]);
		}

	};

	protected NoonChangeSceneRequest(Parcel in)
	{
		// Must follow the write order space, activeScene, on, tid; since the first two are both
		// Strings, swapping them would not fail a cast but would silently exchange the values.
		this.space = ((String) in.readValue((String.class.getClassLoader())));
		this.activeScene = ((String) in.readValue((String.class.getClassLoader())));
		this.on = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
		this.tid = ((Long) in.readValue((Long.class.getClassLoader())));
	}

	/**
	 * Leaves every field null; Gson can also use this no-argument constructor when it builds
	 * objects from JSON.
	 */
	public NoonChangeSceneRequest()
	{
	}

	public NoonChangeSceneRequest(String space, String activeScene, Boolean on, Long tid)
	{
		super();
		this.space = space;
		this.activeScene = activeScene;
		this.on = on;
		this.tid = tid;
	}

	public String getSpace()
	{
		return space;
	}

	public void setSpace(String space)
	{
		this.space = space;
	}

	public String getActiveScene()
	{
		return activeScene;
	}

	public void setActiveScene(String activeScene)
	{
		this.activeScene = activeScene;
	}

	public Boolean getOn()
	{
		return on;
	}

	public void setOn(Boolean on)
	{
		this.on = on;
	}

	public Long getTid()
	{
		return tid;
	}

	public void setTid(Long tid)
	{
		this.tid = tid;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(space).append(activeScene).append(on).append(tid).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if ((other instanceof NoonChangeSceneRequest) == false)
		{
			return false;
		}
		NoonChangeSceneRequest rhs = ((NoonChangeSceneRequest) other);
		// EqualsBuilder compares each pair with equals and treats two nulls as equal, so an object
		// with all fields unset equals any other such object.
		return new EqualsBuilder().append(space, rhs.space).append(activeScene, rhs.activeScene).append(on, rhs.on)
				.append(tid, rhs.tid).isEquals();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(space);
		dest.writeValue(activeScene);
		dest.writeValue(on);
		dest.writeValue(tid);
	}

}
