/*
 * Measures elapsed wall-clock milliseconds between startTiming and stopTiming calls that share a
 * tag.
 */
package co.evbedex.alaska.utils

import android.util.Log

object MetricsUtils {

    private val TAG = Tag.make(MetricsUtils::class.java)

    private var map = hashMapOf<String, Long>()

    init {
        Log.d(TAG, "init")
    }

    fun startTiming(tag: String) {
        val currentTimeMillis = System.currentTimeMillis()
        map.put(tag, currentTimeMillis)
    }

    /**
     * An unknown tag returns 0; the start entry is kept, so repeated calls measure from the same
     * start.
     */
    fun stopTiming(tag: String): Long {
        val currentTimeMillis = System.currentTimeMillis()
        val startTime = map.get(tag)
        if (startTime != null) {
            val time = currentTimeMillis - startTime
            Log.d(TAG, "Tag: $tag time: $time")
            return time
        }
        return 0
    }

}
