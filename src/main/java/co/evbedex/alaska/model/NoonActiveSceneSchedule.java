package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The scene schedule that is running in a space right now (NoonSpace.activeSceneSchedule).
 * Only the guid is known; the viper stream builds one from the guid it receives.
 */
public class NoonActiveSceneSchedule implements Parcelable {

    @SerializedName("guid")
    @Expose
    private String guid;

    public static final Creator<NoonActiveSceneSchedule> CREATOR = new Creator<NoonActiveSceneSchedule>() {
        @Override
        public NoonActiveSceneSchedule createFromParcel(Parcel source) {
            return new NoonActiveSceneSchedule(source);
        }

        @Override
        public NoonActiveSceneSchedule[] newArray(int size) {
            return new NoonActiveSceneSchedule[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonActiveSceneSchedule() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonActiveSceneSchedule(Parcel in) {
        this.guid = (String) in.readValue(String.class.getClassLoader());
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(guid).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonActiveSceneSchedule) == false) {
            return false;
        }
        NoonActiveSceneSchedule rhs = ((NoonActiveSceneSchedule) other);
        return new EqualsBuilder().append(guid, rhs.guid).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.guid);
    }

}
