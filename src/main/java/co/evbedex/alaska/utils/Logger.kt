package co.evbedex.alaska.utils

import android.util.Log

/**
 * Log.X with the app's tags. Java calls Logger.Companion.d(tag, msg); Kotlin calls Logger.d(tag, msg).
 */
class Logger private constructor() {

    companion object {
        fun d(tag: String?, msg: String?) {
            Log.d(tag, msg.toString())
        }

        fun i(tag: String?, msg: String?) {
            Log.i(tag, msg.toString())
        }

        fun w(tag: String?, msg: String?) {
            Log.w(tag, msg.toString())
        }

        fun e(tag: String?, msg: String?) {
            Log.e(tag, msg.toString())
        }

        fun e(tag: String?, t: Throwable?) {
            Log.e(tag, t?.message.toString(), t)
        }
    }
}
