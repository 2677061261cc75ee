/*
 * Holds an on/off flag and a list of spaces. Gson reads it from JSON, and Android passes it
 * between components as a Parcelable. The Parcel constructor sits near the top, but its read order
 * must still mirror writeToParcel at the end of the class: the flag first, then the list. equals
 * and hashCode both use the two fields.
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

/**
 * Response containing Vacation Mode information.
 */
public class NoonVacationMode
    implements android.os.Parcelable
{

    /**
     * Whether or not vacation mode is enabled.
     *
     */
    @SerializedName("enabled")
    @Expose
    private Boolean enabled;
    /**
     * List of spaces.
     *
     */
    @SerializedName("spaces")
    @Expose
    @Valid
    private List<NoonSpace> spaces = new ArrayList<NoonSpace>();

    /**
     * No args constructor for use in serialization
     *
     */
    public NoonVacationMode() {
    }

    protected NoonVacationMode(Parcel in) {
        // The flag is a boxed Boolean, so a null flag survives the round trip as null instead of
        // becoming false.
        this.enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Elements go back into the empty list from the field initializer. NoonSpace's class
        // loader lets each element be rebuilt as its own type.
        in.readList(this.spaces, NoonSpace.class.getClassLoader());
    }

    /**
     *
     * @param enabled
     * @param spaces
     */
    public NoonVacationMode(Boolean enabled, List<NoonSpace> spaces) {
        this.enabled = enabled;
        // Stores the caller's list reference, so later changes made by the caller show up here.
        this.spaces = spaces;
    }

    public static final Parcelable.Creator<NoonVacationMode> CREATOR = new Parcelable.Creator<NoonVacationMode>() {
        @Override
        public NoonVacationMode createFromParcel(Parcel source) {
            return new NoonVacationMode(source);
        }

        @Override
        public NoonVacationMode[] newArray(int size) {
            return new NoonVacationMode[size];
        }
    };

    /**
     * Whether or not vacation mode is enabled.
     *
     * @return
     *     The enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Whether or not vacation mode is enabled.
     *
     * @param enabled
     *     The enabled
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * List of spaces.
     *
     * @return
     *     The spaces
     */
    public List<NoonSpace> getSpaces() {
        return spaces;
    }

    /**
     * List of spaces.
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
        // With enabled null and spaces empty: 17 times 37 gives 629 for the null. Then 629 times
        // 37 plus the empty list's hash of 1 gives 23274.
        return new HashCodeBuilder().append(enabled).append(spaces).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonVacationMode) == false) {
            return false;
        }
        NoonVacationMode rhs = ((NoonVacationMode) other);
        // Both fields must match. spaces is compared with List.equals, so order counts.
        return new EqualsBuilder().append(enabled, rhs.enabled).append(spaces, rhs.spaces).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(enabled);
        // Writes the list after the flag, matching the read order in the Parcel constructor.
        dest.writeList(spaces);
    }
}
