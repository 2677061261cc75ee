/*
 * Maps a fixed set of named colors to color resource ids and caches the resolved color value for
 * each one. start resolves every constant in one pass and sets a static flag that all constants
 * share. getColor returns the cached value and throws a RuntimeException until start has run, so
 * start must be called once, with a Context, before any color is read.
 */
package co.evbedex.alaska.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import co.evbedex.alaska.R;

/**
 * Enum for maintaining various colors that we use in our app from our LocoColors class ENUM
 */

public enum LocoColor {
    PRIMARY(R.color.primary),
    SECONDARY_BUTTON(R.color.secondaryButton),
    PRIMARY_FONT(R.color.primaryFont),
    SECONDARY_FONT(R.color.secondaryFont),
    HOME_SCENE_NAME_FONT(R.color.homeSceneName),
    MEDIUM_BACKGROUND(R.color.mediumBackground),
    INACTIVE(R.color.inactive),
    FIXTURE_ICON_BACKGROUND(R.color.fixtureIconBackground),
    HEADER_FONT(R.color.headerFont),
    TUNE_VIEW_BACKGROUND(R.color.tuneViewBackground),
    ACCENT(R.color.accent),
    DANGER(R.color.danger),
    CONFIRMATION(R.color.confirmation),
    DEVICE_PICKER_BACKGROUND(R.color.devicePickerBackground),
    OFFLINE(R.color.offline),
    UPDATING(R.color.updating),
    WHITE(R.color.white),
    BLACK(R.color.black),
    ;

    private int mColorResourceId;
    /**
     * Resolved color int, left at 0 until start fills it in.
     */
    private int mColor;
    /**
     * One flag for all constants, checked instead of a per-constant state.
     */
    private static boolean mStarted = false;

    LocoColor(int colorResourceId) {
        this.mColorResourceId = colorResourceId;
    }

    /**
     * Starts the cycle of grabbing the actual colors from the resource file
     * @param context
     */
    public static void start(Context context) {
        mStarted = true;

        // values() covers every constant, so one call resolves the whole set.
        for (LocoColor locoColor : LocoColor.values()) {
            locoColor.mColor = ContextCompat.getColor(context, locoColor.getResourceId());
        }
    }

    public int getResourceId() {
        return mColorResourceId;
    }

    public int getColor() {
        // Only the shared flag is checked, not whether this constant's color was filled.
        if (!mStarted) {
            throw new RuntimeException(LocoColor.class.getSimpleName()+" not started yet");
        }

        return mColor;
    }
}
