/*
 * Holds four values that Gson fills from the JSON keys subject, data, issuer and notAfter, and
 * lets Android pass them between components as a Parcelable. The parcel constructor reads the
 * values back in the same order writeToParcel writes them. equals and hashCode both cover the same
 * four fields, so equal objects hash alike.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonCertificate implements Parcelable
{

	@Expose
	@SerializedName("subject")
	private String subject;
	@Expose
	@SerializedName("data")
	private String data;
	@Expose
	@SerializedName("issuer")
	private String issuer;
	/**
	 * Typed as Object so any JSON shape is accepted; Gson then stores its default type for that
	 * value, such as a String for a JSON string or a Double for a number, and writeValue must be
	 * able to write that runtime type.
	 */
	@Expose
	@SerializedName("notAfter")
	private Object notAfter;
	public final static Parcelable.Creator<NoonCertificate> CREATOR = new Creator<NoonCertificate>()
	{

		@SuppressWarnings({
				"unchecked"
		})
		public NoonCertificate createFromParcel(Parcel in)
		{
			return new NoonCertificate(in);
		}

		public NoonCertificate[] newArray(int size)
		{
			return (new NoonCertificate[size]);
		}

	};

	protected NoonCertificate(Parcel in)
	{
		// Order must mirror writeToParcel: subject, data, issuer, notAfter; reading in another
		// order would put a value into the wrong field or fail the String cast.
		this.subject = ((String) in.readValue((String.class.getClassLoader())));
		this.data = ((String) in.readValue((String.class.getClassLoader())));
		this.issuer = ((String) in.readValue((String.class.getClassLoader())));
		this.notAfter = ((Object) in.readValue((Object.class.getClassLoader())));
	}

	public NoonCertificate()
	{
	}

	public NoonCertificate(String subject, String data, String issuer, Object notAfter)
	{
		super();
		this.subject = subject;
		this.data = data;
		this.issuer = issuer;
		this.notAfter = notAfter;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	public Object getNotAfter()
	{
		return notAfter;
	}

	public void setNotAfter(Object notAfter)
	{
		this.notAfter = notAfter;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode()
	{
		// With the default seeds 17 and 37 and every field null, each null append multiplies by
		// 37, giving 17 * 37^4 = 31860737.
		return new HashCodeBuilder().append(subject).append(data).append(issuer).append(notAfter).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if ((other instanceof NoonCertificate) == false)
		{
			return false;
		}
		NoonCertificate rhs = ((NoonCertificate) other);
		return new EqualsBuilder().append(subject, rhs.subject).append(data, rhs.data).append(issuer, rhs.issuer)
				.append(notAfter, rhs.notAfter).isEquals();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(subject);
		dest.writeValue(data);
		dest.writeValue(issuer);
		dest.writeValue(notAfter);
	}

}
