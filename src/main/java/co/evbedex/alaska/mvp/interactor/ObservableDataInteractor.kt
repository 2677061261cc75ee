package co.evbedex.alaska.mvp.interactor

import io.reactivex.Observable

interface ObservableDataInteractor<T> : DataInteractor<T> {
    /**
     * Stream of T updates alongside the one-off getData snapshot.
     */
    fun getDataObservable() : Observable<T>
}
