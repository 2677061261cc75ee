/*
 * Holds five string values that Gson fills from the JSON keys guid, line, notificationGuid,
 * expectedSoftwareVersion and multiway, and lets Android pass them between components as a
 * Parcelable. The parcel constructor reads the five values in exactly the order writeToParcel
 * writes them. equals and hashCode are built over the same five fields in the same order.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonCreateDeviceResponse implements Parcelable
{

	@Expose
	@SerializedName("guid")
	private String guid;
	@Expose
	@SerializedName("line")
	private String line;
	@Expose
	@SerializedName("notificationGuid")
	private String notificationGuid;
	@Expose
	@SerializedName("expectedSoftwareVersion")
	private String expectedSoftwareVersion;
	@Expose
	@SerializedName("multiway")
	private String multiway;
	public final static Parcelable.Creator<NoonCreateDeviceResponse> CREATOR = new Creator<NoonCreateDeviceResponse>()
	{

		@SuppressWarnings({
				"unchecked"
		})
		public NoonCreateDeviceResponse createFromParcel(Parcel in)
		{
			return new NoonCreateDeviceResponse(in);
		}

		public NoonCreateDeviceResponse[] newArray(int size)
		{
			return (new NoonCreateDeviceResponse[size]);
		}

	};

	protected NoonCreateDeviceResponse(Parcel in)
	{
		// Because all five values are Strings, a change in this order or in writeToParcel is not
		// caught by a cast; the values would simply land in the wrong fields, so both must be
		// edited together.
		this.guid = ((String) in.readValue((String.class.getClassLoader())));
		this.line = ((String) in.readValue((String.class.getClassLoader())));
		this.notificationGuid = ((String) in.readValue((String.class.getClassLoader())));
		this.expectedSoftwareVersion = ((String) in.readValue((String.class.getClassLoader())));
		this.multiway = ((String) in.readValue((String.class.getClassLoader())));
	}

	/**
	 * Gson can create an instance through this constructor and then set the fields by reflection;
	 * all fields start null.
	 */
	public NoonCreateDeviceResponse()
	{
	}

	/**
	 * Stores the arguments as given, without checks, so any of them may be null.
	 */
	public NoonCreateDeviceResponse(String guid, String line, String notificationGuid, String expectedSoftwareVersion,
			String multiway)
	{
		super();
		this.guid = guid;
		this.line = line;
		this.notificationGuid = notificationGuid;
		this.expectedSoftwareVersion = expectedSoftwareVersion;
		this.multiway = multiway;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getLine()
	{
		return line;
	}

	public void setLine(String line)
	{
		this.line = line;
	}

	public String getNotificationGuid()
	{
		return notificationGuid;
	}

	public void setNotificationGuid(String notificationGuid)
	{
		this.notificationGuid = notificationGuid;
	}

	public String getExpectedSoftwareVersion()
	{
		return expectedSoftwareVersion;
	}

	public void setExpectedSoftwareVersion(String expectedSoftwareVersion)
	{
		this.expectedSoftwareVersion = expectedSoftwareVersion;
	}

	public String getMultiway()
	{
		return multiway;
	}

	public void setMultiway(String multiway)
	{
		this.multiway = multiway;
	}

	@Override
	public String toString()
	{
		// reflectionToString builds the text from every declared field by reflection, so fields
		// added later appear without editing this method.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(guid).append(line).append(notificationGuid).append(
				expectedSoftwareVersion).append(multiway).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if ((other instanceof NoonCreateDeviceResponse) == false)
		{
			return false;
		}
		NoonCreateDeviceResponse rhs = ((NoonCreateDeviceResponse) other);
		// Each field pair is compared with String equals, and a null only matches another null.
		return new EqualsBuilder().append(guid, rhs.guid).append(line, rhs.line).append(notificationGuid,
				rhs.notificationGuid).append(expectedSoftwareVersion, rhs.expectedSoftwareVersion).append(multiway,
				rhs.multiway).isEquals();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// writeValue tags each value with its type, so nulls are written too and read back as
		// null.
		dest.writeValue(guid);
		dest.writeValue(line);
		dest.writeValue(notificationGuid);
		dest.writeValue(expectedSoftwareVersion);
		dest.writeValue(multiway);
	}

}
