/*
 * Holds eight values that Gson maps to JSON keys of the same names: six Strings, a Long count and
 * a nested NoonSmartBulb object. Android can pass them between components as a Parcelable.
 * writeToParcel and the parcel constructor both walk the fields in declaration order. equals and
 * hashCode use all eight, so the nested object takes part through its own equals and hashCode.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonCreateLightRequest implements Parcelable
{

	@Expose
	@SerializedName("device")
	private String device;
	@Expose
	@SerializedName("line")
	private String line;
	@Expose
	@SerializedName("fixtureType")
	private String fixtureType;
	@Expose
	@SerializedName("bulbType")
	private String bulbType;
	@Expose
	@SerializedName("bulbBrand")
	private String bulbBrand;
	/**
	 * Boxed Long so an absent JSON key leaves it null instead of 0.
	 */
	@Expose
	@SerializedName("bulbQuantity")
	private Long bulbQuantity;
	/**
	 * Nested object that Gson reads from a JSON object under the smartBulb key and that goes into
	 * the parcel as one value alongside the plain fields.
	 */
	@Expose
	@SerializedName("smartBulb")
	private NoonSmartBulb smartBulb;
	@Expose
	@SerializedName("smartBulbId")
	private String smartBulbId;
	public final static Parcelable.Creator<NoonCreateLightRequest> CREATOR = new Creator<NoonCreateLightRequest>()
	{

		@SuppressWarnings({
				"unchecked"
		})
		public NoonCreateLightRequest createFromParcel(Parcel in)
		{
			return new NoonCreateLightRequest(in);
		}

		public NoonCreateLightRequest[] newArray(int size)
		{
			return (new NoonCreateLightRequest[size]);
		}

	};

	protected NoonCreateLightRequest(Parcel in)
	{
		// The read order device, line, fixtureType, bulbType, bulbBrand, bulbQuantity, smartBulb,
		// smartBulbId has to stay in step with writeToParcel; a Long or NoonSmartBulb read into a
		// String slot would fail its cast, but two Strings out of place would just swap.
		this.device = ((String) in.readValue((String.class.getClassLoader())));
		this.line = ((String) in.readValue((String.class.getClassLoader())));
		this.fixtureType = ((String) in.readValue((String.class.getClassLoader())));
		this.bulbType = ((String) in.readValue((String.class.getClassLoader())));
		this.bulbBrand = ((String) in.readValue((String.class.getClassLoader())));
		this.bulbQuantity = ((Long) in.readValue((Long.class.getClassLoader())));
		// The loader of NoonSmartBulb is passed so readValue can resolve that class when it
		// rebuilds the nested value.
		this.smartBulb = ((NoonSmartBulb) in.readValue((NoonSmartBulb.class.getClassLoader())));
		this.smartBulbId = ((String) in.readValue((String.class.getClassLoader())));
	}

	public NoonCreateLightRequest()
	{
	}

	/**
	 * Takes the arguments in declaration order and stores them without checks; smartBulb is kept
	 * as the same object, not copied, so later changes to it show through this request.
	 */
	public NoonCreateLightRequest(String device, String line, String fixtureType, String bulbType, String bulbBrand,
			Long bulbQuantity, NoonSmartBulb smartBulb, String smartBulbId)
	{
		super();
		this.device = device;
		this.line = line;
		this.fixtureType = fixtureType;
		this.bulbType = bulbType;
		this.bulbBrand = bulbBrand;
		this.bulbQuantity = bulbQuantity;
		this.smartBulb = smartBulb;
		this.smartBulbId = smartBulbId;
	}

	public String getDevice()
	{
		return device;
	}

	public void setDevice(String device)
	{
		this.device = device;
	}

	public String getLine()
	{
		return line;
	}

	public void setLine(String line)
	{
		this.line = line;
	}

	public String getFixtureType()
	{
		return fixtureType;
	}

	public void setFixtureType(String fixtureType)
	{
		this.fixtureType = fixtureType;
	}

	public String getBulbType()
	{
		return bulbType;
	}

	public void setBulbType(String bulbType)
	{
		this.bulbType = bulbType;
	}

	public String getBulbBrand()
	{
		return bulbBrand;
	}

	public void setBulbBrand(String bulbBrand)
	{
		this.bulbBrand = bulbBrand;
	}

	public Long getBulbQuantity()
	{
		return bulbQuantity;
	}

	public void setBulbQuantity(Long bulbQuantity)
	{
		this.bulbQuantity = bulbQuantity;
	}

	public NoonSmartBulb getSmartBulb()
	{
		return smartBulb;
	}

	public void setSmartBulb(NoonSmartBulb smartBulb)
	{
		this.smartBulb = smartBulb;
	}

	public String getSmartBulbId()
	{
		return smartBulbId;
	}

	public void setSmartBulbId(String smartBulbId)
	{
		this.smartBulbId = smartBulbId;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode()
	{
		// With every field null the hash is 17 * 37^8, which exceeds the int range and wraps
		// around; Java int arithmetic wraps without an error, so hashCode still returns a value.
		return new HashCodeBuilder().append(device).append(line).append(fixtureType).append(bulbType).append(bulbBrand)
				.append(bulbQuantity).append(smartBulb).append(smartBulbId).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if ((other instanceof NoonCreateLightRequest) == false)
		{
			return false;
		}
		NoonCreateLightRequest rhs = ((NoonCreateLightRequest) other);
		return new EqualsBuilder().append(device, rhs.device).append(line, rhs.line).append(fixtureType,
				rhs.fixtureType).append(bulbType, rhs.bulbType).append(bulbBrand, rhs.bulbBrand).append(
				bulbQuantity, rhs.bulbQuantity).append(smartBulb, rhs.smartBulb).append(smartBulbId, rhs.smartBulbId)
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
		dest.writeValue(device);
		dest.writeValue(line);
		dest.writeValue(fixtureType);
		dest.writeValue(bulbType);
		dest.writeValue(bulbBrand);
		dest.writeValue(bulbQuantity);
		// Writes the nested object as a single tagged value; writeValue decides from its runtime
		// type how to write it, so it must be a type that writeValue supports.
		dest.writeValue(smartBulb);
		dest.writeValue(smartBulbId);
	}

}
