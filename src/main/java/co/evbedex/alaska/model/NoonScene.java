/*
 * Holds one lighting scene in the shape Gson reads from and writes to JSON, and moves it between
 * Android components as a Parcelable. Gson fills the fields through the no-argument constructor,
 * using the key in each @SerializedName. The Parcel constructor and writeToParcel carry the same
 * ten fields in one fixed order. The list of light levels is nested and travels with the scene in
 * both paths. equals and hashCode compare every field, so two scenes that differ in any single
 * value, including null against a set value, are unequal.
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

public class NoonScene implements Parcelable
{
	@SerializedName("guid")
	@Expose
	private String guid;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("icon")
	@Expose
	private String icon;
	@SerializedName("isActive")
	@Expose
	private Boolean isActive;
	/**
	 * Starts as an empty list so that the Parcel constructor has a list for readList to fill; the
	 * ten-argument constructor and setLightLevels replace it with whatever is passed, including
	 * null.
	 */
	@SerializedName("lightLevels")
	@Expose
	@Valid
	private List<NoonLightLevel> lightLevels = new ArrayList<>();
	@SerializedName("transitionOn")
	@Expose
	private Long transitionOn;
	@SerializedName("transitionOff")
	@Expose
	private Long transitionOff;
	@SerializedName("hidden")
	@Expose
	private Boolean hidden;
	@SerializedName("motionActivated")
	@Expose
	private Boolean motionActivated;
	@SerializedName("type")
	@Expose
	private String type;

	/**
	 * No args constructor for use in serialization
	 */
	public NoonScene()
	{
	}

	/**
	 * @param transitionOff
	 * @param guid
	 * @param lightLevels
	 * @param icon
	 * @param type
	 * @param isActive
	 * @param motionActivated
	 * @param hidden
	 * @param name
	 * @param transitionOn
	 */
	public NoonScene(String guid, String name, String icon, Boolean isActive,
					 List<NoonLightLevel> lightLevels, Long transitionOn, Long transitionOff, Boolean hidden,
					 Boolean motionActivated, String type)
	{
		// Each field is assigned as given, with no null or range checks, so every boxed field may
		// stay null.
		this.guid = guid;
		this.name = name;
		this.icon = icon;
		this.isActive = isActive;
		// Stores the caller's list itself, so later changes the caller makes to that list show up
		// in this scene and in its hashCode.
		this.lightLevels = lightLevels;
		this.transitionOn = transitionOn;
		this.transitionOff = transitionOff;
		this.hidden = hidden;
		this.motionActivated = motionActivated;
		this.type = type;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. A Parcel holds no field
	 * names, so reordering either side, or adding a field to only one side, shifts every later
	 * value into the wrong field or fails on the cast.
	 */
	protected NoonScene(Parcel in)
	{
		// readValue returns null when writeValue was given null, so missing values survive a round
		// trip as null rather than turning into defaults.
		guid = (String) in.readValue(String.class.getClassLoader());
		name = (String) in.readValue(String.class.getClassLoader());
		icon = (String) in.readValue(String.class.getClassLoader());
		isActive = (Boolean) in.readValue(Boolean.class.getClassLoader());
		// Appends into the list created by the field initialiser, which runs before this
		// constructor body; the class loader lets each element be rebuilt as NoonLightLevel.
		in.readList(lightLevels, NoonLightLevel.class.getClassLoader());
		transitionOn = (Long) in.readValue(Long.class.getClassLoader());
		transitionOff = (Long) in.readValue(Long.class.getClassLoader());
		hidden = (Boolean) in.readValue(Boolean.class.getClassLoader());
		motionActivated = (Boolean) in.readValue(Boolean.class.getClassLoader());
		type = (String) in.readValue(String.class.getClassLoader());
	}

	/**
	 * Android looks up this public static field by name to rebuild a NoonScene from a Parcel, both
	 * directly and when a scene is nested inside another object written with writeValue.
	 */
	public static final Creator<NoonScene> CREATOR = new Creator<NoonScene>()
	{
		public NoonScene createFromParcel(Parcel parcel)
		{
			return new NoonScene(parcel);
		}

		public NoonScene[] newArray(int size)
		{
			return new NoonScene[size];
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
	 * @return The icon
	 */
	public String getIcon()
	{
		return icon;
	}

	/**
	 * @param icon The icon
	 */
	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	/**
	 * @return The isActive
	 */
	public Boolean getIsActive()
	{
		return isActive;
	}

	/**
	 * @param isActive The isActive
	 */
	public void setIsActive(Boolean isActive)
	{
		this.isActive = isActive;
	}

	/**
	 * @return The lightLevels
	 */
	public List<NoonLightLevel> getLightLevels()
	{
		// Returns the stored list rather than a copy, so adding or removing levels through it
		// changes this scene.
		return lightLevels;
	}

	/**
	 * @param lightLevels The lightLevels
	 */
	public void setLightLevels(List<NoonLightLevel> lightLevels)
	{
		this.lightLevels = lightLevels;
	}

	/**
	 * @return The transitionOn
	 */
	public Long getTransitionOn()
	{
		return transitionOn;
	}

	/**
	 * @param transitionOn The transitionOn
	 */
	public void setTransitionOn(Long transitionOn)
	{
		this.transitionOn = transitionOn;
	}

	/**
	 * @return The transitionOff
	 */
	public Long getTransitionOff()
	{
		return transitionOff;
	}

	/**
	 * @param transitionOff The transitionOff
	 */
	public void setTransitionOff(Long transitionOff)
	{
		this.transitionOff = transitionOff;
	}

	/**
	 * @return The hidden
	 */
	public Boolean getHidden()
	{
		return hidden;
	}

	/**
	 * @param hidden The hidden
	 */
	public void setHidden(Boolean hidden)
	{
		this.hidden = hidden;
	}

	/**
	 * @return The motionActivated
	 */
	public Boolean getMotionActivated()
	{
		return motionActivated;
	}

	/**
	 * @param motionActivated The motionActivated
	 */
	public void setMotionActivated(Boolean motionActivated)
	{
		this.motionActivated = motionActivated;
	}

	/**
	 * @return The type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @param type The type
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode()
	{
		// Appends the same fields, in the same order, that equals compares, which keeps equal
		// scenes at equal hash codes; a field added to one method must be added to the other.
		// Every field is mutable, so changing a scene after putting it in a HashSet, or using it
		// as a HashMap key, makes it unfindable there.
		return new HashCodeBuilder().append(guid)
				.append(name)
				.append(icon)
				.append(isActive)
				.append(lightLevels)
				.append(transitionOn)
				.append(transitionOff)
				.append(hidden)
				.append(motionActivated)
				.append(type)
				.toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		// Rejects null and any other class; an instance of a subclass passes this test.
		if (!(other instanceof NoonScene))
		{
			return false;
		}
		NoonScene rhs = ((NoonScene) other);
		// Compares each pair with equals on the objects, so two light-level lists match only when
		// they hold equal levels in the same order.
		return new EqualsBuilder().append(guid, rhs.guid)
				.append(name, rhs.name)
				.append(icon, rhs.icon)
				.append(isActive, rhs.isActive)
				.append(lightLevels, rhs.lightLevels)
				.append(transitionOn, rhs.transitionOn)
				.append(transitionOff, rhs.transitionOff)
				.append(hidden, rhs.hidden)
				.append(motionActivated, rhs.motionActivated)
				.append(type, rhs.type)
				.isEquals();
	}

	@Override
	public int describeContents()
	{
		// Zero tells Android that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order here is the contract that the Parcel constructor reads against.
		dest.writeValue(guid);
		dest.writeValue(name);
		dest.writeValue(icon);
		dest.writeValue(isActive);
		dest.writeList(lightLevels);
		dest.writeValue(transitionOn);
		dest.writeValue(transitionOff);
		dest.writeValue(hidden);
		dest.writeValue(motionActivated);
		dest.writeValue(type);
	}
}
