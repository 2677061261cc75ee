package co.evbedex.alaska.mvp

abstract class BasePresenter<ViewT> (view : ViewT?): IBasePresenter<ViewT> {
    var view: ViewT? = view

    override fun onViewActive(view: ViewT) {
        this.view = view
    }

    /**
     * Drops the view reference, so any later presenter work sees a null view.
     */
    override fun onViewInactive() {
        view = null
    }
}
