/*
 * Holds a request body for a structure: names, vacation and night-light switches with the spaces
 * each applies to, night-light on and off schedules, and location, timezone and icon strings, each
 * under the JSON key set by its Gson annotation. All fourteen fields are reference types, so any
 * of them can be null. Gson leaves null fields out of its output unless serializeNulls is set, so
 * a caller can send only the fields it fills in. writeToParcel writes the fields in declaration
 * order and the Parcel constructor reads them back in that same order, so a new field must be
 * added at the same position in both. equals and hashCode cover all fourteen fields.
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

public class NoonAlterStructureRequest implements Parcelable {

    /**
     * Declared as Object, so Gson has no target type when reading: a JSON string arrives as
     * String, a number as Double, and a JSON object as a map. When writing, Gson uses the runtime
     * type of whatever value was set.
     */
    @SerializedName("name")
    @Expose
    private Object name;
    /**
     * Same Object typing as name, under the hyphenated key "old-name".
     */
    @SerializedName("old-name")
    @Expose
    private Object old_name;
    /**
     * Boxed so that three states can be sent: true, false, or absent when left null.
     */
    @SerializedName("vacationOn")
    @Expose
    private Boolean vacationOn;
    /**
     * Starts as an empty list because the Parcel constructor appends into it with readList.
     */
    @SerializedName("vacationSpaces")
    @Expose
    @Valid
    private List<String> vacationSpaces = new ArrayList<String>();
    @SerializedName("nightLightOn")
    @Expose
    private Boolean nightLightOn;
    @SerializedName("nightLightSpaces")
    @Expose
    @Valid
    private List<String> nightLightSpaces = new ArrayList<String>();
    @SerializedName("nightLightTimeOn")
    @Expose
    private NoonScheduleRequest nightLightTimeOn;
    @SerializedName("nightLightTimeOff")
    @Expose
    private NoonScheduleRequest nightLightTimeOff;
    @SerializedName("timezone")
    @Expose
    private String timezone;
    @SerializedName("zipcode")
    @Expose
    private String zipcode;
    @SerializedName("geofenceCrossed")
    @Expose
    private String geofenceCrossed;
    @SerializedName("vacationOffCause")
    @Expose
    private String vacationOffCause;
    /**
     * Boxed like the other flags; a null value is not sent.
     */
    @SerializedName("entered")
    @Expose
    private Boolean entered;
    @SerializedName("icon")
    @Expose
    private String icon;

    /**
     * No args constructor for use in serialization
     *
     */
    public NoonAlterStructureRequest() {
    }

    /**
     * Takes every field by position. It has two Objects, three Booleans, two lists, two schedules
     * and five Strings, so swapping two arguments of the same type, such as timezone and zipcode,
     * compiles but mixes up the values. The lists are stored by reference, not copied.
     */
    public NoonAlterStructureRequest(Object name, Object old_name, Boolean vacationOn, List<String> vacationSpaces, Boolean nightLightOn, List<String> nightLightSpaces, NoonScheduleRequest nightLightTimeOn, NoonScheduleRequest nightLightTimeOff, String timezone, String zipcode, String geofenceCrossed, String vacationOffCause, Boolean entered, String icon) {
        this.name = name;
        this.old_name = old_name;
        this.vacationOn = vacationOn;
        this.vacationSpaces = vacationSpaces;
        this.nightLightOn = nightLightOn;
        this.nightLightSpaces = nightLightSpaces;
        this.nightLightTimeOn = nightLightTimeOn;
        this.nightLightTimeOff = nightLightTimeOff;
        this.timezone = timezone;
        this.zipcode = zipcode;
        this.geofenceCrossed = geofenceCrossed;
        this.vacationOffCause = vacationOffCause;
        this.entered = entered;
        this.icon = icon;
    }

    /**
     * @return The name
     */
    public Object getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(Object name) {
        this.name = name;
    }

    /**
     * @return The old_name
     */
    public Object getOld_name() {
        return old_name;
    }

    /**
     * @param old_name The old-name
     */
    public void setOld_name(Object old_name) {
        this.old_name = old_name;
    }

    /**
     * @return The vacationOn
     */
    public Boolean getVacationOn() {
        return vacationOn;
    }

    /**
     * @param vacationOn The vacationOn
     */
    public void setVacationOn(Boolean vacationOn) {
        this.vacationOn = vacationOn;
    }

    /**
     * @return The vacationSpaces
     */
    public List<String> getVacationSpaces() {
        return vacationSpaces;
    }

    /**
     * @param vacationSpaces The vacationSpaces
     */
    public void setVacationSpaces(List<String> vacationSpaces) {
        this.vacationSpaces = vacationSpaces;
    }

    /**
     * @return The nightLightOn
     */
    public Boolean getNightLightOn() {
        return nightLightOn;
    }

    /**
     * @param nightLightOn The nightLightOn
     */
    public void setNightLightOn(Boolean nightLightOn) {
        this.nightLightOn = nightLightOn;
    }

    /**
     * @return The nightLightSpaces
     */
    public List<String> getNightLightSpaces() {
        return nightLightSpaces;
    }

    /**
     * @param nightLightSpaces The nightLightSpaces
     */
    public void setNightLightSpaces(List<String> nightLightSpaces) {
        this.nightLightSpaces = nightLightSpaces;
    }

    /**
     * @return The nightLightTimeOn
     */
    public NoonScheduleRequest getNightLightTimeOn() {
        return nightLightTimeOn;
    }

    /**
     * @param nightLightTimeOn The nightLightTimeOn
     */
    public void setNightLightTimeOn(NoonScheduleRequest nightLightTimeOn) {
        this.nightLightTimeOn = nightLightTimeOn;
    }

    /**
     * @return The nightLightTimeOff
     */
    public NoonScheduleRequest getNightLightTimeOff() {
        return nightLightTimeOff;
    }

    /**
     * @param nightLightTimeOff The nightLightTimeOff
     */
    public void setNightLightTimeOff(NoonScheduleRequest nightLightTimeOff) {
        this.nightLightTimeOff = nightLightTimeOff;
    }

    /**
     * @return The timezone
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     * @param timezone The timezone
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * @return The zipcode
     */
    public String getZipcode() {
        return zipcode;
    }

    /**
     * @param zipcode The zipcode
     */
    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    /**
     * @return The geofenceCrossed
     */
    public String getGeofenceCrossed() {
        return geofenceCrossed;
    }

    /**
     * @param geofenceCrossed The geofenceCrossed
     */
    public void setGeofenceCrossed(String geofenceCrossed) {
        this.geofenceCrossed = geofenceCrossed;
    }

    /**
     * @return The vacationOffCause
     */
    public String getVacationOffCause() {
        return vacationOffCause;
    }

    /**
     * @param vacationOffCause The vacationOffCause
     */
    public void setVacationOffCause(String vacationOffCause) {
        this.vacationOffCause = vacationOffCause;
    }

    /**
     * @return The entered
     */
    public Boolean getEntered() {
        return entered;
    }

    /**
     * @param entered The entered
     */
    public void setEntered(Boolean entered) {
        this.entered = entered;
    }

    /**
     * @return The icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @param icon The icon
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Appends the fields in the same order that equals compares them. Each append multiplies
        // the running total by 37 and adds that field's hash, so changing the order changes the
        // number but keeps it consistent with equals.
        return new HashCodeBuilder().append(name).append(old_name).append(vacationOn).append(vacationSpaces).append(nightLightOn).append(nightLightSpaces).append(nightLightTimeOn).append(nightLightTimeOff).append(timezone).append(zipcode).append(geofenceCrossed).append(vacationOffCause).append(entered).append(icon).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonAlterStructureRequest) == false) {
            return false;
        }
        NoonAlterStructureRequest rhs = ((NoonAlterStructureRequest) other);
        // Returns false as soon as one of the fourteen pairs differs. A null Boolean and
        // Boolean.FALSE count as unequal here.
        return new EqualsBuilder()
                .append(name, rhs.name)
                .append(old_name, rhs.old_name)
                .append(vacationOn, rhs.vacationOn)
                .append(vacationSpaces, rhs.vacationSpaces)
                .append(nightLightOn, rhs.nightLightOn)
                .append(nightLightSpaces, rhs.nightLightSpaces)
                .append(nightLightTimeOn, rhs.nightLightTimeOn)
                .append(nightLightTimeOff, rhs.nightLightTimeOff)
                .append(timezone, rhs.timezone)
                .append(zipcode, rhs.zipcode)
                .append(geofenceCrossed, rhs.geofenceCrossed)
                .append(vacationOffCause, rhs.vacationOffCause)
                .append(entered, rhs.entered)
                .append(icon, rhs.icon)
                .isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name and old_name are written with their runtime type. A String or a Gson-built map can
        // be written, but an object of a type Parcel cannot handle makes this call throw.
        dest.writeValue(this.name);
        dest.writeValue(this.old_name);
        dest.writeValue(this.vacationOn);
        dest.writeList(this.vacationSpaces);
        dest.writeValue(this.nightLightOn);
        dest.writeList(this.nightLightSpaces);
        // Each schedule must be null or a type writeValue supports, such as a Parcelable or
        // Serializable.
        dest.writeValue(this.nightLightTimeOn);
        dest.writeValue(this.nightLightTimeOff);
        dest.writeValue(this.timezone);
        dest.writeValue(this.zipcode);
        dest.writeValue(this.geofenceCrossed);
        dest.writeValue(this.vacationOffCause);
        dest.writeValue(this.entered);
        dest.writeValue(this.icon);
    }

    protected NoonAlterStructureRequest(Parcel in) {
        // readValue returns the value with the type writeValue recorded, so the Object fields need
        // no cast.
        this.name = in.readValue(Object.class.getClassLoader());
        this.old_name = in.readValue(Object.class.getClassLoader());
        this.vacationOn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Appends to the list the field initializer created; without that initializer, readList
        // would fail on a non-empty list.
        in.readList(this.vacationSpaces, String.class.getClassLoader());
        this.nightLightOn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        in.readList(this.nightLightSpaces, String.class.getClassLoader());
        this.nightLightTimeOn = (NoonScheduleRequest) in.readValue(NoonScheduleRequest.class.getClassLoader());
        this.nightLightTimeOff = (NoonScheduleRequest) in.readValue(NoonScheduleRequest.class.getClassLoader());
        this.timezone = (String) in.readValue(String.class.getClassLoader());
        this.zipcode = (String) in.readValue(String.class.getClassLoader());
        this.geofenceCrossed = (String) in.readValue(String.class.getClassLoader());
        this.vacationOffCause = (String) in.readValue(String.class.getClassLoader());
        this.entered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // This last read matches the last write. Any field added to writeToParcel needs its read
        // here at the same position.
        this.icon = (String) in.readValue(String.class.getClassLoader());
    }

    public static final Parcelable.Creator<NoonAlterStructureRequest> CREATOR = new Parcelable.Creator<NoonAlterStructureRequest>() {
        @Override
        public NoonAlterStructureRequest createFromParcel(Parcel source) {
            return new NoonAlterStructureRequest(source);
        }

        @Override
        public NoonAlterStructureRequest[] newArray(int size) {
            return new NoonAlterStructureRequest[size];
        }
    };
}
