/*
 * Shows four read-only lines of device details in a LinearLayout inflated from view_device_info:
 * the device's firmware version and serial, and its base's serial and firmware version. Every
 * constructor calls init, so the rows are found however the view is created. setDeviceInfo then
 * fills them from a NoonDevice.
 */
package co.evbedex.alaska.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import co.evbedex.alaska.R;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.utils.Tag;

public class DeviceInfoView extends LinearLayout {
    private static final String TAG = Tag.make(DeviceInfoView.class);

    SettingsItemView mSwitchFirmwareVer;
    SettingsItemView mSwitchSerial;
    SettingsItemView mBaseModel;
    SettingsItemView mBaseFirmwareVer;

    public DeviceInfoView(Context context) {
        super(context);
        init(context);
    }

    public DeviceInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeviceInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DeviceInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_device_info, this);
        mSwitchFirmwareVer = findViewById(R.id.switch_firmware_ver);
        mSwitchSerial = findViewById(R.id.switch_serial);
        mBaseModel = findViewById(R.id.base_model);
        mBaseFirmwareVer = findViewById(R.id.base_firmware_ver);
    }


    public void setDeviceInfo(NoonDevice device) {
        // A null device leaves the rows showing whatever they held before.
        if (device == null) {
            return;
        }

        Resources resources = getResources();
        // Each text comes from a format string resource with the value as its single argument.
        // Both firmware rows share the same format, and the base model row uses the base serial
        // format with the base's serial.
        mSwitchFirmwareVer.setText(resources.getString(R.string.settings_device_firmware_version, device.getSoftwareVersion()));
        mSwitchSerial.setText(resources.getString(R.string.settings_device_serial, device.getSerial()));
        mBaseModel.setText(resources.getString(R.string.settings_device_base_serial, device.getBase().getSerial()));
        mBaseFirmwareVer.setText(resources.getString(R.string.settings_device_firmware_version, device.getBase().getFirmwareVersion()));
    }
}
