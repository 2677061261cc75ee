/*
 * Holds one space's state as sent in JSON: Gson fills each field from the key named in its
 * @SerializedName, and @Valid lets bean validation descend into the nested lines, schedule,
 * scenes, devices, subspaces and settings. The same state can pass between Android components as a
 * Parcel. writeToParcel writes the fourteen fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in exactly that order. equals and hashCode use the same
 * fourteen fields, so instances built from identical data compare equal and hash alike.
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

public class NoonSpace implements Parcelable
{

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * Boxed Booleans stay null when the JSON lacks the key, so callers must check for null before
     * unboxing.
     */
    @SerializedName("occupancyDetected")
    @Expose
    private Boolean occupancyDetected;
    @SerializedName("lightingConfigModified")
    @Expose
    private Boolean lightingConfigModified;
    /**
     * Starts as an empty list, so a JSON-decoded instance without this key has no null here and
     * the Parcel constructor has a list to fill. The same holds for scenes, devices, subspaces and
     * settings.
     */
    @SerializedName("lines")
    @Expose
    @Valid
    private List<NoonLine> lines = new ArrayList<NoonLine>();
    @SerializedName("lightsOn")
    @Expose
    private Boolean lightsOn;
    /**
     * A whole NoonScene object, unlike NoonStructure, whose activeScene is a plain String.
     */
    @SerializedName("activeScene")
    @Expose
    private NoonScene activeScene;
    @SerializedName("activeSceneSchedule")
    @Expose
    @Valid
    private NoonActiveSceneSchedule activeSceneSchedule;
    @SerializedName("scenes")
    @Expose
    @Valid
    private List<NoonScene> scenes = new ArrayList<NoonScene>();
    @SerializedName("devices")
    @Expose
    @Valid
    private List<NoonDevice> devices = new ArrayList<NoonDevice>();
    @SerializedName("subspaces")
    @Expose
    @Valid
    private List<NoonArea> subspaces = new ArrayList<NoonArea>();
    @SerializedName("settings")
    @Expose
    @Valid
    private List<NoonSpaceSetting> settings = new ArrayList<NoonSpaceSetting>();

    /**
     * Gson calls this no-argument constructor, so the field initializers run before the JSON
     * values are set.
     */
    public NoonSpace ()
    {

    }

    /**
     * Reads must follow the exact order writeToParcel uses; swapping two would put values in the
     * wrong fields or fail on a cast.
     */
    protected NoonSpace (final Parcel in)
    {
        name = ((String) in.readValue((String.class.getClassLoader())));
        guid = ((String) in.readValue((String.class.getClassLoader())));
        icon = ((String) in.readValue((String.class.getClassLoader())));
        type = ((String) in.readValue((String.class.getClassLoader())));
        occupancyDetected = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        lightingConfigModified = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        // readList adds the parceled elements to the list the initializer already created, so that
        // initializer must stay; a list written as null reads back as this empty list.
        in.readList(lines, NoonLine.class.getClassLoader());
        lightsOn = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        activeScene = ((NoonScene) in.readValue((NoonScene.class.getClassLoader())));
        activeSceneSchedule = ((NoonActiveSceneSchedule) in.readValue((NoonActiveSceneSchedule.class.getClassLoader())));
        in.readList(scenes, NoonScene.class.getClassLoader());
        in.readList(devices, NoonDevice.class.getClassLoader());
        in.readList(subspaces, NoonArea.class.getClassLoader());
        in.readList(settings, NoonSpaceSetting.class.getClassLoader());
    }

    /**
     * Stores each argument as given, including the list references, so the caller's later changes
     * to those lists show here, and a null list replaces the empty default.
     */
    public NoonSpace (final String name, final String guid, final String icon, final String type, final Boolean occupancyDetected, final Boolean lightingConfigModified, final List<NoonLine> lines, final Boolean lightsOn, final NoonScene activeScene, final NoonActiveSceneSchedule activeSceneSchedule, final List<NoonScene> scenes, final List<NoonDevice> devices, final List<NoonArea> subspaces, final List<NoonSpaceSetting> settings)
    {
        super();
        this.name = name;
        this.guid = guid;
        this.icon = icon;
        this.type = type;
        this.occupancyDetected = occupancyDetected;
        this.lightingConfigModified = lightingConfigModified;
        this.lines = lines;
        this.lightsOn = lightsOn;
        this.activeScene = activeScene;
        this.activeSceneSchedule = activeSceneSchedule;
        this.scenes = scenes;
        this.devices = devices;
        this.subspaces = subspaces;
        this.settings = settings;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (final String name)
    {
        this.name = name;
    }

    public String getGuid ()
    {
        return guid;
    }

    public void setGuid (final String guid)
    {
        this.guid = guid;
    }

    public String getIcon ()
    {
        return icon;
    }

    public void setIcon (final String icon)
    {
        this.icon = icon;
    }

    public String getType ()
    {
        return type;
    }

    public void setType (final String type)
    {
        this.type = type;
    }

    public Boolean getOccupancyDetected ()
    {
        return occupancyDetected;
    }

    public void setOccupancyDetected (final Boolean occupancyDetected)
    {
        this.occupancyDetected = occupancyDetected;
    }

    public Boolean getLightingConfigModified ()
    {
        return lightingConfigModified;
    }

    public void setLightingConfigModified (final Boolean lightingConfigModified)
    {
        this.lightingConfigModified = lightingConfigModified;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this object's equals and
     * hashCode.
     */
    public List<NoonLine> getLines ()
    {
        return lines;
    }

    public void setLines (final List<NoonLine> lines)
    {
        this.lines = lines;
    }

    /**
     * Positions 0..n-1 of this space's lines (empty without lines).
     */
    public List<Integer> getLineIndices ()
    {
        // Builds a fresh list on each call by counting up to lines.size(): with three lines the
        // loop adds 0, 1 and 2 and stops when i reaches 3. The null check in the loop condition
        // ends the loop before its first pass when lines is null.
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; lines != null && i < lines.size(); i++) {
            indices.add(i);
        }
        return indices;
    }

    public Boolean getLightsOn ()
    {
        return lightsOn;
    }

    public void setLightsOn (final Boolean lightsOn)
    {
        this.lightsOn = lightsOn;
    }

    public NoonScene getActiveScene ()
    {
        return activeScene;
    }

    public void setActiveScene (final NoonScene activeScene)
    {
        this.activeScene = activeScene;
    }

    public NoonActiveSceneSchedule getActiveSceneSchedule ()
    {
        return activeSceneSchedule;
    }

    public void setActiveSceneSchedule (final NoonActiveSceneSchedule activeSceneSchedule)
    {
        this.activeSceneSchedule = activeSceneSchedule;
    }

    public List<NoonScene> getScenes ()
    {
        return scenes;
    }

    public void setScenes (final List<NoonScene> scenes)
    {
        this.scenes = scenes;
    }

    public List<NoonDevice> getDevices ()
    {
        return devices;
    }

    public void setDevices (final List<NoonDevice> devices)
    {
        this.devices = devices;
    }

    public List<NoonArea> getSubspaces ()
    {
        return subspaces;
    }

    public void setSubspaces (final List<NoonArea> subspaces)
    {
        this.subspaces = subspaces;
    }

    public List<NoonSpaceSetting> getSettings ()
    {
        return settings;
    }

    public void setSettings (final List<NoonSpaceSetting> settings)
    {
        this.settings = settings;
    }

    @Override
    public String toString ()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode ()
    {
        // Uses the same fields as equals, which keeps equal objects on the same hash. Lists hash
        // by element in order.
        return new HashCodeBuilder().append(name).append(guid).append(icon).append(type).append(occupancyDetected).append(lightingConfigModified).append(lines).append(lightsOn).append(activeScene).append(activeSceneSchedule).append(scenes).append(devices).append(subspaces).append(settings).toHashCode();
    }

    @Override
    public boolean equals (final Object other)
    {
        if (other == this)
        {
            return true;
        }
        // instanceof is false for null, so no separate null check is needed.
        if (!(other instanceof NoonSpace))
        {
            return false;
        }
        final NoonSpace rhs = ((NoonSpace) other);
        // Lists compare element by element in order, so the same scenes in another order make two
        // spaces unequal.
        return new EqualsBuilder().append(name, rhs.name).append(guid, rhs.guid).append(icon, rhs.icon).append(type, rhs.type).append(occupancyDetected, rhs.occupancyDetected).append(lightingConfigModified, rhs.lightingConfigModified).append(lines, rhs.lines).append(lightsOn, rhs.lightsOn).append(activeScene, rhs.activeScene).append(activeSceneSchedule, rhs.activeSceneSchedule).append(scenes, rhs.scenes).append(devices, rhs.devices).append(subspaces, rhs.subspaces).append(settings, rhs.settings).isEquals();
    }

    @Override
    public int describeContents ()
    {
        return 0;
    }

    @Override
    public void writeToParcel (final Parcel dest, final int flags)
    {
        // This order is the contract the Parcel constructor reads by. Any new field must be
        // written and read at the same position in both.
        dest.writeValue(name);
        dest.writeValue(guid);
        dest.writeValue(icon);
        dest.writeValue(type);
        dest.writeValue(occupancyDetected);
        dest.writeValue(lightingConfigModified);
        dest.writeList(lines);
        dest.writeValue(lightsOn);
        dest.writeValue(activeScene);
        dest.writeValue(activeSceneSchedule);
        dest.writeList(scenes);
        dest.writeList(devices);
        dest.writeList(subspaces);
        dest.writeList(settings);
    }

    /**
     * Android finds this field by the name CREATOR when unparceling, including for each element of
     * NoonStructure's spaces list.
     */
    public static final Parcelable.Creator<NoonSpace> CREATOR = new Parcelable.Creator<NoonSpace>()
    {
        @Override
        public NoonSpace createFromParcel (final Parcel in)
        {
            return new NoonSpace(in);
        }

        @Override
        public NoonSpace[] newArray (final int size)
        {
            return new NoonSpace[size];
        }
    };

}
