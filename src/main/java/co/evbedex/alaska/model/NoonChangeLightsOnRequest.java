/*
 * Carries a string, a Boolean and a Long that Gson maps to the JSON keys space, lightsOn and tid,
 * and lets Android pass them between components as a Parcelable. Values go into the parcel in the
 * order space, lightsOn, tid, and the parcel constructor reads them in that same order; equals and
 * hashCode use all three fields.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonChangeLightsOnRequest implements Parcelable
{

	@Expose
	@SerializedName("space")
	private String space;
	/**
	 * Boxed Boolean rather than boolean, so a missing JSON key stays null instead of becoming
	 * false, and Gson leaves a null out of its output by default.
	 */
	@Expose
	@SerializedName("lightsOn")
	private Boolean lightsOn;
	@Expose
	@SerializedName("tid")
	private Long tid;
	public final static Parcelable.Creator<NoonChangeLightsOnRequest> CREATOR = new Creator<NoonChangeLightsOnRequest>()
	{

		@SuppressWarnings({
				"unchecked"
		})
		public NoonChangeLightsOnRequest createFromParcel(Parcel in)
		{
			return new NoonChangeLightsOnRequest(in);
		}

		public NoonChangeLightsOnRequest[] newArray(int size)
		{
			return (new NoonChangeLightsOnRequest[size]);
		}

	};

	protected NoonChangeLightsOnRequest(Parcel in)
	{
		this.space = ((String) in.readValue((String.class.getClassLoader())));
		this.lightsOn = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
		// writeValue stores a type tag with each value, so a null written there is read back here
		// as null and the cast to Long still passes.
		this.tid = ((Long) in.readValue((Long.class.getClassLoader())));
	}

	public NoonChangeLightsOnRequest()
	{
	}

	public NoonChangeLightsOnRequest(String space, Boolean lightsOn, Long tid)
	{
		super();
		this.space = space;
		this.lightsOn = lightsOn;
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

	public Boolean getLightsOn()
	{
		return lightsOn;
	}

	public void setLightsOn(Boolean lightsOn)
	{
		this.lightsOn = lightsOn;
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
		return new HashCodeBuilder().append(space).append(lightsOn).append(tid).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if ((other instanceof NoonChangeLightsOnRequest) == false)
		{
			return false;
		}
		NoonChangeLightsOnRequest rhs = ((NoonChangeLightsOnRequest) other);
		return new EqualsBuilder().append(space, rhs.space).append(lightsOn, rhs.lightsOn).append(tid, rhs.tid)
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
		dest.writeValue(space);
		dest.writeValue(lightsOn);
		dest.writeValue(tid);
	}

}
