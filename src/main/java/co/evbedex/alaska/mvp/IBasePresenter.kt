/*
 * Presenters receive their view on activation and a call on deactivation.
 */
package co.evbedex.alaska.mvp

interface IBasePresenter<ViewT> {
    fun onViewActive(view: ViewT)

    fun onViewInactive()
}
