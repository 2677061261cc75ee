/*
 * Carries one system event as twelve values: two IDs, a timestamp string, app and phone details,
 * two permission states and a launch time. Gson maps it to and from JSON under snake_case keys,
 * and Android passes it between components as a Parcelable. The constructor and setters only store
 * references and do no checks or conversion. equals and hashCode cover the same twelve fields.
 * writeToParcel and the Parcel constructor must keep one field order, because the Parcel holds
 * values by position and not by name.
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
 * Model class for User System Event Request
 */
public class NoonSystemEventRequest implements android.os.Parcelable {

    @SerializedName("transaction_id")
    @Expose
    private String transaction_id;
    @SerializedName("user_id")
    @Expose
    private String user_id;
    /**
     * Kept as a String, so its format is whatever the caller supplies; nothing in this class
     * parses or checks it.
     */
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    /**
     * The app_name Schema
     */
    @SerializedName("app_name")
    @Expose
    private String app_name;
    @SerializedName("app_version")
    @Expose
    private String app_version;
    @SerializedName("phone_hardware")
    @Expose
    private String phone_hardware;
    @SerializedName("phone_os")
    @Expose
    private String phone_os;
    @SerializedName("firmware_version")
    @Expose
    private String firmware_version;
    @SerializedName("phone_name")
    @Expose
    private String phone_name;
    /**
     * Permission states are free-form strings; no set of allowed values is enforced here.
     */
    @SerializedName("location_permission")
    @Expose
    private String location_permission;
    @SerializedName("notification_permission")
    @Expose
    private String notification_permission;
    /**
     * A boxed Long, so it can be null. Gson leaves it null when the key is absent from the JSON,
     * and writeValue/readValue carry null through the Parcel.
     */
    @SerializedName("app_launch_time")
    @Expose
    private Long app_launch_time;

    /**
     * No args constructor for use in serialization
     * 
     */
    public NoonSystemEventRequest() {
    }

    /**
     * 
     * @param appVersion
     * @param userId
     * @param firmwareVersion
     * @param timestamp
     * @param notificationPermission
     * @param appLaunchTime
     * @param locationPermsissions
     * @param appName
     * @param phoneOs
     * @param phoneName
     * @param phoneHardware
     * @param transactionId
     */
    public NoonSystemEventRequest(String transactionId, String userId, String timestamp, String appName, String appVersion, String phoneHardware, String phoneOs, String firmwareVersion, String phoneName, String locationPermsissions, String notificationPermission, Long appLaunchTime) {
        // Stores every argument unchanged, nulls included. The twelve parameters follow the field
        // order, and locationPermsissions fills location_permission.
        this.transaction_id = transactionId;
        this.user_id = userId;
        this.timestamp = timestamp;
        this.app_name = appName;
        this.app_version = appVersion;
        this.phone_hardware = phoneHardware;
        this.phone_os = phoneOs;
        this.firmware_version = firmwareVersion;
        this.phone_name = phoneName;
        this.location_permission = locationPermsissions;
        this.notification_permission = notificationPermission;
        this.app_launch_time = appLaunchTime;
    }
    ;

    /**
     * 
     * @return
     *     The transactionId
     */
    public String getTransaction_id() {
        // The getters and setters below only read or replace a field, with no copy or check. Their
        // names keep the snake_case field names.
        return transaction_id;
    }

    /**
     * 
     * @param transactionId
     *     The transactionId
     */
    public void setTransaction_id(String transactionId) {
        this.transaction_id = transactionId;
    }

    /**
     * 
     * @return
     *     The userId
     */
    public String getUser_id() {
        return user_id;
    }

    /**
     * 
     * @param userId
     *     The userId
     */
    public void setUser_id(String userId) {
        this.user_id = userId;
    }

    /**
     * 
     * @return
     *     The timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * 
     * @param timestamp
     *     The timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The app_name Schema
     * 
     * @return
     *     The appName
     */
    public String getApp_name() {
        return app_name;
    }

    /**
     * The app_name Schema
     * 
     * @param appName
     *     The appName
     */
    public void setApp_name(String appName) {
        this.app_name = appName;
    }

    /**
     * 
     * @return
     *     The appVersion
     */
    public String getApp_version() {
        return app_version;
    }

    /**
     * 
     * @param appVersion
     *     The appVersion
     */
    public void setApp_version(String appVersion) {
        this.app_version = appVersion;
    }

    /**
     * 
     * @return
     *     The phoneHardware
     */
    public String getPhone_hardware() {
        return phone_hardware;
    }

    /**
     * 
     * @param phoneHardware
     *     The phoneHardware
     */
    public void setPhone_hardware(String phoneHardware) {
        this.phone_hardware = phoneHardware;
    }

    /**
     * 
     * @return
     *     The phoneOs
     */
    public String getPhone_os() {
        return phone_os;
    }

    /**
     * 
     * @param phoneOs
     *     The phoneOs
     */
    public void setPhone_os(String phoneOs) {
        this.phone_os = phoneOs;
    }

    /**
     * 
     * @return
     *     The firmwareVersion
     */
    public String getFirmware_version() {
        return firmware_version;
    }

    /**
     * 
     * @param firmwareVersion
     *     The firmwareVersion
     */
    public void setFirmware_version(String firmwareVersion) {
        this.firmware_version = firmwareVersion;
    }

