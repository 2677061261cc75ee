/*
 * Tracks over-the-air update progress for each device from a stream of change messages.
 * startListening subscribes, and each message's percentDownloaded, otaInstallState and
 * softwareVersion fields go to handlers that update a shared status map keyed by device guid and
 * then notify the single registered Callback. The callback receives time estimates, stage changes,
 * retry and failure notices, and a per-device retry Runnable passed through refresh and stop
 * calls. All state lives in the companion object, so it is shared process-wide, and estimates use
 * the callback's space, so setCallback should come before messages arrive.
 */
package co.evbedex.alaska.kush

import android.content.Context
import co.evbedex.alaska.R
import co.evbedex.alaska.model.DeviceOtaStatus
import co.evbedex.alaska.model.NoonChange
import co.evbedex.alaska.model.NoonSpace
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import kotlin.math.abs
import kotlin.math.roundToInt

class OtaHelper {

    /* Callback from OtaHelper to different views */
    interface Callback {
        var space: NoonSpace?
        fun onPercentDownloaded(maxTimeLeft: Long?)
        fun onDefaultTiming()
        fun onObjectStagedInTarget(deviceGuid: String)
        fun onRetryOtaDownload(deviceGuid: String)
        fun onMaxRetryFailure(deviceGuid: String)
        fun onDownloadingObject(deviceGuid: String)
        fun onDeployingObject(deviceGuid: String)
        fun onRefreshPercentDownloaded(runnable: Runnable?)
        fun onStopPercentDownloadedTimeout(runnable: Runnable?)
        fun onSoftwareVersion(deviceGuid: String, softwareVersion: String)
    }

