package co.evbedex.alaska.telemetry

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonSetupEventRequest
import co.evbedex.alaska.model.NoonSystemEventRequest
import co.evbedex.alaska.model.NoonWiFiEventRequest
import co.evbedex.alaska.oobemodel.SetupModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class TelemetryUtils {

  companion object {

    /**
     * Read from the model each time a request is built. If no user is set at that moment, user_id
     * is null.
     */
    private val userGuid: String? get() = NoonModelService.getInstance().model.user?.guid

    /**
     * The 'Z' is quoted, so it is literal text and not a zone field. The output is only true UTC
     * because getTimestampUTC sets the formatter's zone to UTC.
     */
    private var dateformat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" //"2021-02-12T22:19:47.000Z"

    /**
     * This function is used to create the NoonSetupEventRequest object when sending an event to the noon cloud where the sativa/elvis
     * is already setup
     * @param transactionId the transaction id of current setup session
     * @param device the device associated with the setup event
     * @param operation the operation being done
     * @param status the result of the operation
     * @param eventType the event type of the operation performed
     * @param errorCode the error code if there is an error, otherwise null
     * @param eventMessage the event message if the status is not success, otherwise null
     * @return the NoonSetupEventRequest to be sent to the cloud
     */
    @JvmStatic
    fun createSetupEventRequest(transactionId: UUID?,
                                device: NoonDevice?,
                                operation: SetupEvent.Operation?,
                                status: SetupEvent.Status?,
                                eventType: SetupEvent.EventType?,
                                errorCode: String? = null,
                                eventMessage: String? = null): NoonSetupEventRequest {
      val request = NoonSetupEventRequest()
      request.transaction_id = transactionId?.toString()
      request.user_id = userGuid
      // A null device gives "". Otherwise the value comes from isMaster, as in getDeviceType.
      request.device_type = getDeviceType(device)
      request.device_id = device?.guid
      // Null operation, status, event type, error code and message are sent as "" rather than
      // null. transaction_id and device_id are left null when absent.
      request.operation = operation?.value ?: ""
      request.status = status?.value ?: ""
      request.event_type = eventType?.value ?: ""
      request.error_code = errorCode ?: ""
      request.event_message = eventMessage ?: ""
      request.timestamp = getTimestampUTC()
      return request
    }

    /**
     * This function is used to create the NoonSetupEventRequest object when sending an event to the noon cloud when there is no sativa
     * setup yet
     * @param transactionId the transaction id of current setup session
     * @param operation the operation being done
     * @param status the result of the operation
     * @param eventType the event type of the operation performed
     * @param errorCode the error code if there is an error, otherwise null
     * @param eventMessage the event message if the status is not success, otherwise null
     * @return the NoonSetupEventRequest to be sent to the cloud
     */
    @JvmStatic
    fun createSetupEventRequest(transactionId: UUID?,
                                operation: SetupEvent.Operation?,
                                status: SetupEvent.Status?,
                                eventType: SetupEvent.EventType?,
                                errorCode: String? = null,
                                eventMessage: String? = null): NoonSetupEventRequest {
      // This overload never sets device_type or device_id. They keep whatever
      // NoonSetupEventRequest gives them by default.
      val request = NoonSetupEventRequest()
      request.transaction_id = transactionId?.toString()
      request.user_id = userGuid
      request.operation = operation?.value ?: ""
      request.status = status?.value ?: ""
      request.event_type = eventType?.value ?: ""
      request.error_code = errorCode ?: ""
      request.event_message = eventMessage ?: ""
      request.timestamp = getTimestampUTC()
      return request
    }

    /**
     * This function is used to create the NoonSetupEventRequest object when sending an event to the noon cloud where the sativa/elvis is not
     * yet provisioned
     * @param transactionId the transaction id of current setup session
     * @param deviceType the type of the device
     * @param deviceGuid the guid of the device
     * @param operation the operation being done
     * @param status the result of the operation
     * @param eventType the event type of the operation performed
     * @param errorCode the error code if there is an error, otherwise null
     * @param eventMessage the event message if the status is not success, otherwise null
     * @return the NoonSetupEventRequest to be sent to the cloud
     */
    @JvmStatic
    fun createSetupEventRequest(transactionId: UUID?,
                                deviceType: String?,
                                deviceGuid: String?,
                                operation: SetupEvent.Operation?,
                                status: SetupEvent.Status?,
                                eventType: SetupEvent.EventType?,
                                errorCode: String? = null,
                                eventMessage: String? = null): NoonSetupEventRequest {
      val request = NoonSetupEventRequest()
      request.transaction_id = transactionId?.toString()
      request.user_id = userGuid
      // deviceType is turned into "" when null, but deviceGuid is passed through, so device_id can
      // still be null.
      request.device_type = deviceType ?: ""
      request.device_id = deviceGuid
      request.operation = operation?.value ?: ""
      request.status = status?.value ?: ""
      request.event_type = eventType?.value ?: ""
      request.error_code = errorCode ?: ""
      request.event_message = eventMessage ?: ""
      request.timestamp = getTimestampUTC()
      return request
    }

    /**
     * This function is used to create the NoonSystemEventRequest object
     * @param context the context required to get the app version
     * @param transactionId the transaction id of setup session
     * @param launchTime the app launch time
     * @return the NoonSystemEventRequest to be sent to the cloud
     */
    @JvmStatic
    fun createSystemEventRequest(context: Context,
                                 transactionId: UUID?,
                                 launchTime: Long): NoonSystemEventRequest {
      val request = NoonSystemEventRequest()
      if (transactionId == null) {
        SetupModel.getInstance()
      }
      request.transaction_id = transactionId?.toString()
      request.user_id = userGuid
      request.app_name = "alaska"
      // The version name is followed by a space and a fixed suffix. If getAppVersion returns null,
      // the string template writes "null", giving "null 48639".
      request.app_version = "${getAppVersion(context)} 48639"
      request.phone_os = Build.VERSION.RELEASE
      request.phone_hardware = Build.MODEL
      request.timestamp = getTimestampUTC()
      // No device is known here, so firmware_version is always "". app_launch_time is only filled
      // by this overload.
      request.firmware_version = ""
      request.app_launch_time = launchTime
      return request
    }

    /**
     * This function is used to create the NoonSystemEventRequest object
     * @param context the context required to get the app version
     * @param transactionId the transaction id of setup session
     * @param device the device that the system event is associated with
     * @return the NoonSystemEventRequest to be sent to the cloud
     */
    @JvmStatic
    fun createSystemEventRequest(context: Context, transactionId: UUID?, device: NoonDevice?): NoonSystemEventRequest {
      val request = NoonSystemEventRequest()
      if (transactionId == null) {
        SetupModel.getInstance()
      }
      request.transaction_id = transactionId?.toString()
      request.user_id = userGuid
      request.app_name = "alaska"
      request.app_version = "${getAppVersion(context)} 48639"
      request.phone_os = Build.VERSION.RELEASE
      request.phone_hardware = Build.MODEL
      // Falls back to "" when there is no device or it has no software version.
      request.firmware_version = device?.softwareVersion ?: ""
      request.timestamp = getTimestampUTC()
      return request
    }

    /**
     * This function is used to create the NoonWiFiEventRequest object from the WifiManager
     * @param context the context required to get the wifi manager
     * @return the NoonWiFiEventRequest to be sent to the cloud
     */
    @JvmStatic
    fun createWiFiEventRequest(context: Context): NoonWiFiEventRequest {
      // The WifiManager is taken from the application context rather than the passed context.
      val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      val wi = wm.connectionInfo

      val request = NoonWiFiEventRequest()
      // Only ssid, bssid and mac_address come from the current connection. Every other field is
      // sent as "" or 0.
      request.driver_version = ""
      request.n_capable_bit = 0
      request.noise_dbm = 0
      request.ht_mode = ""
      request.firmware_version = ""
      request.ssid = wi.ssid
      request.bssid = wi.bssid
      request.mac_address = wi.macAddress
      request.chip_hardware_version = ""
      request.rssi_dbm = 0
      request.mtu_size = 0
      request.security_type = ""
      request.data_rate = 0
      request.timestamp = getTimestampUTC()
      return request
    }

    private fun getTimestampUTC(): String {
      // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
      // must not be shared between callers.
      val sdf = SimpleDateFormat(dateformat, Locale.US)
      sdf.timeZone = TimeZone.getTimeZone("UTC")
      return sdf.format(Date())
    }

    /**
     * Returns null when the package info cannot be found, because the exception is swallowed, or
     * when it has no version name.
     */
    private fun getAppVersion(context: Context): String? {
      var version: String? = null
      try {
        version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
      } catch (e: PackageManager.NameNotFoundException) { }
      return version
    }

    private fun getDeviceType(noonDevice: NoonDevice?): String {
      if (noonDevice == null) {
        return ""
      }
      // A null isMaster counts as false, so such a device is reported as "elvis".
      return if (noonDevice.isMaster ?: false) "sativa" else "elvis"
    }
  }
}
