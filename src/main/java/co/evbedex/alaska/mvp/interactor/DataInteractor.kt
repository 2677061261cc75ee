package co.evbedex.alaska.mvp.interactor

interface DataInteractor<T> {
    /**
     * Synchronous snapshot of the current data, with no change notification at this level.
     */
    fun getData() : T
}
