/*
 * Maps each supported bulb kind to three string resources (a settings name, a setup name and a
 * setup summary), an identifier string and a dimmable flag. findBulbType turns an identifier
 * string back into a constant by scanning the constants in declaration order, ignoring case, and
 * falls back to NOT_DETECTED. Several LED and CFL variants, and NOT_DETECTED, have 0 as their
 * setup name resource, while their summary resource groups them under the broader LED, CFL or
 * non-dimmable text.
 */
package co.evbedex.alaska.oobemodel;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import co.evbedex.alaska.R;

public enum BulbType {
    INCANDESCENT(R.string.bulb_type_incandescent, R.string.bulb_type_incandescent, R.string.bulb_type_incandescent, "incandescent", true),
    LED_NARROW(R.string.bulb_type_led_narrow, R.string.bulb_type_led, R.string.bulb_type_led, "led", true),
    /**
     * A setup name resource of 0 marks a constant with no setup name of its own. LED_MODERATE,
     * LED_TYPICAL and LED_WIDE share the LED summary with LED_NARROW.
     */
    LED_MODERATE(R.string.bulb_type_led_moderate, 0, R.string.bulb_type_led, "ledMidNarrow", true),
    LED_TYPICAL(R.string.bulb_type_led_typical, 0, R.string.bulb_type_led, "ledMidWide", true),
    LED_WIDE(R.string.bulb_type_led_wide, 0, R.string.bulb_type_led, "ledWide", true),
    CFL_NARROW(R.string.bulb_type_cfl_narrow, R.string.bulb_type_cfl, R.string.bulb_type_cfl, "cfl", true),
    CFL_TYPICAL(R.string.bulb_type_cfl_typical, 0, R.string.bulb_type_cfl, "cflWide", true),
    ELV(R.string.bulb_type_elv, R.string.bulb_type_elv, R.string.bulb_type_elv, "elv", true),
    MLV(R.string.bulb_type_mlv, R.string.bulb_type_mlv, R.string.bulb_type_mlv, "mlv", true),
    MLV_LED(R.string.bulb_type_mlv_led, R.string.bulb_type_mlv_led, R.string.bulb_type_mlv_led, "mlv+led", true),
    LIFX(R.string.bulb_type_lifx_bulb, R.string.bulb_type_lifx_bulb, R.string.bulb_type_lifx_bulb, "lifx", true),
    HUE(R.string.bulb_type_hue_bulb, R.string.bulb_type_hue_bulb, R.string.bulb_type_hue_bulb, "hue", true),
    NON_DIMMABLE(R.string.bulb_type_non_dimmable, R.string.bulb_type_non_dimmable, R.string.bulb_type_non_dimmable, "nonDimmable", false),
    SMART_BULB(R.string.bulb_type_smart_bulb, R.string.bulb_type_smart_bulb, R.string.bulb_type_non_dimmable, "smart", false),
    MIXED(R.string.bulb_type_mixed, R.string.bulb_type_mixed, R.string.bulb_type_non_dimmable, "mixed", false),
    UNKNOWN(R.string.bulb_type_unknown, R.string.bulb_type_unknown, R.string.bulb_type_non_dimmable, "unknown", false),
    /**
     * NOT_DETECTED has a null identifier, so findBulbType never matches it by name and only
     * returns it as the fallback.
     */
    NOT_DETECTED(R.string.bulb_type_not_detected, 0, R.string.bulb_type_non_dimmable, null, false);

    /**
     * Named values for the last constructor argument; every constant passes a literal true or
     * false, and these two match those literals.
     */
    public static final boolean DIMMABLE = true;
    public static final boolean NOT_DIMMABLE = false;

    @StringRes
    private final int mNameSettingResId;

    private final int mNameOobeResId;

    private final int mNameOobeSummaryResId;

    private final String mBulbId;

    private final boolean mDimmable;

    BulbType(@StringRes int settingNameResId, int oobeNameResId, int oobeSummaryResId, String bulbId, boolean dimmable) {
        mNameSettingResId = settingNameResId;
        mNameOobeResId = oobeNameResId;
        mNameOobeSummaryResId = oobeSummaryResId;
        mBulbId = bulbId;
        mDimmable = dimmable;
    }

    public int getNameSettingsResId() {
        return mNameSettingResId;
    }

    public int getNameOobeResId() {
        return mNameOobeResId;
    }

    public int getNameOobeSummaryResId() {
        return mNameOobeSummaryResId;
    }

    public String getBulbId() {
        return mBulbId;
    }

    public boolean isDimmable() {
        return mDimmable;
    }

    /**
     * Returns the first constant whose identifier equals bulbName, ignoring case. For example,
     * "LEDWIDE" gives LED_WIDE and "MLV+LED" gives MLV_LED. A null name, or one that matches no
     * identifier, gives NOT_DETECTED.
     */
    public static BulbType findBulbType(@Nullable String bulbName) {
        if (bulbName != null) {
            for (BulbType bulbType : BulbType.values()) {
                // The null check skips NOT_DETECTED, whose identifier is null, so equalsIgnoreCase
                // is never called on null.
                if (bulbType.getBulbId() != null && bulbType.getBulbId().equalsIgnoreCase(bulbName)) {
                    return bulbType;
                }
            }
        }
        return NOT_DETECTED;
    }
}
