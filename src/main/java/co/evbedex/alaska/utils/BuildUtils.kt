/*
 * Reports the build type by comparing BuildConfig.BUILD_TYPE, ignoring case, with fixed names; the
 * class cannot be instantiated.
 */
package co.evbedex.alaska.utils

import co.evbedex.alaska.BuildConfig
import kotlin.jvm.JvmStatic

@Suppress("unused")
class BuildUtils private constructor() {

    companion object {
        @JvmStatic
        fun isDebug() = BuildConfig.BUILD_TYPE.equals("debug", true)
        /**
         * Renamed on the JVM so its getter does not clash with isDebug().
         */
        val isDebug: Boolean @JvmName("isDebugValue") get() = isDebug()
        @JvmStatic
        fun isRelease() = BuildConfig.BUILD_TYPE.equals("release", true)
        @JvmStatic
        fun isStaging() = BuildConfig.BUILD_TYPE.equals("staging", true)
    }
}
