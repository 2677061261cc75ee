/*
 * Response body with a guid, bulbType, displayName and two lists, mapped by Gson to the JSON keys
 * in each @SerializedName and parcelable between Android components. externalDevices is typed
 * List<Object>, so Gson fills it with whatever JSON values appear, such as strings, doubles or
 * maps. The parcel order is guid, bulbType, externalDevices, displayName, devices, which differs
 * from the declaration order. Only writeToParcel and the Parcel constructor have to agree on it.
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
public class NoonCreateLineResponse implements Parcelable {

  public static final Creator<NoonCreateLineResponse> CREATOR =
      new Creator<NoonCreateLineResponse>() {
        @Override
        public NoonCreateLineResponse createFromParcel(Parcel parcel) {
          return new NoonCreateLineResponse(parcel);
        }

        @Override
        public NoonCreateLineResponse[] newArray(int i) {
          return new NoonCreateLineResponse[i];
        }
      };
  @Expose
  @SerializedName("externalDevices")
  @Valid
  private List<Object> externalDevices = new ArrayList<>();
  @Expose
  @SerializedName("devices")
  @Valid
  private List<String> devices = new ArrayList<>();
  @Expose
  @SerializedName("guid")
  private String guid;
  @Expose
  @SerializedName("bulbType")
  private String bulbType;
  @Expose
  @SerializedName("displayName")
  private String displayName;

  public NoonCreateLineResponse() {
  }

  /**
   * Both lists are already empty from their initializers, so readList appends the parcelled
   * elements into them. Each read sits at the same position as its write in writeToParcel.
   */
  protected NoonCreateLineResponse(Parcel parcel) {

    this.guid = (String) parcel.readValue(String.class.getClassLoader());
    this.bulbType = (String) parcel.readValue(String.class.getClassLoader());
    parcel.readList(this.externalDevices, Object.class.getClassLoader());
    this.displayName = (String) parcel.readValue(String.class.getClassLoader());
    parcel.readList(this.devices, String.class.getClassLoader());
  }

  /**
   * Parameter order differs from the field declaration order; both lists are stored by reference,
   * not copied.
   */
  public NoonCreateLineResponse(String guid, String bulbType, List<Object> externalDevices,
      String displayName, List<String> devices) {

    this.guid = guid;
    this.bulbType = bulbType;
    this.externalDevices = externalDevices;
    this.displayName = displayName;
    this.devices = devices;
  }


  public String getGuid() {
    return guid;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public String getBulbType() {
    return bulbType;
  }

  public void setBulbType(String bulbType) {
    this.bulbType = bulbType;
  }

  public List<Object> getExternalDevices() {
    return externalDevices;
  }

  public void setExternalDevices(List<Object> externalDevices) {
    this.externalDevices = externalDevices;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public List<String> getDevices() {
    return devices;
  }

  public void setDevices(List<String> devices) {
    this.devices = devices;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  @Override
  public int hashCode() {
    // Covers the same five fields as equals; the two lists contribute List.hashCode, which depends
    // on element order.
    return new HashCodeBuilder().append(guid).append(bulbType).append(externalDevices)
        .append(displayName).append(devices).toHashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof NoonCreateLineResponse)) {
      return false;
    }
    NoonCreateLineResponse rhs = ((NoonCreateLineResponse) other);
    return new EqualsBuilder().append(guid, rhs.guid).append(bulbType, rhs.bulbType)
        .append(externalDevices, rhs.externalDevices).append(displayName, rhs.displayName)
        .append(devices, rhs.devices).isEquals();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeValue(this.guid);
    parcel.writeValue(this.bulbType);
    parcel.writeList(this.externalDevices);
    parcel.writeValue(this.displayName);
    parcel.writeList(this.devices);
  }
}
