/*
 * Adds an Observable of the same data, alongside the direct getData read.
 */
package co.evbedex.alaska.mvp.interactor;

import io.reactivex.Observable;

public interface ObservableDataInteractor<T> extends DataInteractor<T> {
    Observable<T> getDataObservable();
}
