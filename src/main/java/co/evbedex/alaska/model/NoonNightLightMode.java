/*
 * Describes an enabled flag, an on schedule, an off schedule and a list of spaces, mapped from
 * JSON keys by Gson and packed into an Android Parcel as a Parcelable. The nested schedules and
 * spaces are marked @Valid, so a bean validator checks them along with this object. Parcelling
 * writes the four values in declaration order and reads them back the same way.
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

public class NoonNightLightMode implements Parcelable {

    /**
     * Android requires this exact field name; createFromParcel delegates to the protected
     * constructor.
     */
    public static final Creator<NoonNightLightMode> CREATOR = new Creator<NoonNightLightMode>() {
        @Override
        public NoonNightLightMode createFromParcel(Parcel source) {
            return new NoonNightLightMode(source);
        }

        @Override
        public NoonNightLightMode[] newArray(int size) {
            return new NoonNightLightMode[size];
        }
    };
    /**
     * Boxed, so absence in the JSON shows as null, distinct from false.
     */
    @SerializedName("enabled")
    @Expose
    private Boolean enabled;
    @SerializedName("scheduleOn")
    @Expose
    @Valid
    private NoonScheduleOn scheduleOn;
    @SerializedName("scheduleOff")
    @Expose
    @Valid
    private NoonScheduleOff scheduleOff;
    /**
     * Starts empty, so JSON without this key yields an empty list and the Parcel constructor's
     * readList has a list to fill.
     */
    @SerializedName("spaces")
    @Expose
    @Valid
    private List<NoonSpace> spaces = new ArrayList<>();

    public NoonNightLightMode() {
    }

    /**
     * The given list is kept by reference; passing null leaves spaces null.
     */
    public NoonNightLightMode(Boolean enabled, NoonScheduleOn scheduleOn, NoonScheduleOff scheduleOff, List<NoonSpace> spaces) {
        this.enabled = enabled;
        this.scheduleOn = scheduleOn;
        this.scheduleOff = scheduleOff;
        this.spaces = spaces;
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
     *     The scheduleOn
     */
    public NoonScheduleOn getScheduleOn() {
        return scheduleOn;
    }

    /**
     * 
     * @param scheduleOn
     *     The scheduleOn
     */
    public void setScheduleOn(NoonScheduleOn scheduleOn) {
        this.scheduleOn = scheduleOn;
    }

    /**
     * 
     * @return
     *     The scheduleOff
     */
    public NoonScheduleOff getScheduleOff() {
        return scheduleOff;
    }

    /**
     * 
     * @param scheduleOff
     *     The scheduleOff
     */
    public void setScheduleOff(NoonScheduleOff scheduleOff) {
        this.scheduleOff = scheduleOff;
    }

    /**
     * 
     * @return
     *     The spaces
     */
    public List<NoonSpace> getSpaces() {
        return spaces;
    }

    /**
     * 
     * @param spaces
     *     The spaces
     */
    public void setSpaces(List<NoonSpace> spaces) {
        this.spaces = spaces;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal modes hash alike.
        return new HashCodeBuilder().append(enabled).append(scheduleOn).append(scheduleOff).append(spaces).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonNightLightMode) == false) {
            return false;
        }
        NoonNightLightMode rhs = ((NoonNightLightMode) other);
        // The schedules compare through their own equals, and the spaces compare element by
        // element in order.
        return new EqualsBuilder().append(enabled, rhs.enabled).append(scheduleOn, rhs.scheduleOn).append(scheduleOff, rhs.scheduleOff).append(spaces, rhs.spaces).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.enabled);
        // The schedules go through writeValue, which only accepts types Parcel supports, such as
        // Parcelable, and records null as null.
        dest.writeValue(this.scheduleOn);
        dest.writeValue(this.scheduleOff);
        // writeList writes the count, then each element. The reader must take it as the last item.
        dest.writeList(this.spaces);
    }

    protected NoonNightLightMode(Parcel in) {
        this.enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.scheduleOn = (NoonScheduleOn) in.readValue(NoonScheduleOn.class.getClassLoader());
        this.scheduleOff = (NoonScheduleOff) in.readValue(NoonScheduleOff.class.getClassLoader());
        // readList appends to the list created by the field initializer, which has already run
        // when the constructor body starts.
        in.readList(this.spaces, NoonSpace.class.getClassLoader());
    }

}
