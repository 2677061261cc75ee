/*
 * Image button whose lights-on flag becomes a custom drawable state, so its drawables can differ
 * when lit. It also copies every pressed-state change, press or release, to an optional linked
 * view.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.utils.Tag;

public class RoomButton extends AppCompatImageView {

    private static final String TAG = Tag.make(RoomButton.class);
    private boolean mLightsOn = false;
    private static final int[] STATE_LIGHTSON = {
        R.attr.state_lightsOn
    };
    /**
     * Null means presses are not forwarded.
     */
    private View mLinkedView;

    public void setLinkedView(View linkedView) {
        mLinkedView = linkedView;
    }

    public RoomButton(Context context) {
        super(context);
    }

    public RoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLightsOn() {
        Log.d(TAG, "setLightsOn: true");
        mLightsOn = true;
        // Triggers onCreateDrawableState so the drawable reflects the new flag at once.
        refreshDrawableState();
    }

    public void setLightsOff() {
        Log.d(TAG, "setLightsOn: false");
        mLightsOn = false;
        refreshDrawableState();
    }

    public boolean areLightsOn() {
        if (mLightsOn) {
            return true;
        }
        return false;
    }

    @Override
    public void setPressed(boolean pressed) {
        // The framework updates this view's pressed state first, then the same value goes to the
        // linked view.
        super.setPressed(pressed);
        Log.d(TAG, "pressed: " + pressed);
        if (mLinkedView != null) {
            Log.d(TAG, "mLinkedView not null: " + pressed);
            mLinkedView.setPressed(pressed);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one slot for the lights-on state that may be merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mLightsOn) {
            mergeDrawableStates(drawableState, STATE_LIGHTSON);
        }
        return drawableState;
    }
}
