/*
 * Wraps a single list of NoonPreferenceRequest items so it can be sent as a JSON object under the
 * key preferences and passed between Android components as a Parcel.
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

@SuppressWarnings("unused")
public class NoonCreatePreference implements Parcelable {

  public static final Creator<NoonCreatePreference> CREATOR = new Creator<NoonCreatePreference>() {
    @Override
    public NoonCreatePreference createFromParcel(Parcel parcel) {
      return new NoonCreatePreference(parcel);
    }

    @Override
    public NoonCreatePreference[] newArray(int i) {
      return new NoonCreatePreference[i];
    }
  };
  @Expose
  @SerializedName("preferences")
  @Valid
  private List<NoonPreferenceRequest> preferences = new ArrayList<>();

  public NoonCreatePreference() {
  }

  protected NoonCreatePreference(Parcel parcel) {
    // readList appends into the list the field initializer made. It uses NoonPreferenceRequest's
    // class loader to rebuild the element type.
    parcel.readList(this.preferences, NoonPreferenceRequest.class.getClassLoader());
  }

  public NoonCreatePreference(List<NoonPreferenceRequest> preferences) {
    this.preferences = preferences;
  }


  public List<NoonPreferenceRequest> getPreferences() {
    return preferences;
  }

  public void setPreferences(List<NoonPreferenceRequest> preferences) {
    this.preferences = preferences;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  @Override
  public int hashCode() {
    // With the default empty list, the result is 17 * 37 + 1 = 630, since an empty ArrayList
    // hashes to 1.
    return new HashCodeBuilder().append(preferences).toHashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof NoonCreatePreference)) {
      return false;
    }
    NoonCreatePreference rhs = ((NoonCreatePreference) other);
    return new EqualsBuilder().append(preferences, rhs.preferences).isEquals();
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // writeList writes each element through writeValue, so the elements must be of a type a Parcel
    // accepts.
    parcel.writeList(this.preferences);
  }
}
