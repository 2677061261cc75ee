/*
 * Image button with an extra drawable state, state_directControl, that its state-list drawables
 * can match apart from the selected state. setDirectControl stores the flag and calls
 * refreshDrawableState, which makes Android ask onCreateDrawableState for a new state set that
 * merges the extra state in while the flag is on.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageButton;

import co.evbedex.alaska.R;
import co.evbedex.alaska.utils.Tag;

/*
** The TuneButton is used to give the tune lights button a selected state that goes beyond
** just setSelected.
 */
public class TuneButton extends AppCompatImageButton {
    private static final String TAG = Tag.make(TuneButton.class);
    private static final int[] STATE_DIRECT_CONTROL = new int[] { R.attr.state_directControl };
    private boolean mDirectControl = false;

    public TuneButton(Context context) {
        super(context);
    }

    public TuneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TuneButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDirectControl(boolean directControl) {
        Log.d(TAG, "setDirectControl: " + directControl);
        mDirectControl = directControl;
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes into spare room at the end
        // of the array and fails if there is none.
        int [] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mDirectControl) {
            mergeDrawableStates(drawableState, STATE_DIRECT_CONTROL);
        }
        return drawableState;
    }
}
