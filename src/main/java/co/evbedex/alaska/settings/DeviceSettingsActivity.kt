/*
 * Shows the settings for one device. The device is picked by the GUID in the launching intent and
 * looked up in the model held by NoonModelService.
 */
package co.evbedex.alaska.settings

import android.os.Bundle
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

class DeviceSettingsActivity : SetupBaseActivity() {

  val TAG = Tag.make(javaClass)

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)

    subscribeToViperMsg()
    // Slide in right animation.
    overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)

    setContentView(R.layout.activity_device_settings)

    val deviceGuid: String? = intent.getStringExtra("extra_device_guid")
    val model = NoonModelService.getInstance().model
    val device: NoonDevice? = ModelUtils.findDevice(deviceGuid, model)

    // When findDevice returns null, the header title becomes null and DeviceInfoView receives null
    // as well.
    setHeaderTitle(device?.displayName)

    findViewById<DeviceInfoView>(R.id.deviceInfoView).setDeviceInfo(device)

  }

  /**
   * Finishes the activity and plays the reverse of the entry slide animation.
   */
  override fun onBackPressed() {
    super.onBackPressed()
    finish()

    // Slide out right animation.
    overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
  }

}
