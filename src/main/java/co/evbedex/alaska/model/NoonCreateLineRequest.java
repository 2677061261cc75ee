/*
 * Request body with two string lists and four scalar fields, serialized by Gson under the keys in
 * each @SerializedName and parcelable between Android components. Both lists start as empty
 * ArrayLists, so an instance made by the no-arg constructor, or by Gson when a key is absent from
 * the JSON, starts with empty lists rather than null. The Parcel constructor and writeToParcel
 * share one field order: devices, externalDevices, displayName, bulbType, space, isSimulated.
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

public class NoonCreateLineRequest implements Parcelable {

  public static final Creator<NoonCreateLineRequest> CREATOR =
      new Creator<NoonCreateLineRequest>() {

        @Override
        public NoonCreateLineRequest createFromParcel(Parcel parcel) {
          return new NoonCreateLineRequest(parcel);
        }

        @Override
        public NoonCreateLineRequest[] newArray(int i) {
          return new NoonCreateLineRequest[i];
        }
      };
  @Expose
  @SerializedName("devices")
  @Valid
  private List<String> devices = new ArrayList<>();
  @Expose
  @SerializedName("externalDevices")
  @Valid
  private List<String> externalDevices = new ArrayList<>();
  @Expose
  @SerializedName("displayName")
  private String displayName;
  @Expose
  @SerializedName("bulbType")
  private String bulbType;
  @Expose
  @SerializedName("space")
  private String space;
  /**
   * Boxed Boolean, so it has three states: true, false, or null when not set.
   */
  @Expose
  @SerializedName("isSimulated")
  private Boolean isSimulated;

  public NoonCreateLineRequest() {
  }

  /**
   * Field initializers run before this body, so readList appends into the empty lists created
   * above. The reading order mirrors writeToParcel.
   */
  protected NoonCreateLineRequest(Parcel parcel) {
    parcel.readList(this.devices, String.class.getClassLoader());
    parcel.readList(this.externalDevices, String.class.getClassLoader());
    this.displayName = (String) parcel.readValue(String.class.getClassLoader());
    this.bulbType = (String) parcel.readValue(String.class.getClassLoader());
    this.space = (String) parcel.readValue(String.class.getClassLoader());
    this.isSimulated = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
  }

  /**
   * Stores the given lists by reference, so later changes the caller makes to them show up in this
   * request.
   */
  public NoonCreateLineRequest(List<String> devices, List<String> externalDevices,
      String displayName, String bulbType, String space, Boolean isSimulated) {
    this.devices = devices;
    this.externalDevices = externalDevices;
    this.displayName = displayName;
    this.bulbType = bulbType;
    this.space = space;
    this.isSimulated = isSimulated;
  }

  public List<String> getDevices() {
    return devices;
  }

  public void setDevices(List<String> devices) {
    this.devices = devices;
  }

  public List<String> getExternalDevices() {
    return externalDevices;
  }

  public void setExternalDevices(List<String> externalDevices) {
    this.externalDevices = externalDevices;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getBulbType() {
    return bulbType;
  }

  public void setBulbType(String bulbType) {
    this.bulbType = bulbType;
  }

  public String getSpace() {
    return space;
  }

  public void setSpace(String space) {
    this.space = space;
  }

  public Boolean getIsSimulated() {
    return isSimulated;
  }

  public void setIsSimulated(Boolean isSimulated) {
    this.isSimulated = isSimulated;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  @Override
  public int hashCode() {
    // An empty list adds its hash of 1, so two fresh requests hash alike. Lists compare through
    // List.equals, element by element and in order.
    return new HashCodeBuilder().append(devices).append(externalDevices).append(displayName)
        .append(bulbType).append(space).append(isSimulated).toHashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof NoonCreateLineRequest)) {
      return false;
    }
    NoonCreateLineRequest rhs = ((NoonCreateLineRequest) other);
    return new EqualsBuilder().append(devices, rhs.devices)
        .append(externalDevices, rhs.externalDevices).append(displayName, rhs.displayName)
        .append(bulbType, rhs.bulbType).append(space, rhs.space)
        .append(isSimulated, rhs.isSimulated).isEquals();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flag) {
    // writeList records the list size and then each element with its own type tag, which the
    // matching readList in the Parcel constructor consumes.
    parcel.writeList(this.devices);
    parcel.writeList(this.externalDevices);
    parcel.writeValue(this.displayName);
    parcel.writeValue(this.bulbType);
    parcel.writeValue(this.space);
    parcel.writeValue(this.isSimulated);
  }
}
