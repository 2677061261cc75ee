/*
 * Model observer for ScenesFragment. On each emitted model it ignores the payload, looks the
 * fragment's space up again by spaceGuid in NoonModelService's current model, and posts
 * handleUpdate to the fragment's handler so the update runs on that handler's thread. onSubscribe
 * stores the Disposable in the fragment so the subscription can be ended; completion and errors
 * are only logged.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class ScenesFragmentSpaceObserver(private val fragment: ScenesFragment) : Observer<NoonModel> {

    override fun onNext(t: NoonModel) {
        //Get the most recent version of the space
        val space = ModelUtils.findSpace(fragment.spaceGuid, NoonModelService.instance.model)

        // If the space is not found or mHandler is null, the emission is dropped.
        space?.let {
            fragment.mHandler?.post {
                fragment.handleUpdate(space)
            }
        }
    }

    override fun onSubscribe(d: Disposable) {
        fragment.modelSubscription = d
    }

    override fun onComplete() {
        Logger.i(ScenesFragment.TAG, "onComplete: subscribeModelObserver()")
    }

    override fun onError(e: Throwable) {
        Logger.e(ScenesFragment.TAG, "onError: ${e?.message}")
    }
}
