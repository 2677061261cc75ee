/*
 * Shows a light as on or off by setting or animating the view's scale and alpha about its centre,
 * and adds a custom "modified" drawable state. setLightsOn stores the flag, mirrors it into the
 * selected state, then picks the instant or animated on/off method. update reapplies the stored
 * flag without animation. The lights flag and the modified flag are separate, so a ring can be
 * modified whether it is on or off.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.utils.Tag;

public class PulseRingImageView extends AppCompatImageView implements PulseRing {

    private static final String TAG = Tag.make(PulseRingImageView.class);
    private static final int DURATION = 300;
    /**
     * Scale when light is off
     */
    private static final float OFF = 0.8f;

    private boolean mLightsOn;
    private boolean mIsModified = false;

    public PulseRingImageView(Context context) {
        super(context);
    }

    public PulseRingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PulseRingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isLightsOn() {
        return mLightsOn;
    }

    @Override
    public void setLightsOn(boolean lightsOn, boolean smoothTransition) {
        // Mirrors the flag into the selected state so selector drawables keyed on selection follow
        // the light.
        setSelected(lightsOn);
        mLightsOn = lightsOn;
        if (lightsOn) {
            if (smoothTransition) {
                pulseOnAnimate();
            } else {
                pulseOn();
            }
        } else {
            if (smoothTransition) {
                pulseOffAnimate();
            } else {
                pulseOff();
            }
        }
    }

    @Override
    public void setLightsOn(boolean lightsOn) {
        setLightsOn(lightsOn, false);
    }

    @Override
    public void setModified(boolean isModified) {
        mIsModified = isModified;
        // Rebuilding the drawable state calls onCreateDrawableState, which reads the new flag.
        refreshDrawableState();
    }

    @Override
    public void update() {
        if (mLightsOn) {
            pulseOn();
        } else {
            pulseOff();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void pulseOff() {
        // Cancels any running animation so it cannot overwrite these instant values on later
        // frames.
        animate().cancel();
        setPivots();
        setAlpha(0f);
        setScaleX(OFF);
        setScaleY(OFF);
    }

    @Override
    public void pulseOffAnimate() {
        setPivots();
        animate()
                .setDuration(DURATION)
                .scaleX(OFF)
                .scaleY(OFF)
                .alpha(0f)
                .start();
    }

    @Override
    public void pulseOnAnimate() {
        setPivots();
        animate()
                .setStartDelay(200)
                .setDuration(DURATION)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .start();
    }

    @Override
    public void pulseOn() {
        setPivots();
        setAlpha(1f);
        setScaleX(1f);
        setScaleY(1f);
    }

    /**
     * Pivots at the centre using integer division, e.g. 121x80 gives pivot 60,40. Before layout
     * width and height are 0, so the pivot is the top-left corner.
     */
    private void setPivots() {
        final int width = getWidth();
        final int height = getHeight();
        setPivotX(width / 2);
        setPivotY(height / 2);
    }

    /**
     * This function is called when you call {@link PulseRingImageView#refreshDrawableState()}
     *
     * @param extraSpace Extra space for extra drawable states
     * @return All drawable states
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot so merging the modified state has room in the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mIsModified) {
            mergeDrawableStates(drawableState, STATE_MODIFIED);
        }
        return drawableState;
    }

    private static final int[] STATE_MODIFIED = {R.attr.state_modified};
}
