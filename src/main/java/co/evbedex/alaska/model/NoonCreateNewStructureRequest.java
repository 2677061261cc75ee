/*
 * Request body with four string fields, name, timezone, zipcode and icon, that Gson maps to the
 * JSON keys in each @SerializedName and Android can parcel. writeToParcel and the protected Parcel
 * constructor handle the fields in declaration order. equals and hashCode compare all four fields
 * by value.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("unused")
public class NoonCreateNewStructureRequest implements Parcelable {

  public static final Creator<NoonCreateNewStructureRequest> CREATOR =
      new Creator<NoonCreateNewStructureRequest>() {
        @Override
        public NoonCreateNewStructureRequest createFromParcel(Parcel source) {
          return new NoonCreateNewStructureRequest(source);
        }

        @Override
        public NoonCreateNewStructureRequest[] newArray(int size) {
          return new NoonCreateNewStructureRequest[size];
        }
      };
  @SerializedName("name")
  @Expose
  private String name;
  @SerializedName("timezone")
  @Expose
  private String timezone;
  @SerializedName("zipcode")
  @Expose
  private String zipcode;
  @SerializedName("icon")
  @Expose
  private String icon;

  /**
   * Reads with readValue in the same order writeToParcel writes, and each value carries a type
   * tag, so null stays null.
   */
  protected NoonCreateNewStructureRequest(Parcel parcel) {
    this.name = (String) parcel.readValue(String.class.getClassLoader());
    this.timezone = (String) parcel.readValue(String.class.getClassLoader());
    this.zipcode = (String) parcel.readValue(String.class.getClassLoader());
    this.icon = (String) parcel.readValue(String.class.getClassLoader());
  }

  /**
   * Leaves all four fields null; Gson can fill an instance built this way.
   */
  public NoonCreateNewStructureRequest() {
  }

  public NoonCreateNewStructureRequest(String name, String timezone, String zipcode, String icon) {
    this.name = name;
    this.timezone = timezone;
    this.zipcode = zipcode;
    this.icon = icon;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTimezone() {
    return timezone;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  public String getZipcode() {
    return zipcode;
  }

  public void setZipcode(String zipcode) {
    this.zipcode = zipcode;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  @Override
  public int hashCode() {
    // Example: with all four fields null, each append only multiplies by 37, giving 17 → 629 →
    // 23,273 → 861,101 → 31,860,737.
    return new HashCodeBuilder().append(name).append(timezone).append(zipcode).append(icon)
        .toHashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof NoonCreateNewStructureRequest)) {
      return false;
    }
    NoonCreateNewStructureRequest rhs = ((NoonCreateNewStructureRequest) other);
    return new EqualsBuilder().append(name, rhs.name).append(timezone, rhs.timezone)
        .append(zipcode, rhs.zipcode).append(icon, rhs.icon).isEquals();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must stay name, timezone, zipcode, icon to match the Parcel constructor.
    dest.writeValue(this.name);
    dest.writeValue(this.timezone);
    dest.writeValue(this.zipcode);
    dest.writeValue(this.icon);
  }
}
