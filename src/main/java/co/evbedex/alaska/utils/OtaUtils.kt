package co.evbedex.alaska.utils

import android.util.Log

import co.evbedex.alaska.kush.OtaHelper
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonSpace

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
class OtaUtils private constructor() {

    companion object {
        private val TAG: String = Tag.make(OtaUtils::class.java)

        /**
         * Compared part by part, so this reads as 1, 0, 581.
         */
        @JvmField
        val minFirmwareVersionForSchedulingFeature: String = "1.0.581"

        /**
         * Does this [NoonSpace] have all [NoonDevice]s of type sativa running a version number greater
         * than or equal to [minVersion]?
         * @param space [NoonSpace]: The space to check
         * @return [Boolean]: Does this [NoonSpace] have all [NoonDevice]s of type sativa running a
         * version number greater than or equal to [minVersion]?
         */
        @JvmStatic
        fun sativasHaveMinimumSupportedVersion(space: NoonSpace?, minVersion: String): Boolean {
            // A null space or device list gives an empty list, and a space with no sativas fails
            // the minimum check.
            val sativas = space?.devices?.filter { it.type == "sativa" } ?: emptyList()
            if (sativas.isEmpty()) return false
            sativas.forEach {
                // Null or unparsable versions convert to 0, so such a device fails any positive
                // minimum.
                if (isOlderFirmwareVersion(it.softwareVersion, minVersion)) {
                    return false
                }
            }
            return true
        }

        /**
         * Do all of the given [NoonSpace]s have [NoonDevice]s of type sativa that have an installed
         * firmware version greater than or equal to [minVersion]?
         * @param spaces [List<NoonSpace>]: List of spaces to check
         * @return [Boolean]: Do these [NoonSpace]s have all [NoonDevice]s of type sativa running a
         * version number greater than or equal to [minVersion]?
         */
        @JvmStatic
        fun sativasHaveMinimumSupportedVersion(spaces: List<NoonSpace>, minVersion: String): Boolean {
            // An empty list passes, since all() is true when there is nothing to check.
            return spaces.all { sativasHaveMinimumSupportedVersion(it, minVersion) }
        }

        /**
         * Drops the dots and parses the rest, so "1.0.581" becomes 10581. A null version, or
         * anything left that is not a plain Int, returns 0.
         */
        @JvmStatic
        fun convertFirmwareVersionStringToInt(version: String?): Int {
            return try {
                version?.replace(".", "")?.toInt() ?: 0
            } catch (e: NumberFormatException) {
                Log.e(TAG, "Unable to convert string $version to an integer")
                0
            }
        }

        private fun firmwareVersionParts(version: String?): List<Int> =
            version?.split(".")?.map { it.toIntOrNull() ?: return listOf(0) } ?: listOf(0)

        private fun isOlderFirmwareVersion(version: String?, minVersion: String): Boolean {
            val a = firmwareVersionParts(version)
            val b = firmwareVersionParts(minVersion)
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x < y
            }
            return false
        }

        @JvmStatic
        fun sativasAreOnLatestVersion(space: NoonSpace?): Boolean {
            // Unlike the minimum-version check, a missing space or device list, or no sativas at
            // all, counts as up to date.
            if (space == null) return true
            val sativas = space.devices?.filter { it.type == "sativa" } ?: return true
            sativas.forEach {
                if (it.expectedSoftwareVersion != it.softwareVersion) return false
            }
            return true
        }

        @JvmStatic
        fun deviceRequiresFirmwareUpdate(device: NoonDevice): Boolean {
            if (device.type != "sativa") return false
            if (device.expectedSoftwareVersion == null) return false
            // Checked before the version comparison so a download in progress never triggers
            // another update request.
            if (device.otaState?.installState == "downloadingObject") return false // Ota in progress so no other updates requested
            // A version mismatch asks for an update only when no OTA has started, or the last one
            // was installed or cancelled.
            if (device.softwareVersion != device.expectedSoftwareVersion) {
                if (device.otaState == null) return true
                if (device.otaState?.installState == "objectInstalled") return true
                if (device.otaState?.installState == "objectCancelled") return true
            }
            return false
        }

