/*
 * A text view that names the unreachable room when a named space is given and otherwise falls back
 * to a generic message. show() fades it in over 200ms, and hide() removes it at once.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.model.NoonSpace;

/**
 * Banner telling the user that a room (or, with no room, the home) cannot be reached.
 */
public class OfflineStatus extends AppCompatTextView {

    public OfflineStatus(Context context) {
        super(context);
    }

    public OfflineStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfflineStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpace(NoonSpace space) {
        if (space != null && space.getName() != null) {
            setText(getContext().getString(R.string.offline_status_space, space.getName()));
        } else {
            setText(R.string.offline_status);
        }
    }

    public void show() {
        // If alpha is already 1, nothing fades and the banner simply appears.
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(200).start();
    }

    public void hide() {
        // A running fade-in is cancelled first, so it cannot raise the alpha again after the
        // banner is hidden.
        animate().cancel();
        setAlpha(0f);
        setVisibility(View.GONE);
    }
}
