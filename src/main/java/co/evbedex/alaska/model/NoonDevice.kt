/*
 * Holds one device record with every property nullable and defaulting to null, so a partial record
 * can be built or deserialized with any fields missing. Gson set to honour @Expose reads and
 * writes every property except beaconItem, which it skips.
 */
package co.evbedex.alaska.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, including beaconItem,
 * so nested types such as NoonBase, NoonLine and the NoonSmartBulb list must be types Parcelize
 * can write.
 */
@Parcelize
data class NoonDevice(
    @Expose var guid: String? = null,
    @Expose var accessoryControlGuid: String? = null,
    @Expose var name: String? = null,
    @Expose var displayName: String? = null,
    @Expose var serial: String? = null,
    @Expose var isActive: Boolean? = null,
    @Expose var type: String? = null,
    @Expose var isMaster: Boolean? = null,
    @Expose var isOnline: Boolean? = null,
    @Expose var hardwareRevision: String? = null,
    @Expose var softwareVersion: String? = null,
    @Expose var expectedSoftwareVersion: String? = null,
    @Expose var expectedLinesGuid: String? = null,
    @Expose var actualLinesGuid: String? = null,
    @Expose var expectedScenesGuid: String? = null,
    @Expose var actualScenesGuid: String? = null,
    @Expose var baseSerial: String? = null,
    @Expose var mode: String? = null,
    @Expose var modelNumber: String? = null,
    @Expose var batteryLevel: Long? = null,
    @Expose var apRssi: Long? = null,
    @Expose var currentSamplingState: String? = null,
    @Expose var dimmingAllowed: Boolean? = null,
    @Expose var scenesAllowed: Boolean? = null,
    @Expose var activeDimmingCurve: Long? = null,
    @Expose var pairingToken: String? = null,
    @Expose var base: NoonBase? = null,
    @Expose var line: NoonLine? = null,
    @Expose var otaState: NoonOtaState? = null,
    @Expose var smartBulbs: List<NoonSmartBulb>? = null,
    @Expose var capabilities: NoonDeviceCapability? = null,
    var beaconItem: NoonBeaconItem? = null
) : Parcelable
