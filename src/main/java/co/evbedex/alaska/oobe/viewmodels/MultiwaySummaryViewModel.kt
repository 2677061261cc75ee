/*
 * Handles the buttons on the multiway summary screen. It reads the shared SetupModel singleton's
 * devicesInMultiway list and the space found by spaceGuid. Adding a device shows a dialog instead
 * when the space already holds exactly ten devices of type "elvis"; otherwise it clears
 * addingDirector and then navigates. Completing setup sets addingDirector to whether any multiway
 * device resolves to type "sativa". All results go through the nullable outputs listener, so
 * nothing happens on screen until it is set.
 */
package co.evbedex.alaska.oobe.viewmodels

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.mvvm.ActivityViewModel
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.ModelUtils

open class MultiwaySummaryViewModel(val spaceGuid: String) : ActivityViewModel() {

    private val maxNumberOfExtensions = 10
    private val maxNumOfDevicesInMultiwayAllowed = 4

    /**
     * Each id is resolved against the current NoonModelService model; ids that match no device
     * give null and count as not "sativa".
     */
    open val multiwayHasSativa: Boolean
        get() {
            return SetupModel.getInstance().devicesInMultiway
                    .map { ModelUtils.findDevice(it, NoonModelService.getInstance().model) }
                    .any { it?.type == "sativa" }
        }

    /**
     * Mapping keeps one entry per id, nulls included, so this is a pure count test: true only when
     * exactly four ids are listed, false for three or five.
     */
    open val hasMaxNumberOfDevicesInMulitway: Boolean
        get() {
            return SetupModel.getInstance().devicesInMultiway
                    .map { ModelUtils.findDevice(it, NoonModelService.getInstance().model) }
                    .size == maxNumOfDevicesInMultiwayAllowed
        }

    val getNumberOfDevicesInMultiway: Int
        get() {
            return SetupModel.getInstance().devicesInMultiway.size
        }

    private fun hasMaxNumberOfExtensionsAllowed(): Boolean {
        // If findSpace gives no space, or the space has no device list, the result below is false
        // and adding stays allowed.
        val currentSpace: NoonSpace? = ModelUtils.findSpace(spaceGuid)
        val currentSpaceExtensions: List<NoonDevice>? = currentSpace?.devices?.filter { it.type == "elvis" }
        // Equality, not a threshold: ten "elvis" devices give true, nine give false.
        return currentSpaceExtensions != null && currentSpaceExtensions.size == maxNumberOfExtensions
    }

    var outputs: Outputs? = null

    fun onClickAddNewDevice() {
        if (!hasMaxNumberOfExtensionsAllowed()) {
            // The flag is cleared before navigating, so the preparation screen sees addingDirector
            // as false.
            SetupModel.getInstance().addingDirector = false
            outputs?.goToMultiwayPreparation()
        } else {
            outputs?.showMaxExtensionsReachedDialog()
        }
    }

    fun onCompleteMultiwaySetup() {
        SetupModel.getInstance().addingDirector = multiwayHasSativa
        outputs?.completeMultiwaySetup()
    }

    interface Outputs {
        fun goToMultiwayPreparation()
        fun completeMultiwaySetup()
        fun showMaxExtensionsReachedDialog()
    }
}
