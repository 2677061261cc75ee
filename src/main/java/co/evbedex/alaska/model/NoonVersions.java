/*
 * Holds three version numbers, current, recommended and required, as nullable Longs. Gson reads
 * them from JSON, and Android passes them between components as a Parcelable. Nothing here
 * compares them or checks that they are in order; the class only stores, compares and serializes
 * them. The Parcel constructor reads the three values back in the order writeToParcel writes them.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Version information
 */
public class NoonVersions
    implements android.os.Parcelable
{

    /**
     * Current version.
     *
     */
    @SerializedName("currentVersion")
    @Expose
    private Long currentVersion;
    /**
     * Recommended version.
     *
     */
    @SerializedName("recommendedVersion")
    @Expose
    private Long recommendedVersion;
    /**
     * Required version.
     *
     */
    @SerializedName("requiredVersion")
    @Expose
    private Long requiredVersion;

    /**
     * No args constructor for use in serialization
     *
     */
    public NoonVersions() {
    }

    /**
     *
     * @param currentVersion
     * @param recommendedVersion
     * @param requiredVersion
     */
    public NoonVersions(Long currentVersion, Long recommendedVersion, Long requiredVersion) {
        // Any argument may be null, and the boxed type keeps an absent version distinct from 0.
        this.currentVersion = currentVersion;
        this.recommendedVersion = recommendedVersion;
        this.requiredVersion = requiredVersion;
    }

    /**
     * Current version.
     *
     * @return
     *     The currentVersion
     */
    public Long getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Current version.
     *
     * @param currentVersion
     *     The currentVersion
     */
    public void setCurrentVersion(Long currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * Recommended version.
     *
     * @return
     *     The recommendedVersion
     */
    public Long getRecommendedVersion() {
        return recommendedVersion;
    }

    /**
     * Recommended version.
     *
     * @param recommendedVersion
     *     The recommendedVersion
     */
    public void setRecommendedVersion(Long recommendedVersion) {
        this.recommendedVersion = recommendedVersion;
    }

    /**
     * Required version.
     *
     * @return
     *     The requiredVersion
     */
    public Long getRequiredVersion() {
        return requiredVersion;
    }

    /**
     * Required version.
     *
     * @param requiredVersion
     *     The requiredVersion
     */
    public void setRequiredVersion(Long requiredVersion) {
        this.requiredVersion = requiredVersion;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder starts at 17 and multiplies by 37 before each field. For versions 1, 2
        // and 3 that gives 17 times 37 plus 1 = 630, then 630 times 37 plus 2 = 23312, then 23312
        // times 37 plus 3 = 862547. With all three null it is 17 times 37 cubed = 861101.
        return new HashCodeBuilder().append(currentVersion).append(recommendedVersion).append(requiredVersion).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonVersions) == false) {
            return false;
        }
        NoonVersions rhs = ((NoonVersions) other);
        // Equal only when all three values match. Two nulls count as equal, but null and 0 do not.
        return new EqualsBuilder().append(currentVersion, rhs.currentVersion).append(recommendedVersion, rhs.recommendedVersion).append(requiredVersion, rhs.requiredVersion).isEquals();
    }

    /**
     * Reads current, recommended and required in the same order as writeToParcel. Swapping any two
     * lines in either method silently swaps those versions.
     */
    protected NoonVersions(Parcel in) {
        this.currentVersion = ((Long) in.readValue((Long.class.getClassLoader())));
        this.recommendedVersion = ((Long) in.readValue((Long.class.getClassLoader())));
        this.requiredVersion = ((Long) in.readValue((Long.class.getClassLoader())));
    }

    public int describeContents() {
        return  0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Each writeValue stores a type tag before the number, so a null is written as a null tag
        // and read back as null.
        dest.writeValue(currentVersion);
        dest.writeValue(recommendedVersion);
        dest.writeValue(requiredVersion);
    }

    /**
     * The framework entry point that rebuilds an instance through the protected Parcel
     * constructor. newArray returns an array of nulls.
     */
    public final static Parcelable.Creator<NoonVersions> CREATOR = new Creator<NoonVersions>() {


        @SuppressWarnings({
            "unchecked"
        })
        public NoonVersions createFromParcel(Parcel in) {
            return new NoonVersions(in);
        }

        public NoonVersions[] newArray(int size) {
            return (new NoonVersions[size]);
        }

    }
    ;

}
