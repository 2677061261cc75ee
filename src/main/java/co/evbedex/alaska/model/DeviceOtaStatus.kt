/*
 * Estimates the milliseconds left in an over-the-air update. The download estimate is extrapolated
 * from progress state, and a deploy allowance or countdown is added. calculateTimeLeft switches
 * stage to "deploying" near the end of the download.
 */
package co.evbedex.alaska.model

class DeviceOtaStatus {
    var stage: String? = null
    var percentDownloaded: Double = 0.0
    var percentDownloadedTimeout: Runnable? = null
    var deployStartTime: Long? = null
    var retryCount: Int = 0
    var percentDownloadedDelta: Double? = null
    var lastReceivedTime: Long? = null
    var downloadStartTime: Long? = null
    val timeIntervalsMillis = mutableListOf<Long>()

    fun calculateTimeLeft(): Long? {
        val millisLeftDownload = calculateDownloadTime()
        var millisLeftDeploy: Long? = deployStartTime

        // set state to deploying when time left is at most 4 seconds
        millisLeftDownload?.let { timeLeft ->
            if (timeLeft <= 4_000) {
                stage = "deploying"
            }
        }

        // deploy timer: count down by 1s while deploying
        // start at 120s if null
        millisLeftDeploy?.let {
            // deployStartTime holds remaining deploy milliseconds here: the first deploying call
            // stores 120000, and the next one stores and returns 119000.
            if (it <= 120_000 && stage == "deploying") {
                deployStartTime = it - 1_000
                millisLeftDeploy = millisLeftDeploy?.minus(1_000)
            }
        } ?: run {
            if (stage == "deploying")
                deployStartTime = 120_000
        }

        // adds downloadTime and 2min
        return millisLeftDownload?.let {
            when (stage) {
                // A null stage means still downloading, so a 16000 ms estimate returns 136000;
                // other stages give null.
                null -> {
                    it + 120_000
                }
                "deploying" -> {
                    millisLeftDeploy
                }
                else -> null
            }
        }
    }

    private fun calculateDownloadTime(): Long? {
        return if (percentDownloadedDelta != null && percentDownloadedDelta != 0.0 &&
            timeIntervalsMillis.isNotEmpty()
        ) {
            // percentDownloaded is treated as a fraction; for 0.6 done, delta 0.05 and an average
            // interval of 2000 ms, 0.4 / 0.05 * 2000 gives 16000 ms.
            val percentLeft = 1 - percentDownloaded
            (percentLeft / percentDownloadedDelta!! * (timeIntervalsMillis.average()))
                .toLong()
        } else {
            null
        }
    }
}