    companion object OtaTracker {
        /**
         * Per-device status keyed by guid; the shown code adds and replaces entries but never
         * removes them.
         */
        @JvmField val otaStatusMap = mutableMapOf<String, DeviceOtaStatus>()
        private var callback: Callback? = null
        /**
         * Only stored and returned here; nothing in this object schedules against it.
         */
        private var percentDownloadedTimeoutMillis = 60000L // Timeout in millis between each percentage update
        /**
         * A device is retried only while its retryCount is below this value.
         */
        @JvmField var maxRetryCount = 2
        private var otaSubscription: Disposable? = null

        fun setCallback(callback: Callback?) {
            OtaHelper.callback = callback
            // Replaces the entry of every "sativa" device in the new space with a fresh
            // DeviceOtaStatus, so progress already tracked for those devices is discarded.
            updateOtaStatusMapWithDevices(callback?.space)
        }

        fun getCallback(): Callback? {
            return callback
        }

        fun setPercentDownloadedTimeoutMillis(timeout: Long) {
            OtaHelper.percentDownloadedTimeoutMillis = timeout
        }

        fun getPercentDownloadedTimeoutMillis(): Long {
            return OtaHelper.percentDownloadedTimeoutMillis
        }

        fun stopListening() {
            otaSubscription?.dispose()
        }

        private fun updateOtaStatusMapWithDevices(noonSpace: NoonSpace?) {
            noonSpace?.devices
                    ?.filter { it.type == "sativa" }
                    ?.forEach { it.guid?.let { guid -> otaStatusMap[guid] = DeviceOtaStatus() } }
        }

        /**
         * Subscribe onto incoming NoonChanges and parses them for the relevant OTA fields
         */
        fun startListening(noonChangeObservable: Observable<NoonChange>, scheduler: Scheduler) {
            // Handlers and callbacks run on the given scheduler; errors and completion are
            // ignored, so a failed stream stops updates without any notice.
            noonChangeObservable
                    .observeOn(scheduler)
                    .subscribe(object : Observer<NoonChange> {
                        override fun onSubscribe(d: Disposable) {
                            // Kept for stopListening; calling startListening again overwrites it,
                            // so only the latest subscription can be disposed.
                            otaSubscription = d
                        }

                        override fun onNext(noonChange: NoonChange) {
                            processViperOtaMessage(noonChange)
                        }

                        override fun onError(e: Throwable) {}

                        override fun onComplete() {}
                    })
        }

        /**
         * Parses through the fields of the noonChange message.
         */
        fun processViperOtaMessage(noonChange: NoonChange) {
            // Fields are handled by kind in this order, percentages, then install states, then
            // versions. A value of the wrong type throws ClassCastException inside onNext.
            noonChange.fields
                    .filter { it.name == "percentDownloaded" }
                    .forEach { onPercentDownloadedReceived(noonChange.guid, it.value as Double) }

            noonChange.fields
                    .filter { it.name == "otaInstallState" }
                    .forEach { onOtaInstallStateReceived(noonChange.guid, it.value as String) }

            noonChange.fields
                    .filter { it.name == "softwareVersion" }
                    .forEach { onSoftwareVersionReceived(noonChange.guid, it.value as String) }
        }

        private fun onPercentDownloadedReceived(deviceGuid: String, percentDownloaded: Double) {
            addToMapIfNotExist(deviceGuid)
            updatePercentDownloaded(deviceGuid, percentDownloaded)
            refreshPercentDownloadedTimeoutRunnable(deviceGuid)
            // Any tracked device in the space without an estimate yields null, so the generic
            // timing callback fires instead of a number.
            if (getMaxTimeLeftForSpace(callback?.space) == null) {
                callback?.onDefaultTiming()
            } else {
                callback?.onPercentDownloaded(getMaxTimeLeftForSpace(callback?.space))
            }

        }

        private fun onOtaInstallStateReceived(deviceGuid: String, otaInstallStateValue: String) {
            // Unrecognised states are ignored; a cancelled object leads to a retry or a max-retry
            // failure.
            when (otaInstallStateValue) {
                "downloadingObject" -> {
                    addToMapIfNotExist(deviceGuid)
                    setInitialDownloadTime(deviceGuid)
                    callback?.onDownloadingObject(deviceGuid)
                }

                "objectStagedInTarget" -> {
                    addToMapIfNotExist(deviceGuid)
                    updateOtaStatusForStaging(deviceGuid)
                    setInitialDeployTime(deviceGuid)
                    // The device has left the download phase, so the callback is told to cancel
                    // its pending retry runnable.
                    stopPercentDownloadedTimeoutRunnable(deviceGuid)
                    callback?.onObjectStagedInTarget(deviceGuid)
                }

                "deployingObject" -> {
                    addToMapIfNotExist(deviceGuid)
                    updateOtaStatusForStaging(deviceGuid)
                    stopPercentDownloadedTimeoutRunnable(deviceGuid)
                    callback?.onDeployingObject(deviceGuid)
                }

                "objectCancelled" -> {
                    addToMapIfNotExist(deviceGuid)
                    attemptRetryOtaDownload(deviceGuid)
                }
            }
        }


        private fun onSoftwareVersionReceived(deviceGuid: String, softwareVersion: String) {
            callback?.onSoftwareVersion(deviceGuid, softwareVersion)
        }

        private fun setInitialDownloadTime(deviceGuid: String) {
            val downloadStartTime = System.currentTimeMillis()
            otaStatusMap[deviceGuid]?.downloadStartTime = downloadStartTime
            otaStatusMap[deviceGuid]?.lastReceivedTime = System.currentTimeMillis()
        }

        /**
         * The first update without a lastReceivedTime only starts the clock and records no
         * interval. Later updates append the gap since the previous one. The delta is captured
         * once, from the first change whose previous value is non-zero, e.g. a stored 0.20
         * followed by 0.25 gives 0.05, and later updates leave it unchanged.
         */
        private fun updatePercentDownloaded(deviceGuid: String, newPercentValue: Double) {
            otaStatusMap[deviceGuid]?.let {
                if (it.lastReceivedTime == null) setInitialDownloadTime(deviceGuid)
                else {
                    val newTime = System.currentTimeMillis()
                    val timeInterval: Long = newTime - it.lastReceivedTime!!
                    it.timeIntervalsMillis.add(timeInterval)
                    it.lastReceivedTime = newTime
                }
                if (it.percentDownloaded != 0.0 && it.percentDownloadedDelta == null)
                    it.percentDownloadedDelta = abs(it.percentDownloaded - newPercentValue)
                it.percentDownloaded = newPercentValue
            }
        }

        private fun updateOtaStatusForStaging(deviceGuid: String) {
            // Marks the download as finished, so estimates treat the device as fully downloaded.
            otaStatusMap[deviceGuid]?.percentDownloaded = 1.0
        }

        /**
         * Also called by the per-device timeout runnable. An unknown guid does nothing. With
         * maxRetryCount 2, counts 0 and 1 each trigger a retry and increment, and every later call
         * reports max-retry failure.
         */
        fun attemptRetryOtaDownload(deviceGuid: String) {
            otaStatusMap[deviceGuid]?.let {
                if (it.retryCount < maxRetryCount) {
                    callback?.onRetryOtaDownload(deviceGuid)
                    it.retryCount++
                } else {
                    callback?.onMaxRetryFailure(deviceGuid)
                }
            }
        }

        /**
         * The runnable is created once per device, so the callback gets the same instance on every
         * refresh and stop and can reschedule or cancel it by identity.
         */
        private fun refreshPercentDownloadedTimeoutRunnable(deviceGuid: String) {
            otaStatusMap[deviceGuid]?.let {
                createTimeoutRunnableIfNotExist(deviceGuid, it)
                callback?.onRefreshPercentDownloaded(it.percentDownloadedTimeout)
            }
        }

        private fun stopPercentDownloadedTimeoutRunnable(deviceGuid: String) {
            otaStatusMap[deviceGuid]?.let {
                callback?.onStopPercentDownloadedTimeout(it.percentDownloadedTimeout)
            }
        }

        private fun createTimeoutRunnableIfNotExist(
                deviceGuid: String,
                deviceOtaStatus: DeviceOtaStatus
        ) {
            if (deviceOtaStatus.percentDownloadedTimeout == null) {
                deviceOtaStatus.percentDownloadedTimeout = Runnable { attemptRetryOtaDownload(deviceGuid) }
            }
        }

        private fun addToMapIfNotExist(deviceGuid: String) {
            if (otaStatusMap[deviceGuid] == null) {
                otaStatusMap[deviceGuid] = DeviceOtaStatus()
            }
        }

        private fun setInitialDeployTime(deviceGuid: String) {
            // Stores the fixed value 120000L rather than reading the clock as the download start
            // does.
            otaStatusMap[deviceGuid]?.deployStartTime = 120000L
        }

        /**
         * Null shows the generic updating text. Values above 60000 ms show rounded minutes, e.g.
         * 150000 gives 2.5, which rounds to 3. Values of 60000 or less show rounded seconds, e.g.
         * 45500 gives 46.
         */
        fun getTimeLeftText(context: Context, remainingTime: Long?): String {
            return if (remainingTime == null) context.getString(R.string.ota_circle_text_updating)
            else if (remainingTime > 60000) context.getString(
                    R.string.ota_update_minutes,
                    (remainingTime.toDouble() / 60000).roundToInt()
            )
            else context.getString(
                    R.string.ota_update_seconds,
                    (remainingTime.toDouble() / 1000).roundToInt()
            )
        }


        /**
         * Takes the longest time left across the target space
         */
        fun getMaxTimeLeftForSpace(space: NoonSpace?): Long? {
            space ?: return null

            // Only devices of the space that already have a status entry are considered. If none
            // do, the list is empty and maxOrNull returns null.
            val deviceGuids = space.devices.map { it.guid }
            val otaStatusMapForSpace = otaStatusMap
                    .filter { deviceGuids.contains(it.key) }.values.toList()

            val timesLeft = otaStatusMapForSpace.map { it.calculateTimeLeft() }
            //if ota track exists but we can not estimate how much time is left yet, then we return null
            if (timesLeft.any { it == null }) return null
            // All estimates are present here, so the result is the longest remaining time among
            // the space's tracked devices.
            return timesLeft.filterNotNull().maxOrNull()
        }
    }

}
