/*
 * Serves the current NoonModel and its update stream directly from the shared NoonModelService
 * instance; the class is open so subclasses can override either source.
 */
package co.evbedex.alaska.mvp.interactor

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import io.reactivex.Observable

open class NoonModelInteractor : ObservableDataInteractor<NoonModel> {
    override fun getData(): NoonModel = NoonModelService.instance.model
    override fun getDataObservable(): Observable<NoonModel> = NoonModelService.instance.noonModelObservable
}
