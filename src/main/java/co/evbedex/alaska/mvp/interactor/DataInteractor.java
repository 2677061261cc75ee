/*
 * Declares a source that hands out its current data on request.
 */
package co.evbedex.alaska.mvp.interactor;

public interface DataInteractor<T> {
    T getData();
}
