/*
 * Waits until every "sativa" device in one space reports actual guids equal to its expected ones,
 * then tells a Callback. startListening subscribes to the service's model stream on the main
 * thread and checks each emitted model. The first emission also arms a timer of timeoutDuration
 * milliseconds, 30 seconds by default. If no match arrives before it fires, listening stops and
 * the model is fetched once more; that single result decides between a match and a timeout. Stream
 * or fetch errors report onListeningToGuidsError, and match, timeout and error outcomes all stop
 * listening.
 */
package co.evbedex.alaska.utils

import android.app.Activity
import android.os.Handler
import android.util.Log
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.Call
import retrofit2.Response

class MatchingGuidsHelper(private val callback: Callback,
                          private val spaceGuid: String,
                          private val timeoutDuration: Long = 30 * 1000) {

    private val TAG = Tag.make(javaClass)

    /**
     * Listen to model changes; continue as long is modelSubscription is active
     */
    private var modelSubscription: Disposable? = null

    /**
     * If guids do not match by the timeout the model is fetched again and the callback will be called
     */
    private var timeoutHandler: Handler? = null

    /**
     * Chooses which pair of guids hasMatchingGuids compares for this helper.
     */
    var guidType = GuidType.SCENES_GUID

    /**
     * Stopping first disposes the subscription, so a later emission cannot report a second result
     * while the refetch is in flight.
     */
    private val timeoutRunnable = Runnable {
        stopListening()
        refetchModel()
    }


    fun startListening() {
        // A disposed subscription counts as stopped, so the helper can be restarted after
        // stopListening; a live one makes this call only log a warning.
        if (modelSubscription == null || modelSubscription!!.isDisposed) {
            Log.d(TAG, "startListening()")

            NoonModelService.getInstance().noonModelMatchingGuidsObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<NoonModel> {
                        override fun onSubscribe(d: Disposable) {
                            modelSubscription = d
                        }

                        override fun onNext(noonModel: NoonModel) {
                            Log.d(TAG, "onNext")
                            // The timeout is armed on the first emission, not at subscription, and
                            // only once until stopListening clears timeoutHandler.
                            if (timeoutHandler == null) {
                                timeoutHandler = Handler()
                                timeoutHandler?.postDelayed(timeoutRunnable, timeoutDuration)
                            }

                            // check model for guid matching
                            if (hasMatchingGuids(noonModel) && isListening) {
                                Log.d(TAG, "onGuidsMatch")
                                runOnUiThreadIfPossible(callback, { callback.onGuidsMatch() })
                                stopListening()
                            }
                        }

                        override fun onComplete() {
                            Log.d(TAG, "onComplete")
                        }

                        override fun onError(e: Throwable) {
                            Log.d(TAG, "onError - " + e?.message)
                            stopListening()
                            runOnUiThreadIfPossible(callback, { callback.onListeningToGuidsError() })
                        }

                    })

        } else {
            Log.w(TAG, "startListening() has already been called!")
        }
    }


    fun stopListening() {
        // Clearing timeoutHandler lets a later startListening arm a fresh timeout.
        if (timeoutHandler != null) {
            timeoutHandler?.removeCallbacks(timeoutRunnable)
            timeoutHandler = null
        }
        // The Disposable is kept rather than nulled, so isListening becomes false through
        // isDisposed.
        if (modelSubscription != null) {
            Log.d(TAG, "stopListening()")
            modelSubscription!!.dispose()
        }
    }


    val isListening: Boolean
        get() = modelSubscription != null && !modelSubscription!!.isDisposed



    private fun hasMatchingGuids(noonModel: NoonModel?): Boolean {
        Log.d(TAG, "hasMatchingGuids: checking model")
        if (noonModel != null) {
            // The space is looked up in the service's current model, not in noonModel; noonModel
            // only has to be non-null.
            val noonSpace = ModelUtils.findSpace(spaceGuid, NoonModelService.getInstance().model)
            // Only the Sativa devices of the space are checked
            val sativaDevices = noonSpace?.devices?.filter { it.type == "sativa" }

            // A space with no sativa devices never matches; a missing space gives null devices, so
            // all() yields null and the result is false.
            if (sativaDevices != null && sativaDevices.isEmpty()) return false

            when (guidType) {
                GuidType.SCENES_GUID -> {
                    val allExpectedGuidsMatch = sativaDevices?.all { it.expectedScenesGuid == it.actualScenesGuid }
                    if (allExpectedGuidsMatch == true) {
                        // Scenes also require scenesAllowed to be true on every sativa device, so
                        // two devices with matching guids where one has scenesAllowed null give
                        // false.
                        when (sativaDevices?.all { it.scenesAllowed == true }) {
                            true -> return true
                            else -> return false
                        }
                    }
                }
                GuidType.LINES_GUID -> {
                    val allExpectedGuidsMatch = sativaDevices?.all { it.expectedLinesGuid == it.actualLinesGuid }
                    if (allExpectedGuidsMatch == true) {
                        return true
                    }
                    return false
                }
            }

            return false
        } else {
            return false
        }
    }


    /**
     * Executes block of code on UI thread if possible; simply executes block if not
     */
    private fun runOnUiThreadIfPossible(callback: Callback, block: () -> Unit) {
        // Only an Activity callback is moved to the UI thread; other callbacks run on the thread
        // that delivered the result.
        if (callback is Activity) {
            callback.runOnUiThread { block() }
        } else {
            block()
        }
    }

    private fun refetchModel() {
        KushHelper.getInstance().fetchModel(object: retrofit2.Callback<NoonModel> {
            override fun onResponse(call: Call<NoonModel>?, response: Response<NoonModel>?) {
                // A null response or body fails hasMatchingGuids, so it is reported as a timeout
                // rather than an error.
                val noonModel = response?.body()
                if (hasMatchingGuids(noonModel)) {
                    Log.d(TAG, "onGuidsMatch (fetchModel)")
                    runOnUiThreadIfPossible(callback, { callback.onGuidsMatch() })
                    stopListening()
                } else {
                    Log.d(TAG, "onGuidsMatchTimeout (fetchModel)")
                    runOnUiThreadIfPossible(callback, { callback.onGuidsMatchTimeout() })
                    stopListening()
                }
            }


            // A failed request is reported as an error, not a timeout.
            override fun onFailure(call: Call<NoonModel>?, t: Throwable?) {
                Log.d(TAG, "onListeningToGuidsError (fetchModel)")
                runOnUiThreadIfPossible(callback, {callback.onListeningToGuidsError()})
                stopListening()
            }
        })
    }



    interface Callback {
        fun onGuidsMatch()
        fun onGuidsMatchTimeout()
        fun onListeningToGuidsError()
    }


    enum class GuidType {
        SCENES_GUID,
        LINES_GUID
    }
}
