/*
 * Response body with space, guid, name, icon and a list of NoonLightLevelRequest entries, mapped
 * by Gson to the JSON keys in each @SerializedName and parcelable between Android components. The
 * list is declared first but parcelled last: writeToParcel and the Parcel constructor both handle
 * the four strings and then the list. equals and hashCode cover all five fields, comparing the
 * list element by element.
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

public class NoonCreateSceneResponse implements Parcelable {

  public static final Creator<NoonCreateSceneResponse> CREATOR =
      new Creator<NoonCreateSceneResponse>() {
        @Override
        public NoonCreateSceneResponse createFromParcel(Parcel parcel) {
          return new NoonCreateSceneResponse(parcel);
        }

        @Override
        public NoonCreateSceneResponse[] newArray(int i) {
          return new NoonCreateSceneResponse[i];
        }
      };
  /**
   * Starts as an empty list, which Gson leaves in place when the JSON omits the key and which the
   * Parcel constructor fills in place.
   */
  @Expose
  @SerializedName("lightLevels")
  @Valid
  private List<NoonLightLevelRequest> lightLevels = new ArrayList<>();
  @Expose
  @SerializedName("space")
  private String space;
  @Expose
  @SerializedName("guid")
  private String guid;
  @Expose
  @SerializedName("name")
  private String name;
  @Expose
  @SerializedName("icon")
  private String icon;

  public NoonCreateSceneResponse() {
  }

  /**
   * Reads the four strings before the list, matching writeToParcel. readList adds into the list
   * the field initializer made, using NoonLightLevelRequest's class loader to resolve element
   * classes.
   */
  protected NoonCreateSceneResponse(Parcel parcel) {
    this.space = (String) parcel.readValue(String.class.getClassLoader());
    this.guid = (String) parcel.readValue(String.class.getClassLoader());
    this.name = (String) parcel.readValue(String.class.getClassLoader());
    this.icon = (String) parcel.readValue(String.class.getClassLoader());
    parcel.readList(this.lightLevels, NoonLightLevelRequest.class.getClassLoader());
  }

  /**
   * Arguments are stored as given; the list is shared with the caller, not copied.
   */
  public NoonCreateSceneResponse(String space, String guid, String name, String icon,
      List<NoonLightLevelRequest> lightLevels) {

    this.space = space;
    this.guid = guid;
    this.name = name;
    this.icon = icon;
    this.lightLevels = lightLevels;
  }

  public String getSpace() {
    return space;
  }

  public void setSpace(String space) {
    this.space = space;
  }

  public String getGuid() {
    return guid;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public List<NoonLightLevelRequest> getLightLevels() {
    return lightLevels;
  }

  public void setLightLevels(List<NoonLightLevelRequest> lightLevels) {
    this.lightLevels = lightLevels;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  @Override
  public int hashCode() {
    // Example: with all four strings null and the default empty list, the total is 17 * 37^4 =
    // 31,860,737, then * 37 + 1 = 1,178,847,270.
    return new HashCodeBuilder().append(space).append(guid).append(name).append(icon)
        .append(lightLevels).toHashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof NoonCreateSceneResponse)) {
      return false;
    }
    NoonCreateSceneResponse rhs = ((NoonCreateSceneResponse) other);
    return new EqualsBuilder().append(space, rhs.space).append(guid, rhs.guid)
        .append(name, rhs.name).append(icon, rhs.icon).append(lightLevels, rhs.lightLevels)
        .isEquals();
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // Strings first, list last; this order must match the Parcel constructor exactly.
    parcel.writeValue(this.space);
    parcel.writeValue(this.guid);
    parcel.writeValue(this.name);
    parcel.writeValue(this.icon);
    parcel.writeList(this.lightLevels);
  }
}
