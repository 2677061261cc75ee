/*
 * Holds one structure's data as sent in JSON, including its list of NoonSpace objects, vacation
 * and night-light modes, scene schedules and whole-home scenes. Gson maps fields by their
 * @SerializedName keys, and @Valid carries bean validation into the nested objects. The object can
 * cross Android component boundaries as a Parcel: writeToParcel and the Parcel constructor handle
 * the twelve fields in one shared order, and each nested NoonSpace is parceled through its own
 * writeToParcel and CREATOR. equals and hashCode cover the same twelve fields.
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

public class NoonStructure implements Parcelable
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
    /**
     * Each element is a full NoonSpace, so parceling this list writes every space with all of its
     * own nested lists.
     */
    @SerializedName("spaces")
    @Expose
    @Valid
    private List<NoonSpace> spaces = new ArrayList<NoonSpace>();
    @SerializedName("timezone")
    @Expose
    private String timezone;
    @SerializedName("zipcode")
    @Expose
    private String zipcode;
    @SerializedName("vacationMode")
    @Expose
    @Valid
    private NoonVacationMode vacationMode;
    @SerializedName("nightLightMode")
    @Expose
    @Valid
    private NoonNightLightMode nightLightMode;
    @SerializedName("sceneSchedules")
    @Expose
    @Valid
    private List<NoonSceneSchedule> sceneSchedules = new ArrayList<NoonSceneSchedule>();
    /**
     * Kept as a String here, while NoonSpace keeps its active scene as a NoonScene object.
     */
    @SerializedName("activeScene")
    @Expose
    private String activeScene;
    @SerializedName("sceneOrder")
    @Expose
    private String sceneOrder;
    @SerializedName("scenes")
    @Expose
    @Valid
    private List<NoonWholeHomeScene> scenes = new ArrayList<NoonWholeHomeScene>();

    /**
     * Gson uses this constructor, so the list initializers give empty lists for keys the JSON
     * lacks.
     */
    public NoonStructure ()
    {

    }

    /**
     * Must read in the same order writeToParcel writes. Reading spaces with NoonSpace's class
     * loader lets the Parcel find NoonSpace.CREATOR for each element.
     */
    protected NoonStructure (final Parcel in)
    {
        name = ((String) in.readValue((String.class.getClassLoader())));
        guid = ((String) in.readValue((String.class.getClassLoader())));
        icon = ((String) in.readValue((String.class.getClassLoader())));
        // Adds to the empty list made by the field initializer; without that list there would be
        // nothing to fill.
        in.readList(spaces, NoonSpace.class.getClassLoader());
        timezone = ((String) in.readValue((String.class.getClassLoader())));
        zipcode = ((String) in.readValue((String.class.getClassLoader())));
        vacationMode = ((NoonVacationMode) in.readValue((NoonVacationMode.class.getClassLoader())));
        nightLightMode = ((NoonNightLightMode) in.readValue((NoonNightLightMode.class.getClassLoader())));
        in.readList(sceneSchedules, NoonSceneSchedule.class.getClassLoader());
        activeScene = ((String) in.readValue((String.class.getClassLoader())));
        sceneOrder = ((String) in.readValue((String.class.getClassLoader())));
        in.readList(scenes, NoonWholeHomeScene.class.getClassLoader());
    }

    /**
     * Keeps the caller's list references as given, with no copy, and a null argument replaces the
     * empty default.
     */
    public NoonStructure (final String name, final String guid, final String icon, final List<NoonSpace> spaces, final String timezone, final String zipcode, final NoonVacationMode vacationMode, final NoonNightLightMode nightLightMode, final List<NoonSceneSchedule> sceneSchedules, final String activeScene, final String sceneOrder, final List<NoonWholeHomeScene> scenes)
    {
        super();
        this.name = name;
        this.guid = guid;
        this.icon = icon;
        this.spaces = spaces;
        this.timezone = timezone;
        this.zipcode = zipcode;
        this.vacationMode = vacationMode;
        this.nightLightMode = nightLightMode;
        this.sceneSchedules = sceneSchedules;
        this.activeScene = activeScene;
        this.sceneOrder = sceneOrder;
        this.scenes = scenes;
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

    /**
     * Returns the live list, so changes through it alter this structure's equals and hashCode.
     */
    public List<NoonSpace> getSpaces ()
    {
        return spaces;
    }

    public void setSpaces (final List<NoonSpace> spaces)
    {
        this.spaces = spaces;
    }

    public String getTimezone ()
    {
        return timezone;
    }

    public void setTimezone (final String timezone)
    {
        this.timezone = timezone;
    }

    public String getZipcode ()
    {
        return zipcode;
    }

    public void setZipcode (final String zipcode)
    {
        this.zipcode = zipcode;
    }

    public NoonVacationMode getVacationMode ()
    {
        return vacationMode;
    }

    public void setVacationMode (final NoonVacationMode vacationMode)
    {
        this.vacationMode = vacationMode;
    }

    public NoonNightLightMode getNightLightMode ()
    {
        return nightLightMode;
    }

    public void setNightLightMode (final NoonNightLightMode nightLightMode)
    {
        this.nightLightMode = nightLightMode;
    }

    public List<NoonSceneSchedule> getSceneSchedules ()
    {
        return sceneSchedules;
    }

    public void setSceneSchedules (final List<NoonSceneSchedule> sceneSchedules)
    {
        this.sceneSchedules = sceneSchedules;
    }

    public String getActiveScene ()
    {
        return activeScene;
    }

    public void setActiveScene (final String activeScene)
    {
        this.activeScene = activeScene;
    }

    public String getSceneOrder ()
    {
        return sceneOrder;
    }

    public void setSceneOrder (final String sceneOrder)
    {
        this.sceneOrder = sceneOrder;
    }

    public List<NoonWholeHomeScene> getScenes ()
    {
        return scenes;
    }

    public void setScenes (final List<NoonWholeHomeScene> scenes)
    {
        this.scenes = scenes;
    }

    @Override
    public String toString ()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode ()
    {
        // Hashes the same fields equals compares. Hashing spaces walks every nested NoonSpace, so
        // its cost grows with the whole tree.
        return new HashCodeBuilder().append(name).append(guid).append(icon).append(spaces).append(timezone).append(zipcode).append(vacationMode).append(nightLightMode).append(sceneSchedules).append(activeScene).append(sceneOrder).append(scenes).toHashCode();
    }

    @Override
    public boolean equals (final Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof NoonStructure))
        {
            return false;
        }
        final NoonStructure rhs = ((NoonStructure) other);
        // Two structures are equal only when every field matches, including lists that match
        // element by element in order.
        return new EqualsBuilder().append(name, rhs.name).append(guid, rhs.guid).append(icon, rhs.icon).append(spaces, rhs.spaces).append(timezone, rhs.timezone).append(zipcode, rhs.zipcode).append(vacationMode, rhs.vacationMode).append(nightLightMode, rhs.nightLightMode).append(sceneSchedules, rhs.sceneSchedules).append(activeScene, rhs.activeScene).append(sceneOrder, rhs.sceneOrder).append(scenes, rhs.scenes).isEquals();
    }

    @Override
    public int describeContents ()
    {
        return 0;
    }

    @Override
    public void writeToParcel (final Parcel dest, final int flags)
    {
        dest.writeValue(name);
        dest.writeValue(guid);
        dest.writeValue(icon);
        // Written fourth, matching the position at which the Parcel constructor reads spaces.
        dest.writeList(spaces);
        dest.writeValue(timezone);
        dest.writeValue(zipcode);
        dest.writeValue(vacationMode);
        dest.writeValue(nightLightMode);
        dest.writeList(sceneSchedules);
        dest.writeValue(activeScene);
        dest.writeValue(sceneOrder);
        dest.writeList(scenes);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild a NoonStructure from a Parcel.
     */
    public static final Parcelable.Creator<NoonStructure> CREATOR = new Parcelable.Creator<NoonStructure>()
    {
        @Override
        public NoonStructure createFromParcel (final Parcel in)
        {
            return new NoonStructure(in);
        }

        @Override
        public NoonStructure[] newArray (final int size)
        {
            return new NoonStructure[size];
        }
    };

}
