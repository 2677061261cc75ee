package co.evbedex.alaska.oobe.viewmodels

import androidx.annotation.DrawableRes
import androidx.databinding.ObservableField

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonBulbDetectionResponse
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.mvvm.ActivityViewModel
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.OtaUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlin.math.max

/**
 * Summary screen for the space named by spaceGuid. Devices of type "sativa" count as directors,
 * and every other device counts as an extension.
 */
class AddDevicesSummaryViewModel(private val spaceGuid: String): ActivityViewModel() {

    interface Inputs {
        /** True if the operator is adding the director for the room, false otherwise. */
        val isAddingRoomDirector: Boolean
        fun getNumberString(count: Int): String
    }

    interface Outputs {
        fun startOpenPlanAreaActivity()
        fun startAddDevicesToRoomActivity()
        fun showDirectorSwitchRequiredDialog()
        fun showMaxExtensionsReachedDialog()
        fun startAddingExtensions()
        fun startIdentifyFixturesActivity()
        fun startCurrentSamplingActivity()
        fun beginOtaOrGoToReviewScenesActivity()
        fun startHomeActivity()
    }

    private val TAG = Tag.make(AddDevicesSummaryActivity::class.java)

    /**
     * Add Switch shows the max-extensions dialog once extensionCount equals this value.
     */
    private val maxExtensionsPerSativa = 10

    @JvmField
    var inputs: Inputs? = null
    @JvmField
    var outputs: Outputs? = null

    /** Number of directors (sativa). */
    val directorCountField = ObservableField<String>()
    /** Number of extensions. */
    val extensionCountField = ObservableField<String>()

    /** Space represented by this screen. */
    var space: NoonSpace? = ModelUtils.findSpaceInCurrentStructure(spaceGuid)
    private val directorCount: Int
        get() = space?.devices?.filter { it?.type == "sativa" }?.size ?: 0
    private val extensionCount: Int
        get() = max((space?.devices?.size ?: 0) - directorCount, 0)
    val isAddingDirector: Boolean
        get() = inputs?.isAddingRoomDirector ?: false
    @DrawableRes
    fun getHeaderStringRes(): Int =
        when (space?.devices?.size ?: 0) {
            0 -> {
                R.string.add_devices_summary_header_adding_director
            }
            1 -> {
                R.string.add_devices_summary_header_adding_extension
            }
            else -> {
                R.string.add_devices_summary_header_adding_extension_more
            }
        }


    private var disposable: Disposable? = null