    /**
     * 
     * @return
     *     The phoneName
     */
    public String getPhone_name() {
        return phone_name;
    }

    /**
     * 
     * @param phoneName
     *     The phoneName
     */
    public void setPhone_name(String phoneName) {
        this.phone_name = phoneName;
    }

    /**
     * 
     * @return
     *     The locationPermission
     */
    public String getLocation_permission() {
        return location_permission;
    }

    /**
     * 
     * @param location_permission
     *     The locationPermission
     */
    public void setLocation_permission(String location_permission) {
        this.location_permission = location_permission;
    }

    /**
     * 
     * @return
     *     The notificationPermission
     */
    public String getNotification_permission() {
        return notification_permission;
    }

    /**
     * 
     * @param notificationPermission
     *     The notificationPermission
     */
    public void setNotification_permission(String notificationPermission) {
        this.notification_permission = notificationPermission;
    }

    /**
     * 
     * @return
     *     The appLaunchTime
     */
    public Long getApp_launch_time() {
        return app_launch_time;
    }

    /**
     * 
     * @param appLaunchTime
     *     The appLaunchTime
     */
    public void setApp_launch_time(Long appLaunchTime) {
        this.app_launch_time = appLaunchTime;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over the declared fields, so new fields show up without
        // editing this method. The default style prints the class name, an identity hash and
        // name=value pairs.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Starts from HashCodeBuilder's defaults, 17 with multiplier 37, and folds in the same
        // twelve fields that equals compares, in the same order. A null field adds nothing but
        // still multiplies, so with every field null the result is 17 times 37 to the twelfth
        // power, wrapped to int.
        return new HashCodeBuilder().append(transaction_id).append(user_id).append(timestamp).append(app_name).append(app_version).append(phone_hardware).append(phone_os).append(firmware_version).append(phone_name).append(location_permission).append(notification_permission).append(app_launch_time).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        // The same instance returns true without comparing any fields.
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here. An instance of a
        // subclass can still pass this check.
        if ((other instanceof NoonSystemEventRequest) == false) {
            return false;
        }
        NoonSystemEventRequest rhs = ((NoonSystemEventRequest) other);
        // Compares field by field with equals. Two nulls count as equal, and one null counts as
        // unequal. Any field added to the class must also be added here and in hashCode to keep
        // the two consistent.
        return new EqualsBuilder().append(transaction_id, rhs.transaction_id).append(user_id, rhs.user_id).append(timestamp, rhs.timestamp).append(app_name, rhs.app_name).append(app_version, rhs.app_version).append(phone_hardware, rhs.phone_hardware).append(phone_os, rhs.phone_os).append(firmware_version, rhs.firmware_version).append(phone_name, rhs.phone_name).append(location_permission, rhs.location_permission).append(notification_permission, rhs.notification_permission).append(app_launch_time, rhs.app_launch_time).isEquals();
    }

    /**
     * Reads the twelve values in exactly the order writeToParcel wrote them. readValue returns the
     * object tagged by writeValue, so each cast matches what was written, and a null written comes
     * back as null.
     */
    protected NoonSystemEventRequest(Parcel in) {
        this.transaction_id = ((String) in.readValue((String.class.getClassLoader())));
        this.user_id = ((String) in.readValue((String.class.getClassLoader())));
        this.timestamp = ((String) in.readValue((String.class.getClassLoader())));
        this.app_name = ((String) in.readValue((String.class.getClassLoader())));
        this.app_version = ((String) in.readValue((String.class.getClassLoader())));
        this.phone_hardware = ((String) in.readValue((String.class.getClassLoader())));
        this.phone_os = ((String) in.readValue((String.class.getClassLoader())));
        this.firmware_version = ((String) in.readValue((String.class.getClassLoader())));
        this.phone_name = ((String) in.readValue((String.class.getClassLoader())));
        this.location_permission = ((String) in.readValue((String.class.getClassLoader())));
        this.notification_permission = ((String) in.readValue((String.class.getClassLoader())));
        this.app_launch_time = ((Long) in.readValue((Long.class.getClassLoader())));
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return  0;
    }

    /**
     * Writes by position with no field names. Reordering, adding or removing a line here without
     * the same change in the Parcel constructor shifts every later value into the wrong field.
     * flags is not used.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(transaction_id);
        dest.writeValue(user_id);
        dest.writeValue(timestamp);
        dest.writeValue(app_name);
        dest.writeValue(app_version);
        dest.writeValue(phone_hardware);
        dest.writeValue(phone_os);
        dest.writeValue(firmware_version);
        dest.writeValue(phone_name);
        dest.writeValue(location_permission);
        dest.writeValue(notification_permission);
        dest.writeValue(app_launch_time);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances.
     * createFromParcel hands the Parcel to the protected constructor, and newArray returns an
     * array of nulls of the requested size.
     */
    public static final Parcelable.Creator<NoonSystemEventRequest> CREATOR = new Parcelable.Creator<NoonSystemEventRequest>() {

        @Override
        public NoonSystemEventRequest createFromParcel(Parcel source) {
            return new NoonSystemEventRequest(source);
        }

        @Override
        public NoonSystemEventRequest[] newArray(int size) {
            return new NoonSystemEventRequest[size];
        }


    }
    ;

}
