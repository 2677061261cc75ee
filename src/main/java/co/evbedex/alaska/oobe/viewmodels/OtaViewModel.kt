/*
 * Runs the firmware update screen for one space by requesting downloads and deploys through
 * KushHelper and reacting to OtaHelper.Callback events. Progress is split into two ranges.
 * Download events average the per-device status into 0–80. A one-second deploy countdown then
 * drives 80–100. The countdown ends with a model refetch, which either reveals the next button or
 * shows the error dialog through Outputs. The deploy handler, the mutable space and the header
 * text are shared state, and the header text doubles as a completion flag for the retry paths.
 */
package co.evbedex.alaska.oobe.viewmodels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import androidx.databinding.ObservableField
import co.evbedex.alaska.R
import co.evbedex.alaska.home.GridViewActivity
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.OtaHelper
import co.evbedex.alaska.kush.OtaHelper.OtaTracker
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.mvvm.ActivityViewModel
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.OtaUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag
import kotlin.math.roundToInt
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class OtaViewModel(
    private val context: Context,
    val spaceGuid: String,
) : ActivityViewModel(), OtaHelper.Callback {

    val TAG = Tag.make(OtaViewModel::class.java)
    /**
     * Starts as the space looked up by guid and is replaced by the refetched model in
     * checkForOtaInstalled; a null space makes most methods return early.
     */
    override var space: NoonSpace? = ModelUtils.findSpace(spaceGuid)
    /**
     * Set from outside; while it is null, navigation and error-dialog requests are skipped.
     */
    var outputs: Outputs? = null
    var otaProgress = ObservableField<Int>()
    var timeLeftText = ObservableField<String>()
    var headerText = ObservableField<String>(context.getString(R.string.ota_header_text_update_progress))
    var nextButtonVisibility = ObservableField(View.GONE)

    /**
     * Handler() with no argument binds to the looper of the constructing thread. Nulling this
     * field in stopTimer makes every later repost, timeout refresh and onSoftwareVersion check a
     * no-op.
     */
    private var deployTimerHandler: Handler? = Handler()
    private var mHandler = Handler()
    private var deployRunnable: Runnable? = null

    /**
     * Only devices typed "sativa" count here; with no space or no sativas the result is false.
     */
    fun sativasRequireUpdateOrDeploy(): Boolean {
        val devices = space?.devices ?: return false
        val sativas = devices.filter { it.type == "sativa" }
        return sativas.any {
            OtaUtils.deviceRequiresFirmwareUpdate(it) ||
                OtaUtils.deviceRequiresFirmwareDeploy(it)
        }
    }

    /**
     * Devices already waiting to deploy are skipped, so only pending downloads are forced; a
     * device with a null guid throws. The header is reset only if at least one device matched.
     */
    fun initiateOtaDownload() {
        val devices = space?.devices ?: return
        devices.filter { OtaUtils.deviceRequiresFirmwareUpdate(it) }
            .filter { !OtaUtils.deviceRequiresFirmwareDeploy(it) }.forEach {
                val guid = it.guid!!
                KushHelper.getInstance().forceOtaDownload(guid, object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        Logger.d(TAG, "Force OTA download for $guid FAILURE")
                    }
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        Logger.d(TAG, "Force OTA download for $guid SUCCESS")
                    }
                })
                headerText.set(context.getString(R.string.ota_header_text_update_progress))
            }
    }

    fun initiateOtaDeploy() {
        val devices = space?.devices ?: return
        devices.filter { OtaUtils.deviceRequiresFirmwareDeploy(it) }.forEach {
            val guid = it.guid!!
            KushHelper.getInstance().forceOtaDeploy(guid, object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    Logger.d(TAG, "Force OTA deploy for $guid FAILURE")
                }
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    Logger.d(TAG, "Force OTA deploy for $guid SUCCESS")
                }
            })
        }
    }

    /**
     * The deploy countdown starts only when no sativa still needs a download or deploy and some
     * device reports deploying.
     */
    fun checkForDeployment() {
        if (sativasRequireUpdateOrDeploy()) {
            return
        }
        val devices = space?.devices ?: return
        val deviceDeploying = devices.any {
            OtaUtils.deviceCurrentlyDeploying(it)
        }
        if (deviceDeploying) {
            startTimerForDeploy()
        }
    }

    fun onClickNextButton() {
        outputs?.startReviewScenesActivity()
    }

    /**
     * finishAffinity clears the task only when the context is an Activity; otherwise home is just
     * started on top.
     */
    fun goToHomeActivity() {
        context.startActivity(Intent(context, GridViewActivity::class.java))
        (context as? Activity)?.finishAffinity()
    }

    /**
     * Pending runnables are not removed here; the countdown stops because its repost goes through
     * the now-null handler.
     */
    fun stopTimer() {
        deployTimerHandler = null
    }

    fun showNextButton() {
        nextButtonVisibility.set(View.VISIBLE)
    }

    fun updateHeaderText() {
        headerText.set(context.getString(R.string.ota_header_text_update_complete))
    }

    private fun startTimerForDeploy() {
        headerText.set(context.getString(R.string.ota_header_text_update_progress))
        // The estimate is in milliseconds and is rounded to whole seconds, so 45400 ms starts the
        // count at 45.
        val maxTimeLeftForSpace = OtaTracker.getMaxTimeLeftForSpace(space)
        // Captured so the runnable keeps querying the space the countdown began with, even after
        // the field is replaced.
        val space = this.space
        // Without an estimate the deploy is counted down from 120 seconds
        var seconds = maxTimeLeftForSpace?.let { it.div(1000.00).roundToInt() } ?: 120
        val runnable = object : Runnable {
            override fun run() {
                val maxTimeLeft = OtaTracker.getMaxTimeLeftForSpace(space)
                if (maxTimeLeft != null) {
                    seconds = maxTimeLeft.div(1000.00).roundToInt()
                }
                // Integer division maps 120 s left to 80, 60 s to 90 and 0 s to 100. Counts above
                // 120 fall below 80, so 180 s gives 70.
                otaProgress.set((120 - seconds) / 6 + 80)
                // At one second the text still shows and the install check runs. At zero or below,
                // the screen is also marked complete and the install check runs as well.
                if (seconds >= 1) {
                    val timeLeftText = OtaTracker.getTimeLeftText(context, (seconds * 1000).toLong())
                    this@OtaViewModel.timeLeftText.set(timeLeftText)
                } else {
                    Logger.d(Tag.make(OtaViewModel::class.java), "ERROR: Timer hit 1 second without receiving an objectInstalled. Moving on to scene creation")
                    stopTimer()
                    showNextButton()
                    updateHeaderText()
                }
                if (seconds > 1) {
                    deployTimerHandler?.postDelayed(this, 1000)
                } else {
                    // We need to check for this object being installed when the timer nears the end
                    checkForOtaInstalled()
                }
            }
        }
        // The old runnable is removed from the old handler before both are replaced, so repeated
        // starts leave a single countdown running.
        deployRunnable?.let { deployTimerHandler?.removeCallbacks(it) }
        deployRunnable = runnable
        deployTimerHandler = Handler()
        deployTimerHandler?.post(runnable)
    }

    private fun checkForOtaInstalled() {
        KushHelper.getInstance().fetchModel(object : Callback<NoonModel> {
            override fun onFailure(call: Call<NoonModel>?, t: Throwable?) {
                Logger.e(TAG, "onFailure: unable to fetch model.")
                // Dialog requests are posted to mHandler so they run on the thread that built the
                // view model.
                mHandler.post {
                    outputs?.displayErrorDialogAndGoHome()
                }
            }

            override fun onResponse(call: Call<NoonModel>?, response: Response<NoonModel>?) {
                // The refetched space replaces the field, so later device checks use the server's
                // view.
                space = ModelUtils.findSpace(spaceGuid, response?.body())
                if (OtaUtils.sativasAreOnLatestVersion(space)) {
                    showNextButton()
                    updateHeaderText()
                } else {
                    mHandler.post {
                        outputs?.displayErrorDialogAndGoHome()
                    }
                }
            }
        })
    }

    // Tell sativa to deploy the object that it's already downloaded
    private fun forceOtaDeployOnDevice(deviceGuid: String) {
        KushHelper.getInstance().forceOtaDeploy(deviceGuid, object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                Logger.d(TAG, "Force OTA deploy for $deviceGuid FAILURE")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                Logger.d(TAG, "Force OTA deploy for $deviceGuid SUCCESS")
            }
        })
    }

    /**
     * OtaHelper.Callback
     */
    override fun onDownloadingObject(deviceGuid: String) {
        updateOtaInstallStateValueForDevice(deviceGuid, "downloadingObject")
        timeLeftText.set(context.getString(R.string.ota_circle_text_updating))
    }

    /**
     * Each call reports one device. The bar reflects every tracked device of this space, so the
     * global status map is filtered to this space's guids.
     */
    override fun onPercentDownloaded(maxTimeLeft: Long?) {
        headerText.set(context.getString(R.string.ota_header_text_update_progress))
        val timeLeftText = OtaTracker.getTimeLeftText(context, maxTimeLeft)
        this.timeLeftText.set(timeLeftText)

        val deviceGuids = space?.devices?.map { it.guid } ?: emptyList()
        val filteredOtaStatusMap = OtaHelper.otaStatusMap.filterKeys { deviceGuids.contains(it) }

        var totalDownloaded = 0.0
        filteredOtaStatusMap.values.forEach { totalDownloaded += it.percentDownloaded }

        // Downloading covers the first 80% of the progress; the result is truncated to an int
        val totalOtaStatuses = filteredOtaStatusMap.size
        // With no matching statuses the bar is left unchanged. Two devices at 0.5 and 1.0 average
        // 0.75, which sets 60.
        if (totalOtaStatuses > 0) {
            val avgDownloaded = totalDownloaded / totalOtaStatuses
            val adjustedPercent = (80 * avgDownloaded).toInt()
            otaProgress.set(adjustedPercent)
        }
    }

    /**
     * Removing before reposting keeps one pending timeout per runnable, pushing its deadline back
     * on each refresh.
     */
    override fun onRefreshPercentDownloaded(runnable: Runnable?) {
        deployTimerHandler?.removeCallbacks(runnable)
        deployTimerHandler?.postDelayed(runnable, OtaTracker.getPercentDownloadedTimeoutMillis())
    }

    override fun onStopPercentDownloadedTimeout(runnable: Runnable?) {
        deployTimerHandler?.removeCallbacks(runnable)
    }

    override fun onObjectStagedInTarget(deviceGuid: String) {
        forceOtaDeployOnDevice(deviceGuid)
    }

    /**
     * The local install state is updated first so the downloading check below sees it. Each deploy
     * event restarts the countdown once no device is still downloading.
     */
    override fun onDeployingObject(deviceGuid: String) {
        updateOtaInstallStateValueForDevice(deviceGuid, "deployingObject")
        val devices = space?.devices ?: return
        val currentlyDownloadingObject = devices.any {
            it.otaState?.installState == "downloadingObject"
        }
        if (!currentlyDownloadingObject) {
            startTimerForDeploy()
        }
    }

    override fun onRetryOtaDownload(deviceGuid: String) {
        // The header text doubles as the completion flag: retries stop once it shows the complete
        // message.
        if (headerText.get() != context.getString(R.string.ota_header_text_update_complete)) {
            KushHelper.getInstance().forceOtaDownload(deviceGuid, SimpleCallback("force ota retry"))
            headerText.set(context.getString(R.string.ota_header_text_update_retry))
        }
    }

    /**
     * After forcing this device, initiateOtaDownload may request the same device again if it still
     * needs an update and is not waiting to deploy.
     */
    fun onRetryUpdateTimer(deviceGuid: String) {
        if (headerText.get() != context.getString(R.string.ota_header_text_update_complete)) {
            // Force sativas update again
            KushHelper.getInstance().forceOtaDownload(deviceGuid, SimpleCallback("force ota retry"))
            // Now force ota anything that requires it
            initiateOtaDownload()
        }
    }

    override fun onMaxRetryFailure(deviceGuid: String) {
        headerText.set(context.getString(R.string.ota_header_text_update_error))
        outputs?.displayErrorDialogAndGoHome()
    }

    /**
     * Dropping the device's status removes it from the download average. The install check runs
     * only while the deploy handler has not been stopped.
     */
    override fun onSoftwareVersion(deviceGuid: String, softwareVersion: String) {
        val devices = space?.devices ?: return
        val deviceGuids = devices.map { it.guid }
        if (deviceGuids.contains(deviceGuid)) {
            OtaHelper.otaStatusMap.remove(deviceGuid)
            if (deployTimerHandler != null) {
                checkForOtaInstalled()
            }
        }
    }

    /**
     * Mutates the in-memory model only; an unknown guid or a device without otaState is ignored.
     */
    private fun updateOtaInstallStateValueForDevice(deviceGuid: String, value: String) {
        val devices = space?.devices ?: return
        val device = devices.firstOrNull { it.guid == deviceGuid }
        device?.otaState?.installState = value
    }

    override fun onDefaultTiming() {
        headerText.set(context.getString(R.string.ota_header_text_update_progress))
    }

    /**
     * Implemented by the screen, which owns navigation to scene review and the error dialog that
     * returns home.
     */
    interface Outputs {
        fun startReviewScenesActivity()
        fun displayErrorDialogAndGoHome()
    }
}
