/*
 * Carries two strings that Gson maps to the JSON keys structure and scene, and lets Android pass
 * them between components as a Parcelable. writeToParcel writes structure then scene, and the
 * parcel constructor reads them in that order; equals and hashCode compare both.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class NoonChangeWholeHomeSceneRequest implements Parcelable
{

	@Expose
	@SerializedName("structure")
	private String structure;
	@Expose
	@SerializedName("scene")
	private String scene;
	public final static Parcelable.Creator<NoonChangeWholeHomeSceneRequest> CREATOR =
			new Creator<NoonChangeWholeHomeSceneRequest>()
			{

				@SuppressWarnings({
						"unchecked"
				})
				public NoonChangeWholeHomeSceneRequest createFromParcel(Parcel in)
				{
					return new NoonChangeWholeHomeSceneRequest(in);
				}

				public NoonChangeWholeHomeSceneRequest[] newArray(int size)
				{
					return (new NoonChangeWholeHomeSceneRequest[size]);
				}

			};

	protected NoonChangeWholeHomeSceneRequest(Parcel in)
	{
		// Both values are Strings, so reading them in the wrong order would not throw; it would
		// swap structure and scene without any error.
		this.structure = ((String) in.readValue((String.class.getClassLoader())));
		this.scene = ((String) in.readValue((String.class.getClassLoader())));
	}

	public NoonChangeWholeHomeSceneRequest()
	{
	}

	public NoonChangeWholeHomeSceneRequest(String structure, String scene)
	{
		super();
		this.structure = structure;
		this.scene = scene;
	}

	public String getStructure()
	{
		return structure;
	}

	public void setStructure(String structure)
	{
		this.structure = structure;
	}

	public String getScene()
	{
		return scene;
	}

	public void setScene(String scene)
	{
		this.scene = scene;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode()
	{
		// Starting from 17 and multiplying by 37 for each append, two null fields give 17 * 37 *
		// 37 = 23273; a non-null String adds its own hashCode after each multiply.
		return new HashCodeBuilder().append(structure).append(scene).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if ((other instanceof NoonChangeWholeHomeSceneRequest) == false)
		{
			return false;
		}
		NoonChangeWholeHomeSceneRequest rhs = ((NoonChangeWholeHomeSceneRequest) other);
		return new EqualsBuilder().append(structure, rhs.structure).append(scene, rhs.scene).isEquals();
	}

	@Override
	public int describeContents()
	{
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(structure);
		dest.writeValue(scene);
	}

}
