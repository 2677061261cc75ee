/*
 * Wraps the NoonChange list of a viper message so Gson can read it from JSON and Android can pass
 * it between components as a Parcel. writeToParcel writes the list, and the Parcel constructor
 * reads it back through CREATOR, which Android finds by that exact name.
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
 * The data part of a viper message (NoonViper.data): the list of changes it carries.
 */
public class NoonData implements Parcelable {

    /**
     * The empty list matters to the Parcel constructor. Field initializers run before its body, so
     * readList has a list to fill.
     */
    @SerializedName("changes")
    @Expose
    @Valid
    private List<NoonChange> changes = new ArrayList<NoonChange>();

    public static final Creator<NoonData> CREATOR = new Creator<NoonData>() {
        @Override
        public NoonData createFromParcel(Parcel source) {
            return new NoonData(source);
        }

        @Override
        public NoonData[] newArray(int size) {
            return new NoonData[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonData() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonData(Parcel in) {
        // readList appends to the existing list. A null list written by writeList comes back as an
        // empty list, not null.
        in.readList(this.changes, NoonChange.class.getClassLoader());
    }

    public List<NoonChange> getChanges() {
        return changes;
    }

    public void setChanges(List<NoonChange> changes) {
        this.changes = changes;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(changes).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonData) == false) {
            return false;
        }
        NoonData rhs = ((NoonData) other);
        return new EqualsBuilder().append(changes, rhs.changes).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element goes through writeValue, which throws at runtime if an element is of a type
        // a Parcel cannot write.
        dest.writeList(this.changes);
    }

}
