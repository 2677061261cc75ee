/*
 * Holds the two names and the list of control space identifiers sent when default scenes are
 * created for a whole home. Gson maps it to and from JSON, and it also travels between Android
 * components as a Parcel. writeToParcel and the Parcel constructor must write and read the same
 * three values in the same order, because a Parcel stores no field names. equals and hashCode use
 * the same three fields, so two instances that are equal also hash alike.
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

@SuppressWarnings("unused unchecked")
public class NoonWholeHomeCreateDefaultScenesRequest implements Parcelable {

    /**
     * Serialized under the JSON key welcomeHomeName; it may be null, and both the Parcel code and
     * equals accept that.
     */
    @SerializedName("welcomeHomeName")
    @Expose
    private String welcomeHomeName;
    @SerializedName("allOffName")
    @Expose
    private String allOffName;
    /**
     * Starts as an empty list so the Parcel constructor has a list to append into. The
     * three-argument constructor and the setter replace it with the caller's own list object, not
     * a copy, so later changes to that list show here.
     */
    @SerializedName("controlSpaces")
    @Expose
    @Valid
    private List<String> controlSpaces = new ArrayList<>();

    /**
     * Android looks up this public static field to rebuild instances from a Parcel; newArray
     * returns an array of the requested size with every slot null.
     */
    public static final Parcelable.Creator<NoonWholeHomeCreateDefaultScenesRequest> CREATOR = new Parcelable.Creator<NoonWholeHomeCreateDefaultScenesRequest>() {

        @SuppressWarnings({
                "unchecked"
        })
        public NoonWholeHomeCreateDefaultScenesRequest createFromParcel(Parcel in) {
            return new NoonWholeHomeCreateDefaultScenesRequest(in);
        }

        public NoonWholeHomeCreateDefaultScenesRequest[] newArray(int size) {
            return (new NoonWholeHomeCreateDefaultScenesRequest[size]);
        }

    };

    /**
     * Reads welcomeHomeName, then allOffName, then the list, in the order writeToParcel wrote
     * them. readValue gives back null for a null that was written, so an unset name survives the
     * trip.
     */
    protected NoonWholeHomeCreateDefaultScenesRequest(Parcel in) {
        this.welcomeHomeName = ((String) in.readValue((String.class.getClassLoader())));
        this.allOffName = ((String) in.readValue((String.class.getClassLoader())));
        // readList appends to the existing list, so this relies on the field initializer having
        // already run before the constructor body.
        in.readList(this.controlSpaces, (String.class.getClassLoader()));
    }

    public NoonWholeHomeCreateDefaultScenesRequest() {
    }

    /**
     * Stores the given list reference directly; passing null replaces the empty default with null.
     */
    public NoonWholeHomeCreateDefaultScenesRequest(String welcomeHomeName, String allOffName, List<String> controlSpaces) {
        this.welcomeHomeName = welcomeHomeName;
        this.allOffName = allOffName;
        this.controlSpaces = controlSpaces;
    }

    /**
     * @return The welcomeHomeName
     */
    public String getWelcomeHomeName() {
        return welcomeHomeName;
    }

    /**
     * @param welcomeHomeName The welcomeHomeName
     */
    public void setWelcomeHomeName(String welcomeHomeName) {
        this.welcomeHomeName = welcomeHomeName;
    }

    /**
     * @return The allOffName
     */
    public String getAllOffName() {
        return allOffName;
    }

    /**
     * @param allOffName The allOffName
     */
    public void setAllOffName(String allOffName) {
        this.allOffName = allOffName;
    }

    /**
     * @return The controlSpaces
     */
    public List<String> getControlSpaces() {
        return controlSpaces;
    }

    /**
     * @param controlSpaces The controlSpaces
     */
    public void setControlSpaces(List<String> controlSpaces) {
        this.controlSpaces = controlSpaces;
    }

    /**
     * @return {@link org.apache.commons.lang.builder.ToStringBuilder#reflectionToString}
     */
    @Override
    public String toString() {
        // reflectionToString lists the instance fields by name and value; the static CREATOR is
        // left out.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * @return {@link org.apache.commons.lang.builder.HashCodeBuilder}
     */
    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, in a fixed order. With the defaults
        // (null, null, an empty list whose hash is 1) the result is 17·37 = 629, then 629·37 =
        // 23273, then 23273·37 + 1 = 861102.
        return new HashCodeBuilder().append(welcomeHomeName).append(allOffName).append(controlSpaces).toHashCode();
    }

    /**
     * @param other to compare
     * @return {@link org.apache.commons.lang.builder.EqualsBuilder}
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false.
        if ((other instanceof NoonWholeHomeCreateDefaultScenesRequest) == false) {
            return false;
        }
        NoonWholeHomeCreateDefaultScenesRequest rhs = ((NoonWholeHomeCreateDefaultScenesRequest) other);
        // The lists are compared with List.equals, so element order matters; two null fields count
        // as equal.
        return new EqualsBuilder().append(welcomeHomeName, rhs.welcomeHomeName).append(allOffName, rhs.allOffName).append(controlSpaces, rhs.controlSpaces).isEquals();
    }

    /**
     * @return 0
     */
    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * @param dest  {@link android.os.Parcel}
     * @param flags {@link android.os.Parcelable}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor; a new field must go at the same
        // position in both.
        dest.writeValue(welcomeHomeName);
        dest.writeValue(allOffName);
        dest.writeList(controlSpaces);
    }
}
