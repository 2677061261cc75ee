/*
 * Keeps the one view reference that presenters work through; construction, setView and
 * onViewActive all replace it.
 */
package co.evbedex.alaska.mvp;

public abstract class BasePresenter<ViewT> implements IBasePresenter<ViewT> {
    private ViewT view;

    public BasePresenter(ViewT view) {
        this.view = view;
    }

    public ViewT getView() {
        return view;
    }

    public void setView(ViewT view) {
        this.view = view;
    }

    @Override
    public void onViewActive(ViewT view) {
        this.view = view;
    }

    /**
     * After this, getView returns null until onViewActive runs again.
     */
    @Override
    public void onViewInactive() {
        view = null;
    }
}