    fun subscribeModelObserver() {
        // Every emitted model looks up the space again by spaceGuid and refreshes both count
        // fields. Errors and completion are ignored, so after either one the screen stops
        // updating.
        NoonModelService.getInstance().noonModelObservable.subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonModel> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onError(error: Throwable) { /* no-op */ }

                    override fun onComplete() { /* no-op */ }

                    override fun onNext(model: NoonModel) {
                        space = ModelUtils.findSpace(spaceGuid, model)
                        updateSwitchCountFields()
                    }
                })
    }

    fun unsubscribeModelObserver() {
        // This does nothing if subscribeModelObserver was never called.
        disposable?.dispose()
    }

    fun updateSwitchCountFields() {
        // Both fields are set to null while inputs is unset.
        directorCountField.set(inputs?.getNumberString(directorCount))
        extensionCountField.set(inputs?.getNumberString(extensionCount))
    }

    /* on click Add Switch */
    fun onClickAddSwitch() {
        // check whether this space has max number of extensions. Give error message if it has.
        if (extensionCount == maxExtensionsPerSativa) {
            outputs?.showMaxExtensionsReachedDialog()
            return
        }
        // clear devices in multiway as we are clicking add extension switch
        SetupModel.getInstance().clearDevicesInMultiway()
        if (isOpenPlanRoom()) {
            // then, pass the operator to the AddDevicesToOpenPlanArea flow
            outputs?.startOpenPlanAreaActivity()
        } else {
            // else start add devices to room flow
            outputs?.startAddDevicesToRoomActivity()
        }
    }

    /* on click Done Adding Switches */
    fun onClickDoneAddingSwitch() {

        Logger.d(Tag.qaTAG, "Tapped on R.id.done_adding_switches_button on addDevicesSummary")
        // check if the user has added the director switch,
        // if not, show alert dialog indicating that they must have the director switch mounted
        if (space?.devices?.size ?: 0 == 0) {
            outputs?.showDirectorSwitchRequiredDialog()
            return
        }

        SetupModel.getInstance().clearDevicesInMultiway()
        // Order matters here. The no-light check runs first, then the director flag. While a
        // director is being added, the flag is reset and no screen is started.
        if (!containsAtLeastOneLight()) {
            // no lights in this room, go back home.
            Logger.d(Tag.qaTAG,"addDevicesSummaryViewModel: Does not contain one light.")
            Logger.e(TAG, "onClickDoneAddingSwitch: the room does not contain at least one light.")
            outputs?.startHomeActivity()
        } else if (isAddingDirector) {
            // the director has been added, reset the flag
            val setupModel = SetupModel.getInstance()
            setupModel.setAddingDirector(false)
        } else {
            // the room contains lights, proceed to the OTA flow
            Logger.d(Tag.qaTAG, "onClickDoneAddingSwitch: moving on to forceOtaDevicesAndProceed")
            forceOtaDevicesAndProceed()
        }
    }

    private fun forceOtaDevicesAndProceed() {
        initiateForceOtaDownload()
        outputs?.beginOtaOrGoToReviewScenesActivity()
    }

    private fun initiateForceOtaDownload() {
        // With no space, no download is forced, but the caller still goes on to
        // beginOtaOrGoToReviewScenesActivity.
        val devices = space?.devices ?: return
        // force an OTA download on directors that need an update but have nothing to deploy
        devices
            .filter { it.type == "sativa" }
            .filter { OtaUtils.deviceRequiresFirmwareUpdate(it) }
            .filterNot { OtaUtils.deviceRequiresFirmwareDeploy(it) }
            .forEach {
                KushHelper.getInstance().forceOtaDownload(it.guid!!, SimpleCallback("Ota after add devices"))
            }
    }

    /** True if any line in the space has no bulb type yet. */
    private fun isBulbAnalysisRequired(): Boolean {
        return space?.lines?.filter { it.bulbType.isNullOrEmpty() }?.isNotEmpty() ?: false
    }

    private fun complete(detectedBulbTypeList: List<NoonBulbDetectionResponse>) {
        // The detection results are ignored, and the done-adding flow simply runs again.
        onClickDoneAddingSwitch()
    }

    /**
     * Checks whether the room is an open plan room.
     *
     * @return true if the space is an open plan space
     */
    private fun isOpenPlanRoom(): Boolean {
        return space?.type == "openPlan"
    }

    /**
     * This method checks whether the room has some lighting fixture or just fans and other non-lights.
     *
     * @return true if the room contains lighting fixtures.
     */
    private fun containsAtLeastOneLight(): Boolean {
        Logger.d(TAG, "containsAtLeastLight showing space does not contain lights")
        var containLight = false
        /* go through every fixture and break if the fixture type is not ceiling fan, exhaust fan or other non-light */
        lines@for (line in space?.lines.orEmpty()) {
            for (light in line?.lights.orEmpty()) {
                Logger.d(TAG, "containsAtLeastOneLight: light fixture type = " + light.fixtureType)
                when {
                    light.fixtureType.equals("ceilingFan", true) -> continue
                    light.fixtureType.equals("exhaustFan", true) -> continue
                    light.fixtureType.equals("otherNonLight", true) -> continue
                    else -> {
                        containLight = true
                        break@lines
                    }
                }
            }
        }
        return containLight
    }
}
