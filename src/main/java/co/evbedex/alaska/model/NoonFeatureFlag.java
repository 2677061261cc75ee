/*
 * Wraps a list of NoonFeature entries read from a JSON "features" key by Gson, or rebuilt from an
 * Android Parcel as one list. The field starts as an empty ArrayList. The no-argument and Parcel
 * constructors keep that list, while the list constructor and the setter replace it with the given
 * reference.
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
 * Defines the pojo for the feature flag.
 */
public class NoonFeatureFlag implements Parcelable
{

    @Expose
    @SerializedName("features")
    @Valid
    private List<NoonFeature> features = new ArrayList<>();

    public NoonFeatureFlag()
    {

    }

    protected NoonFeatureFlag(Parcel in)
    {
        // readList appends to the list already held, which here is the empty one from the field
        // initializer.
        in.readList(features, NoonFeature.class.getClassLoader());
    }

    public NoonFeatureFlag(List<NoonFeature> features)
    {
        // This stores the caller's list itself, not a copy, so later changes to that list show up
        // here, and null is accepted.
        this.features = features;
    }

    public List<NoonFeature> getFeatures()
    {
        return features;
    }

    public void setFeatures(List<NoonFeature> features)
    {
        this.features = features;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(features).toHashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        else if ((other instanceof NoonFeatureFlag) == false)
        {
            return false;
        }

        NoonFeatureFlag rhs = ((NoonFeatureFlag) other);
        return new EqualsBuilder().append(features, rhs.features).isEquals();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeList sends each element through writeValue, so each NoonFeature must be a type
        // Parcel can write.
        dest.writeList(features);
    }

    public static final Creator<NoonFeatureFlag> CREATOR = new Creator<NoonFeatureFlag>()
    {
        @Override
        public NoonFeatureFlag createFromParcel(Parcel in)
        {
            return new NoonFeatureFlag(in);
        }

        @Override
        public NoonFeatureFlag[] newArray(int size)
        {
            return new NoonFeatureFlag[size];
        }
    };
}
