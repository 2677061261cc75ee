/*
 * Three ring sizes, each holding drawable ids for an on, off and modified look. getDrawable builds
 * a new StateListDrawable on every call that switches between the three by view state, with a
 * short fade when leaving a state.
 */
package co.evbedex.alaska.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.res.ResourcesCompat;

import co.evbedex.alaska.R;

/**
 * Enum for handling the 3 scene pulse ring backgrounds
 */

public enum PulseRings {
    SMALL(R.drawable.scene_relx_pulse_on, R.drawable.scene_relx_pulse_off, R.drawable.scene_relx_pulse_mod),
    MEDIUM(R.drawable.scene_everyday_pulse_on, R.drawable.scene_everyday_pulse_off, R.drawable.scene_everyday_pulse_mod),
    LARGE(R.drawable.scene_energize_pulse_on, R.drawable.scene_energize_pulse_off, R.drawable.scene_energize_pulse_mod)
    ;

    private int mOnId;
    private int mOffId;
    private int mModId;

    PulseRings(int onId, int offId, int modId) {
        mOnId = onId;
        mOffId = offId;
        mModId = modId;
    }

    /**
     * With a null context it returns an empty StateListDrawable that has no states and draws
     * nothing.
     */
    public Drawable getDrawable(final Context context) {
        final StateListDrawable background = new StateListDrawable();

        if (context != null) {
            Resources res = context.getResources();
            // Uses the platform's short animation time as the fade-out length.
            background.setExitFadeDuration(res.getInteger(android.R.integer.config_shortAnimTime));
            Drawable onState = ResourcesCompat.getDrawable(res, mOnId, null);
            Drawable offState = ResourcesCompat.getDrawable(res, mOffId, null);
            Drawable modState = ResourcesCompat.getDrawable(res, mModId, null);

            // Entries are checked in order and the first match wins. For example, {selected,
            // modified} gives mod, {selected} gives on, and {modified} or an empty state gives
            // off, because the not-selected entry comes first.
            background.addState(new int[]{-android.R.attr.state_selected}, offState);
            background.addState(new int[]{R.attr.state_modified}, modState);
            background.addState(new int[]{android.R.attr.state_selected}, onState);
        }

        return background;
    }
}
