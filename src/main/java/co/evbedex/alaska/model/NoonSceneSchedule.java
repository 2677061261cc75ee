/*
 * Pairs a scene and a space with an on time, an off time and a list of day numbers, under a name
 * and an enabled flag, in the shape Gson maps to and from JSON. The nested NoonScene and
 * NoonSchedule objects are carried whole. Each one is written into a Parcel with writeValue and
 * rebuilt through its own CREATOR. Reading and writing the Parcel follow one shared field order,
 * and equals and hashCode cover all eight fields.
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

public class NoonSceneSchedule implements Parcelable
{
	@SerializedName("guid")
	@Expose
	private String guid;
	@SerializedName("name")
	@Expose
	private String name;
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
	private List<Long> daysOfWeek = new ArrayList<>();
	@SerializedName("space")
	@Expose
	private NoonSpace space;
	@SerializedName("scene")
	@Expose
	private NoonScene scene;

	/**
	 * No args constructor for use in serialization
	 *
	 */
	public NoonSceneSchedule() {
	}

	/**
	 *
	 * @param offTime
	 * @param name
	 * @param enabled
	 * @param guid
	 * @param scene
	 * @param space
	 * @param onTime
	 */
	public NoonSceneSchedule(String guid, String name, Boolean enabled,
							 NoonSchedule onTime, NoonSchedule offTime, List<Long> daysOfWeek,
							 NoonSpace space, NoonScene scene) {
		// Values are stored as passed; no check ties onTime to offTime or limits the day numbers.
		this.guid = guid;
		this.name = name;
		this.enabled = enabled;
		this.onTime = onTime;
		this.offTime = offTime;
		this.daysOfWeek = daysOfWeek;
		this.space = space;
		this.scene = scene;
	}

	/**
	 * Mirrors writeToParcel field by field. Because onTime and offTime share a type, swapping
	 * their two reads would compile and run yet silently exchange the times.
	 */
	protected NoonSceneSchedule(Parcel in) {
		guid = (String) in.readValue(String.class.getClassLoader());
		name = (String) in.readValue(String.class.getClassLoader());
		enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
		// The NoonSchedule class loader lets readValue find that class and call its CREATOR to
		// rebuild the nested schedule; a null written on the other side comes back as null.
		onTime = (NoonSchedule) in.readValue(NoonSchedule.class.getClassLoader());
		offTime = (NoonSchedule) in.readValue(NoonSchedule.class.getClassLoader());
		// Fills the initialised list; the elements come back as Long values in the order they were
		// written.
		in.readList(daysOfWeek, Long.class.getClassLoader());
		space = (NoonSpace) in.readValue(NoonSpace.class.getClassLoader());
		// Rebuilds the whole nested scene, including its light levels, through NoonScene's own
		// Parcel constructor.
		scene = (NoonScene) in.readValue(NoonScene.class.getClassLoader());
	}

	public static final Creator<NoonSceneSchedule> CREATOR = new Creator<NoonSceneSchedule>()
    {
        public NoonSceneSchedule createFromParcel(Parcel parcel)
        {
            return new NoonSceneSchedule(parcel);
        }

        public NoonSceneSchedule[] newArray(int size)
        {
            return new NoonSceneSchedule[size];
        }
    };

	/**
	 *
	 * @return
	 *     The guid
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 *
	 * @param guid
	 *     The guid
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 *
	 * @return
	 *     The name
	 */
	public String getName() {
		return name;
	}

	/**
	 *
	 * @param name
	 *     The name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 *
	 * @return
	 *     The enabled
	 */
	public Boolean getEnabled() {
		return enabled;
	}

	/**
	 *
	 * @param enabled
	 *     The enabled
	 */
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 *
	 * @return
	 *     The onTime
	 */
	public NoonSchedule getOnTime() {
		return onTime;
	}

	/**
	 *
	 * @param onTime
	 *     The onTime
	 */
	public void setOnTime(NoonSchedule onTime) {
		this.onTime = onTime;
	}

	/**
	 *
	 * @return
	 *     The offTime
	 */
	public NoonSchedule getOffTime() {
		return offTime;
	}

	/**
	 *
	 * @param offTime
	 *     The offTime
	 */
	public void setOffTime(NoonSchedule offTime) {
		this.offTime = offTime;
	}

	/**
	 *
	 * @return
	 *     The daysOfWeek
	 */
	public List<Long> getDaysOfWeek() {
		// Returns the live list, so callers can change this schedule's days through it.
		return daysOfWeek;
	}

	/**
	 *
	 * @param daysOfWeek
	 *     The daysOfWeek
	 */
	public void setDaysOfWeek(List<Long> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	/**
	 *
	 * @return
	 *     The space
	 */
	public NoonSpace getSpace() {
		return space;
	}

	/**
	 *
	 * @param space
	 *     The space
	 */
	public void setSpace(NoonSpace space) {
		this.space = space;
	}

	/**
	 *
	 * @return
	 *     The scene
	 */
	public NoonScene getScene() {
		return scene;
	}

	/**
	 *
	 * @param scene
	 *     The scene
	 */
	public void setScene(NoonScene scene) {
		this.scene = scene;
	}

	@Override
	public String toString() {
		// reflectionToString prints each field through its own toString, so the nested scene and
		// both schedules appear in full.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares; each nested object contributes its
		// own hashCode.
		return new HashCodeBuilder().append(guid).append(name).append(enabled).append(onTime).append(offTime).append(daysOfWeek).append(space).append(scene).toHashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if ((other instanceof NoonSceneSchedule) == false) {
			return false;
		}
		NoonSceneSchedule rhs = ((NoonSceneSchedule) other);
		// The nested space, scene and schedules are compared with their own equals, so two
		// schedules with identical times but different scene objects are unequal.
		return new EqualsBuilder().append(guid, rhs.guid).append(name, rhs.name).append(enabled, rhs.enabled).append(onTime, rhs.onTime).append(offTime, rhs.offTime).append(daysOfWeek, rhs.daysOfWeek).append(space, rhs.space).append(scene, rhs.scene).isEquals();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(guid);
		dest.writeValue(name);
		dest.writeValue(enabled);
		dest.writeValue(onTime);
		dest.writeValue(offTime);
		// Written between offTime and space; the Parcel constructor must read the list at this
		// same position.
		dest.writeList(daysOfWeek);
		dest.writeValue(space);
		dest.writeValue(scene);
	}

}