        @JvmStatic
        fun deviceRequiresFirmwareDeploy(device: NoonDevice): Boolean {
            return device.otaState?.installState == "objectStagedInTarget"
        }

        @JvmStatic
        fun deviceCurrentlyUpdating(device: NoonDevice?): Boolean {
            if (device == null) return false
            if (device.softwareVersion == null || device.expectedSoftwareVersion == null) return false
            if (device.expectedSoftwareVersion == device.softwareVersion) return false // Update already occurred
            if (device.otaState == null) return true // New update that has not yet been accepted
            // Cancelled counts as updating here, whereas spaceHasUpdatingSativas counts only
            // downloading and deploying.
            if (device.otaState?.installState == "downloadingObject" ||
                    device.otaState?.installState == "objectStagedInTarget" ||
                    device.otaState?.installState == "deployingObject" ||
                    device.otaState?.installState == "objectCancelled" ) return true // Update accepted but not yet completed || cancelled and ready for a fresh update.
            return false
        }

        @JvmStatic
        fun deviceObjectInstalled(device: NoonDevice): Boolean {
            return device.otaState?.installState == "objectInstalled"
        }

        @JvmStatic
        fun deviceCurrentlyDeploying(device: NoonDevice): Boolean {
            return device.otaState?.installState == "deployingObject"
        }

        @JvmStatic
        fun spaceIsUpdatingSativas(space: NoonSpace?): Boolean {
            if (space == null) return false
            // A null device list does not return here; only a non-null list with no updating
            // sativa does.
            if (space.devices?.filter{ it.type == "sativa" }?.any{ deviceCurrentlyUpdating(it) } == false) return false
            // Null lines fail these checks. Every line needs a bulb type and at least one light,
            // and the space must have no scenes.
            if (space.lines?.all{ it.bulbType != null } != true) return false
            if (space.lines?.all{ it.lights.isNotEmpty() } != true) return false
            if ((space.scenes?.size ?: 0) != 0) return false
            return true
        }

        @JvmStatic
        fun spaceUpdatingComplete(space: NoonSpace?): Boolean {
            if (space == null) return false
            if ((space.devices?.size ?: 0) == 0) return false
            if ((space.scenes?.size ?: 0) == 0) return false

            // Any sativa with an installed object reports completion before the lines are checked.
            val sativas = space.devices?.filter { it.type == "sativa" }
            sativas?.forEach {
                if (deviceObjectInstalled(it)) return true
            }

            // Reached only when no sativa has an installed object; lines must be non-null here or
            // this throws.
            space.lines!!.forEach {
                if (it.bulbType == null) return false
                if (it.lights.isEmpty()) return false
            }
            return true
        }

        @JvmStatic
        fun maxOtaRetriesReachedForAllSativas(space: NoonSpace?): Boolean {
            if (space == null) return false
            // A null or empty device list returns false, but devices with no sativas return true
            // from the empty loop.
            if (space.devices?.isEmpty() == true) return false
            val sativas = space.devices?.filter { it.type == "sativa" } ?: return false
                sativas.forEach{
                    // Each retry count must equal the maximum exactly; a sativa missing from
                    // otaStatusMap yields null here.
                    if (OtaHelper.otaStatusMap[it.guid]?.retryCount != OtaHelper.maxRetryCount) {
                        return false
                    }
                }
            return true
        }

        @JvmStatic
        fun spaceHasUpdatingSativas(space: NoonSpace?): Boolean {
            val sativas = space?.devices?.filter { it?.type == "sativa" } ?: return false
            sativas.forEach {
                // Counts only while the installed version differs from the expected one.
                if (it.softwareVersion != it.expectedSoftwareVersion && (
                            it.otaState?.installState == "downloadingObject" ||
                            it.otaState?.installState == "deployingObject"
                        )) {
                    return true
                }
            }
            return false
        }
    }
}
