/*
 * Forwards each click to one shared Listener together with the fixed source id, so one listener
 * can serve many views and tell them apart.
 */
package co.evbedex.alaska.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {
    final int mSourceId;
    final OnClickListener.Listener mListener;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    public void onClick(android.view.View view) {
        mListener._internalCallbackOnClick(mSourceId, view);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View view);
    }
}
