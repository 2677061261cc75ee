package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One changed field of a NoonChange. value is whatever Gson built from the JSON: a String,
 * Boolean, number, LinkedTreeMap or ArrayList, or null. Callers cast it by field name.
 */
public class NoonField implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("value")
    @Expose
    private Object value;

    public static final Creator<NoonField> CREATOR = new Creator<NoonField>() {
        @Override
        public NoonField createFromParcel(Parcel source) {
            return new NoonField(source);
        }

        @Override
        public NoonField[] newArray(int size) {
            return new NoonField[size];
        }
    };

    /**
     * No args constructor for use in serialization
     */
    public NoonField() {
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected NoonField(Parcel in) {
        this.name = (String) in.readValue(String.class.getClassLoader());
        this.value = (Object) in.readValue(Object.class.getClassLoader());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(name).append(value).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonField) == false) {
            return false;
        }
        NoonField rhs = ((NoonField) other);
        return new EqualsBuilder().append(name, rhs.name).append(value, rhs.value).isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.name);
        dest.writeValue(this.value);
    }

}
