/*
 * A mutable value object with seven fields that Gson maps to and from the JSON keys named in each
 * @SerializedName, and that Android can pass between components as a Parcel. Parceling runs
 * through writeToParcel and CREATOR, which calls the protected Parcel constructor. Those two must
 * read and write the fields in the same order, guid first and smartBulbId last. equals and
 * hashCode compare all seven fields by value, so two instances built from the same JSON are equal
 * and hash alike.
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
public class NoonCreateLightResponse implements Parcelable {

  /**
   * The Android framework rebuilds instances from a Parcel through this object. createFromParcel
   * hands the Parcel to the protected constructor, and newArray returns a typed array of nulls of
   * the requested size.
   */
  public static final Creator<NoonCreateLightResponse> CREATOR =
      new Creator<NoonCreateLightResponse>() {
        @Override
        public NoonCreateLightResponse createFromParcel(Parcel source) {
          return new NoonCreateLightResponse(source);
        }

        @Override
        public NoonCreateLightResponse[] newArray(int size) {
          return new NoonCreateLightResponse[size];
        }
      };
  @Expose
  @SerializedName("guid")
  private String guid;
  @Expose
  @SerializedName("device")
  private String device;
  @Expose
  @SerializedName("fixtureType")
  private String fixtureType;
  @Expose
  @SerializedName("bulbType")
  private String bulbType;
  @Expose
  @SerializedName("bulbBrand")
  private String bulbBrand;
  /**
   * Boxed Long, so a missing JSON value stays null instead of becoming zero.
   */
  @Expose
  @SerializedName("bulbQuantity")
  private Long bulbQuantity;
  @SerializedName("smartBulbId")
  @Expose
  private String smartBulbId;

  /**
   * Reads fields in exactly the order writeToParcel wrote them; swapping two lines would move
   * values between fields or fail the Long cast. readValue reads the type tag that writeValue
   * wrote, so a null field comes back as null.
   */
  protected NoonCreateLightResponse(Parcel parcel) {
    this.guid = (String) parcel.readValue(String.class.getClassLoader());
    this.device = (String) parcel.readValue(String.class.getClassLoader());
    this.fixtureType = (String) parcel.readValue(String.class.getClassLoader());
    this.bulbType = (String) parcel.readValue(String.class.getClassLoader());
    this.bulbBrand = (String) parcel.readValue(String.class.getClassLoader());
    this.bulbQuantity = (Long) parcel.readValue(Long.class.getClassLoader());
    this.smartBulbId = (String) parcel.readValue(String.class.getClassLoader());
  }

  /**
   * Leaves every field null; Gson can use this constructor before filling fields from JSON.
   */
  public NoonCreateLightResponse() {
  }

  public NoonCreateLightResponse(String guid, String device, String fixtureType, String bulbType,
      String bulbBrand, Long bulbQuantity, String smartBulbId) {
    this.guid = guid;
    this.device = device;
    this.fixtureType = fixtureType;
    this.bulbType = bulbType;
    this.bulbBrand = bulbBrand;
    this.bulbQuantity = bulbQuantity;
    this.smartBulbId = smartBulbId;
  }

  public String getGuid() {
    return guid;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public String getDevice() {
    return device;
  }

  public void setDevice(String device) {
    this.device = device;
  }

  public String getFixtureType() {
    return fixtureType;
  }

  public void setFixtureType(String fixtureType) {
    this.fixtureType = fixtureType;
  }

  public String getBulbType() {
    return bulbType;
  }

  public void setBulbType(String bulbType) {
    this.bulbType = bulbType;
  }

  public String getBulbBrand() {
    return bulbBrand;
  }

  public void setBulbBrand(String bulbBrand) {
    this.bulbBrand = bulbBrand;
  }

  public Long getBulbQuantity() {
    return bulbQuantity;
  }

  public void setBulbQuantity(Long bulbQuantity) {
    this.bulbQuantity = bulbQuantity;
  }

  public String getSmartBulbId() {
    return smartBulbId;
  }

  public void setSmartBulbId(String smartBulbId) {
    this.smartBulbId = smartBulbId;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  @Override
  public int hashCode() {
    // Uses the same seven fields as equals, so equal objects get equal hashes. A null field only
    // multiplies the running total by 37 without adding anything.
    return new HashCodeBuilder().append(guid).append(device).append(fixtureType).append(bulbType)
        .append(bulbBrand).append(bulbQuantity).append(smartBulbId).toHashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof NoonCreateLightResponse)) {
      return false;
    }
    NoonCreateLightResponse rhs = ((NoonCreateLightResponse) other);
    return new EqualsBuilder().append(guid, rhs.guid).append(device, rhs.device)
        .append(fixtureType, rhs.fixtureType).append(bulbType, rhs.bulbType)
        .append(bulbBrand, rhs.bulbBrand).append(bulbQuantity, rhs.bulbQuantity)
        .append(smartBulbId, rhs.smartBulbId).isEquals();
  }

  @Override
  public int describeContents() {
    // Zero means the flattened form holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue tags each entry with its type, which lets null fields survive the round trip; the
    // order must match the Parcel constructor.
    dest.writeValue(this.guid);
    dest.writeValue(this.device);
    dest.writeValue(this.fixtureType);
    dest.writeValue(this.bulbType);
    dest.writeValue(this.bulbBrand);
    dest.writeValue(this.bulbQuantity);
    dest.writeValue(this.smartBulbId);
  }
}
