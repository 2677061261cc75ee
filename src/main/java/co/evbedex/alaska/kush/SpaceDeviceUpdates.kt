/*
 * Builds one deferred action per device that relinks the device's line to the line found in the
 * space by its guid, and nothing changes until the caller runs each returned action. For open-plan
 * spaces, the actions replace matching lines inside each subspace and leave the device's own
 * reference unchanged. For any other type, they reassign the device's line.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.utils.ModelUtils

internal class SpaceDeviceUpdates(private val space: NoonSpace) : () -> List<() -> Unit> {

    override fun invoke(): List<() -> Unit> {

        fun deviceLines(): List<() -> Unit> {
            return space.devices.map { device ->
                {
                    device?.line?.guid?.let { lineGuid ->
                        val line = ModelUtils.findLine(lineGuid, space)
                        // A null lookup result yields a null guid, which never equals the non-null
                        // lineGuid, so the device keeps its line.
                        if (line?.guid == lineGuid) {
                            device.line = line
                        }
                    }
                    Unit
                }
            }
        }

        fun deviceSubspaceLines(): List<() -> Unit> {
            return space.devices.map { device ->
                {
                    device?.line?.guid?.let { lineGuid ->
                        val line = ModelUtils.findLine(lineGuid, space)
                        space.subspaces.forEach { subspace ->
                            subspace?.lines?.forEachIndexed { index, subspaceLine ->
                                // Swap the subspace's copy of the line for the one found in the space
                                if (line != null && subspaceLine?.guid == lineGuid) {
                                    subspace.lines[index] = line
                                }
                            }
                        }
                    }
                    Unit
                }
            }
        }

        // Only the exact type string "openPlan" selects the subspace rewrite.
        return when (space.type) {
            "openPlan" -> {
                deviceSubspaceLines()
            }
            else -> {
                deviceLines()
            }
        }

    }

}
