/*
 * Gathers one Wi-Fi report of fourteen readings for sending as JSON through Gson and for passing
 * between Android components as a Parcel. The readings run from driver and firmware versions and
 * network identifiers to signal, noise, rate and MTU figures, plus a timestamp string. Every field
 * is a nullable String or Long, and each is written with writeValue and read with readValue in one
 * fixed order that the Parcel constructor and writeToParcel must share. The JSON keys come from
 * @SerializedName, so a Java field can be renamed without changing the JSON as long as the
 * annotation stays. equals and hashCode cover all fourteen fields.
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
public class NoonWiFiEventRequest implements Parcelable {

    @SerializedName("driver_version")
    @Expose
    private String driver_version;
    /**
     * The numeric readings are boxed Long rather than long, so an absent reading stays null
     * through Gson and the Parcel instead of turning into 0.
     */
    @SerializedName("n_capable_bit")
    @Expose
    private Long n_capable_bit;
    @SerializedName("noise_dbm")
    @Expose
    private Long noise_dbm;
    @SerializedName("ht_mode")
    @Expose
    private String ht_mode;
    @SerializedName("firmware_version")
    @Expose
    private String firmware_version;
    @SerializedName("ssid")
    @Expose
    private String ssid;
    @SerializedName("bssid")
    @Expose
    private String bssid;
    @SerializedName("chip_hardware_version")
    @Expose
    private String chip_hardware_version;
    @SerializedName("rssi_dbm")
    @Expose
    private Long rssi_dbm;
    @SerializedName("mtu_size")
    @Expose
    private Long mtu_size;
    @SerializedName("security_type")
    @Expose
    private String security_type;
    @SerializedName("data_rate")
    @Expose
    private Long data_rate;
    @SerializedName("mac_address")
    @Expose
    private String mac_address;
    /**
     * Kept as a plain String; nothing here parses it or checks its format.
     */
    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    /**
     * Android finds this public static field by name to turn a Parcel back into a request;
     * newArray returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<NoonWiFiEventRequest> CREATOR = new Parcelable.Creator<NoonWiFiEventRequest>() {

        @SuppressWarnings({
                "unchecked"
        })
        public NoonWiFiEventRequest createFromParcel(Parcel in) {
            return new NoonWiFiEventRequest(in);
        }

        public NoonWiFiEventRequest[] newArray(int size) {
            return (new NoonWiFiEventRequest[size]);
        }

    };

    /**
     * Reads the fourteen values in exactly the order writeToParcel writes them. Because the Parcel
     * stores typed values but no names, swapping two Long reads such as noise_dbm and rssi_dbm
     * would silently swap the numbers. Swapping a String read with a Long read would fail the cast
     * with a ClassCastException.
     */
    protected NoonWiFiEventRequest(Parcel in) {
        this.driver_version = ((String) in.readValue((String.class.getClassLoader())));
        this.n_capable_bit = ((Long) in.readValue((Long.class.getClassLoader())));
        this.noise_dbm = ((Long) in.readValue((Long.class.getClassLoader())));
        this.ht_mode = ((String) in.readValue((String.class.getClassLoader())));
        this.firmware_version = ((String) in.readValue((String.class.getClassLoader())));
        this.ssid = ((String) in.readValue((String.class.getClassLoader())));
        this.bssid = ((String) in.readValue((String.class.getClassLoader())));
        this.chip_hardware_version = ((String) in.readValue((String.class.getClassLoader())));
        this.rssi_dbm = ((Long) in.readValue((Long.class.getClassLoader())));
        this.mtu_size = ((Long) in.readValue((Long.class.getClassLoader())));
        this.security_type = ((String) in.readValue((String.class.getClassLoader())));
        this.data_rate = ((Long) in.readValue((Long.class.getClassLoader())));
        this.mac_address = ((String) in.readValue((String.class.getClassLoader())));
        this.timestamp = ((String) in.readValue((String.class.getClassLoader())));
    }

    public NoonWiFiEventRequest() {
    }

    /**
     * The parameters follow the field order, which is also the Parcel order. Several neighbouring
     * parameters share a type, so a call that swaps, say, ssid and bssid still compiles.
     */
    public NoonWiFiEventRequest(String driver_version, Long n_capable_bit, Long noise_dbm, String ht_mode, String firmware_version, String ssid, String bssid, String chip_hardware_version, Long rssi_dbm, Long mtu_size, String security_type, Long data_rate, String mac_address, String timestamp) {
        this.driver_version = driver_version;
        this.n_capable_bit = n_capable_bit;
        this.noise_dbm = noise_dbm;
        this.ht_mode = ht_mode;
        this.firmware_version = firmware_version;
        this.ssid = ssid;
        this.bssid = bssid;
        this.chip_hardware_version = chip_hardware_version;
        this.rssi_dbm = rssi_dbm;
        this.mtu_size = mtu_size;
        this.security_type = security_type;
        this.data_rate = data_rate;
        this.mac_address = mac_address;
        this.timestamp = timestamp;
    }

    /**
     * @return The driver_version
     */
    public String getDriver_version() {
        return driver_version;
    }

    /**
     * @param driver_version The driver_version
     */
    public void setDriver_version(String driver_version) {
        this.driver_version = driver_version;
    }

    /**
     * @return The n_capable_bit
     */
    public Long getN_capable_bit() {
        return n_capable_bit;
    }

    /**
     * @param n_capable_bit The n_capable_bit
     */
    public void setN_capable_bit(Long n_capable_bit) {
        this.n_capable_bit = n_capable_bit;
    }

    /**
     * @return The noise_dbm
     */
    public Long getNoise_dbm() {
        return noise_dbm;
    }

    /**
     * @param noise_dbm The noise_dbm
     */
    public void setNoise_dbm(Long noise_dbm) {
        this.noise_dbm = noise_dbm;
    }

    /**
     * @return The ht_mode
     */
    public String getHt_mode() {
        return ht_mode;
    }

    /**
     * @param ht_mode The ht_mode
     */
    public void setHt_mode(String ht_mode) {
        this.ht_mode = ht_mode;
    }

    /**
     * @return The firmware_version
     */
    public String getFirmware_version() {
        return firmware_version;
    }

    /**
     * @param firmware_version The firmware_version
     */
    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    /**
     * @return The ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * @param ssid The ssid
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * @return The bssid
     */
    public String getBssid() {
        return bssid;
    }

    /**
     * @param bssid The bssid
     */
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * @return The chip_hardware_version
     */
    public String getChip_hardware_version() {
        return chip_hardware_version;
    }

    /**
     * @param chip_hardware_version The chip_hardware_version
     */
    public void setChip_hardware_version(String chip_hardware_version) {
        this.chip_hardware_version = chip_hardware_version;
    }

    /**
     * @return The rssi_dbm
     */
    public Long getRssi_dbm() {
        return rssi_dbm;
    }

    /**
     * @param rssi_dbm The rssi_dbm
     */
    public void setRssi_dbm(Long rssi_dbm) {
        this.rssi_dbm = rssi_dbm;
    }

    /**
     * @return The mtu_size
     */
    public Long getMtu_size() {
        return mtu_size;
    }

    /**
     * @param mtu_size The mtu_size
     */
    public void setMtu_size(Long mtu_size) {
        this.mtu_size = mtu_size;
    }

    /**
     * @return The security_type
     */
    public String getSecurity_type() {
        return security_type;
    }

    /**
     * @param security_type The security_type
     */
    public void setSecurity_type(String security_type) {
        this.security_type = security_type;
    }

    /**
     * @return The data_rate
     */
    public Long getData_rate() {
        return data_rate;
    }

    /**
     * @param data_rate The data_rate
     */
    public void setData_rate(Long data_rate) {
        this.data_rate = data_rate;
    }

    /**
     * @return The mac_address
     */
    public String getMac_address() {
        return mac_address;
    }

    /**
     * @param mac_address The mac_address
     */
    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    /**
     * @return The timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp The timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return {@link org.apache.commons.lang.builder.ToStringBuilder#reflectionToString}
     */
    @Override
    public String toString() {
        // reflectionToString prints every instance field by name and value, nulls included; the
        // static CREATOR is left out.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * @return {@link org.apache.commons.lang.builder.HashCodeBuilder}
     */
    @Override
    public int hashCode() {
        // Hashes the fourteen fields in the same order as equals. Each step multiplies the running
        // total by 37 in int arithmetic, which wraps on overflow rather than failing. With every
        // field null the total is 17 times 37 to the fourteenth power, reduced to 32 bits.
        return new HashCodeBuilder().append(driver_version).append(n_capable_bit).append(noise_dbm).append(ht_mode).append(firmware_version).append(ssid).append(bssid).append(chip_hardware_version).append(rssi_dbm).append(mtu_size).append(security_type).append(data_rate).append(mac_address).append(timestamp).toHashCode();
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
        // Also returns false for null, since instanceof is false for null.
        if ((other instanceof NoonWiFiEventRequest) == false) {
            return false;
        }
        NoonWiFiEventRequest rhs = ((NoonWiFiEventRequest) other);
        // Long values are compared with Long.equals, so two separate Long objects holding 5 are
        // equal, while null equals only null.
        return new EqualsBuilder().append(driver_version, rhs.driver_version).append(n_capable_bit, rhs.n_capable_bit).append(noise_dbm, rhs.noise_dbm).append(ht_mode, rhs.ht_mode).append(firmware_version, rhs.firmware_version).append(ssid, rhs.ssid).append(bssid, rhs.bssid).append(chip_hardware_version, rhs.chip_hardware_version).append(rssi_dbm, rhs.rssi_dbm).append(mtu_size, rhs.mtu_size).append(security_type, rhs.security_type).append(data_rate, rhs.data_rate).append(mac_address, rhs.mac_address).append(timestamp, rhs.timestamp).isEquals();
    }

    /**
     * @return 0
     */
    @Override
    public int describeContents() {
        // 0 because the class writes no file descriptors into the Parcel.
        return 0;
    }

    /**
     * @param dest  {@link android.os.Parcel}
     * @param flags {@link android.os.Parcelable}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout the Parcel constructor reads back. A new field must be added at
        // the same position in both methods, and a Parcel written with one layout cannot be read
        // with another.
        dest.writeValue(driver_version);
        dest.writeValue(n_capable_bit);
        dest.writeValue(noise_dbm);
        dest.writeValue(ht_mode);
        dest.writeValue(firmware_version);
        dest.writeValue(ssid);
        dest.writeValue(bssid);
        dest.writeValue(chip_hardware_version);
        dest.writeValue(rssi_dbm);
        dest.writeValue(mtu_size);
        dest.writeValue(security_type);
        dest.writeValue(data_rate);
        dest.writeValue(mac_address);
        dest.writeValue(timestamp);
    }

}
