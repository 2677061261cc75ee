/*
 * Fixed string labels for setup telemetry events, grouped as the operation performed, its outcome
 * and the kind of event; each case is an ordinary subclass that passes its label to the parent's
 * value property.
 */
package co.evbedex.alaska.telemetry

class SetupEvent {
  sealed class Operation(val value: String) {
    class ConnectToSativa : Operation("connect-to-sativa")
    class AddExtension : Operation("add-extension")
    class Download : Operation("download")
    class CollectData : Operation("collect-data")
    class MultiwayGroup : Operation("multiway-group")
    class ProvisioningWifi : Operation("provisioning-wifi")
    class ProvisioningCloud : Operation("provisioning-cloud")
    class StartMonitor : Operation("start-monitor")
    class StopMonitor : Operation("stop-monitor")
  }

  /**
   * Only two outcomes exist, so value read from any Status is exactly "success" or "failure".
   */
  sealed class Status(val value: String) {
    class Success : Status("success")
    class Failure : Status("failure")
  }

  sealed class EventType(val value: String) {
    class BulbCalibration : EventType("bulb-calibration")
    class Lines : EventType("lines")
    class Pairing : EventType("pairing")
    class Scenes : EventType("scenes")
    class Geofence : EventType("geofence")
  }
}
