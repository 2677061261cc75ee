/*
 * Groups a list of NoonField values with a string and a Long, maps them to JSON through Gson, and
 * carries them across Android components as a Parcelable. writeToParcel and the parcel constructor
 * both handle guid, tid and then the list, in that order. equals and hashCode compare the same
 * three fields, the list element by element through its own equals.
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

public class NoonChange implements Parcelable
{

	/**
	 * Starts as an empty list so the parcel constructor can read entries straight into it; the
	 * list-taking constructor and setFields replace it with the caller's list, which may be null.
	 */
	@Expose
	@SerializedName("fields")
	@Valid
	private List<NoonField> fields = new ArrayList<>();
	@Expose
	@SerializedName("guid")
	private String guid;
	@Expose
	@SerializedName("tid")
	private Long tid;
	public final static Parcelable.Creator<NoonChange> CREATOR = new Creator<NoonChange>()
	{

		@SuppressWarnings({
				"unchecked"
		})
		public NoonChange createFromParcel(Parcel in)
		{
			return new NoonChange(in);
		}

		public NoonChange[] newArray(int size)
		{
			return (new NoonChange[size]);
		}

	};

	protected NoonChange(Parcel in)
	{
		this.guid = ((String) in.readValue((String.class.getClassLoader())));
		this.tid = ((Long) in.readValue((Long.class.getClassLoader())));
		// readList adds to the existing list rather than creating one, so this step depends on the
		// field initializer having already run, which it has because initializers run before the
		// constructor body.
		in.readList(this.fields, (NoonField.class.getClassLoader()));
	}

	public NoonChange()
	{
	}

	public NoonChange(String guid, Long tid, List<NoonField> fields)
	{
		super();
		this.guid = guid;
		this.tid = tid;
		this.fields = fields;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public Long getTid()
	{
		return tid;
	}

	public void setTid(Long tid)
	{
		this.tid = tid;
	}

	public List<NoonField> getFields()
	{
		return fields;
	}

	public void setFields(List<NoonField> fields)
	{
		this.fields = fields;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(guid).append(tid).append(fields).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if ((other instanceof NoonChange) == false)
		{
			return false;
		}
		NoonChange rhs = ((NoonChange) other);
		return new EqualsBuilder().append(guid, rhs.guid).append(tid, rhs.tid).append(fields, rhs.fields).isEquals();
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
		dest.writeValue(tid);
		dest.writeList(fields);
	}

}
