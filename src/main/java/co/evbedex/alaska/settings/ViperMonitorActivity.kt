/*
 * Shows a live text log of NoonChange events from the KushHelper viper observable while the screen
 * is in the foreground. onPostCreate clears the console once, onResume subscribes afresh each
 * time, and onPause disposes the subscription stored from onSubscribe, so events are printed only
 * between resume and pause. Each event prints its tid and guid, then one indented line per field.
 */
package co.evbedex.alaska.settings

import android.os.Bundle
import android.util.Log
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.model.NoonChange
import co.evbedex.alaska.ui.LocoBaseActivity
import co.evbedex.alaska.utils.Tag
import com.jraska.console.Console
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ViperMonitorActivity : LocoBaseActivity() {

    /**
     * Set in onSubscribe and disposed in onPause; each new subscription made in onResume replaces
     * it.
     */
    var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_viper_monitor)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        Console.clear()
        Console.writeLine("Yo Alaska!")
    }

    override fun onResume() {
        super.onResume()

        // The !! throws if KushHelper has no observable yet.
        val viperObservable = KushHelper.getInstance().getViperObservable()!!

        // Events are delivered on the main thread, so the console writes in onNext happen there.
        viperObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonChange> {
                    override fun onComplete() {
                        Log.d(TAG, "onComplete")
                    }

                    override fun onSubscribe(d: Disposable) {
                        Log.e(TAG, "onSubscribe: $d")
                        disposable = d
                    }

                    override fun onError(e: Throwable) {
                        Log.e(TAG, "onError: $e")
                    }

                    override fun onNext(t: NoonChange) {
                        Console.writeLine("tid: " + t?.tid + " guid: " + t?.guid)
                        t?.fields?.forEach {
                            Console.writeLine("         name: " + it.name + " value: " + it.value)
                        }
                    }
                })
    }

    override fun onPause() {
        super.onPause()
        disposable?.dispose()
    }

    private val TAG = Tag.make(ViperMonitorActivity::class.java)
}
