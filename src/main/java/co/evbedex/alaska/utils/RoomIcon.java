/*
 * Maps each kind of room to its localized display-name string, its room-type and API icon names,
 * and the drawables used for it. Callers convert between forms with static lookups: getRoomIcon
 * resolves an API name and getApiName(Context, String) resolves a user-visible name, and both fall
 * back to CUSTOM. The two lookup maps are static and built lazily on first use. The display map is
 * also rebuilt whenever the context's locale differs from the one it was built for. getDrawable
 * assembles a new state list that swaps between four images by lights-on and pressed state.
 */
package co.evbedex.alaska.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.res.ResourcesCompat;

import co.evbedex.alaska.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each constant added here joins the API-name lookup and, unless its display name id is 0, the
 * display-name lookup. Unless it is CUSTOM or ADD_ROOM, it also joins the OOBE list, which keeps
 * declaration order.
 */
public enum RoomIcon {
    OPEN_PLAN(R.string.openplan, "openPlan", "room_open_plan",
            R.drawable.room_open_plan_on, R.drawable.room_open_plan_off, R.drawable.room_open_plan_on_press, R.drawable.room_open_plan_off_press, R.drawable.settings_room_open_plan),
    LIVING(R.string.living_room, "living", "room_living",
            R.drawable.room_living_on, R.drawable.room_living_off, R.drawable.room_living_on_press, R.drawable.room_living_off_press, R.drawable.settings_room_living),
    KITCHEN(R.string.kitchen, "kitchen", "room_kitchen",
            R.drawable.room_kitchen_on, R.drawable.room_kitchen_off, R.drawable.room_kitchen_on_press, R.drawable.room_kitchen_off_press, R.drawable.settings_room_kitchen),
    DINING(R.string.dining_room, "dining", "room_dining",
            R.drawable.room_dining_on, R.drawable.room_dining_off, R.drawable.room_dining_on_press, R.drawable.room_dining_off_press, R.drawable.settings_room_dining),
    ENTRY(R.string.entryway, "entryway", "room_entryway",
            R.drawable.room_doorway_on, R.drawable.room_doorway_off, R.drawable.room_doorway_on_press, R.drawable.room_doorway_off_press, R.drawable.settings_room_doorway),
    HALLWAY(R.string.hallway, "hallway", "room_hallway",
            R.drawable.room_hallway_on, R.drawable.room_hallway_off, R.drawable.room_hallway_on_press, R.drawable.room_hallway_off_press, R.drawable.settings_room_hallway),
    BEDROOM(R.string.bedroom, "bedroom", "room_bedroom",
            R.drawable.room_bedroom_on, R.drawable.room_bedroom_off, R.drawable.room_bedroom_on_press, R.drawable.room_bedroom_off_press, R.drawable.settings_room_bedroom),
    OFFICE(R.string.office, "office", "room_office",
            R.drawable.room_office_on, R.drawable.room_office_off, R.drawable.room_office_on_press, R.drawable.room_office_off_press, R.drawable.settings_room_office),
    LOFT(R.string.loft, "loft", "room_loft",
            R.drawable.room_loft_on, R.drawable.room_loft_off, R.drawable.room_loft_on_press, R.drawable.room_loft_off_press, R.drawable.settings_room_loft),
    BABY(R.string.babysroom, "babyRoom", "room_baby",
            R.drawable.room_baby_on, R.drawable.room_baby_off, R.drawable.room_baby_on_press, R.drawable.room_baby_off_press, R.drawable.settings_room_baby),
    BATHROOM(R.string.bathroom, "bathroom", "room_bathroom",
            R.drawable.room_bathroom_on, R.drawable.room_bathroom_off, R.drawable.room_bathroom_on_press, R.drawable.room_bathroom_off_press, R.drawable.settings_room_bathroom),
    /**
     * A display name id of 0 keeps CUSTOM and ADD_ROOM out of the display-name map, so neither can
     * be matched from user-visible text.
     */
    CUSTOM(0, "custom", "room_custom",
            R.drawable.room_custom_on, R.drawable.room_custom_off, R.drawable.room_custom_on_press, R.drawable.room_custom_off_press, R.drawable.settings_room_custom),
    /**
     * ADD_ROOM has no room type, so getRoomType returns null for it. It uses one image for both
     * lights states, so only pressing changes its look.
     */
    ADD_ROOM(0, null, "room_add_room",
            R.drawable.room_add_room, R.drawable.room_add_room, R.drawable.room_add_room_press, R.drawable.room_add_room_press, R.drawable.room_add_room);

    /**
     * String resource id, or 0 when the constant has no display name.
     */
    private int mDisplayNameId;
    private String mRoomType;
    /**
     * Key of the API-name map. getRoomIcon lowercases its input before the lookup, so these names
     * must stay lowercase to be found.
     */
    private String mIconApiName;
    private int mDrawableResourceIdOn;
    private int mDrawableResourceIdOff;
    private int mDrawableResourceIdOnPress;
    private int mDrawableResourceIdOffPress;
    private int mDrawableResourceIdSettings;

    RoomIcon(int displayNameId, String roomType, String iconApiName, int drawableResourceIdOn, int drawableResourceIdOff,
             int drawableResourceIdOnPress, int drawableResourceIdOffPress, int drawableResourceIdSettings) {
        mDisplayNameId = displayNameId;
        mRoomType = roomType;
        mIconApiName = iconApiName;
        mDrawableResourceIdOn = drawableResourceIdOn;
        mDrawableResourceIdOff = drawableResourceIdOff;
        mDrawableResourceIdOnPress = drawableResourceIdOnPress;
        mDrawableResourceIdOffPress = drawableResourceIdOffPress;
        mDrawableResourceIdSettings = drawableResourceIdSettings;
    }

    public int getDisplayNameId() {
        return mDisplayNameId;
    }

    /**
     * Returns the icon's name in API calls.
     */
    public String getApiName() {
        return mIconApiName;
    }

    /**
     * Returns a StateListDrawable for the room icon, switching on the lights-on and pressed states.
     * @param context to use for getting resources
     * @return state list drawable
     */
    public Drawable getDrawable(Context context) {
        // A new StateListDrawable is built on every call rather than cached.
        final StateListDrawable iconDrawable = new StateListDrawable();
        final Resources resources = context.getResources();

        // Fade out the previous state quickly
        iconDrawable.setExitFadeDuration(resources.getInteger(android.R.integer.config_shortAnimTime));

        final Drawable drawableOn = ResourcesCompat.getDrawable(resources, mDrawableResourceIdOn, null);
        final Drawable drawableOff = ResourcesCompat.getDrawable(resources, mDrawableResourceIdOff, null);
        final Drawable drawableOnPress = ResourcesCompat.getDrawable(resources, mDrawableResourceIdOnPress, null);
        final Drawable drawableOffPress = ResourcesCompat.getDrawable(resources, mDrawableResourceIdOffPress, null);

        // Each entry names both states, either required or negated, so any combination of
        // lights-on and pressed matches exactly one entry and the order of the four entries does
        // not change the choice. The on images show only while the hosting view reports
        // R.attr.state_lightsOn in its drawable state; otherwise the off images are used.
        iconDrawable.addState(new int[]{R.attr.state_lightsOn, -android.R.attr.state_pressed}, drawableOn);
        iconDrawable.addState(new int[]{-R.attr.state_lightsOn, -android.R.attr.state_pressed}, drawableOff);
        iconDrawable.addState(new int[]{R.attr.state_lightsOn, android.R.attr.state_pressed}, drawableOnPress);
        iconDrawable.addState(new int[]{-R.attr.state_lightsOn, android.R.attr.state_pressed}, drawableOffPress);

        return iconDrawable;
    }

    public int getDrawableResourceIdOn() {
        return mDrawableResourceIdOn;
    }

    public int getDrawableResourceIdSettings() {
        return mDrawableResourceIdSettings;
    }

    public String getRoomType() {
        return mRoomType;
    }

    /**
     * Returns API name for room type by matching user visible string with DisplayNameId
     */
    public static String getApiName(Context context, String displayName) {
        RoomIcon type;
        // The map is built from the strings of the caller's context and reused on later calls
        // until the locale of the context changes.
        Locale locale = context.getResources().getConfiguration().locale;
        // Example: after the locale changes from English to French, the locales differ, so the map
        // is rebuilt from the French strings and the new locale is recorded. Later French calls
        // reuse that map.
        if (mDisplayMap == null || !locale.equals(mDisplayLocale)) {
            initializeDisplayNameMapping(context);
            mDisplayLocale = locale;
        }

        // Matching is exact and case-sensitive. An unknown name or null finds no key and yields
        // CUSTOM's API name, room_custom.
        if (mDisplayMap.containsKey(displayName)) {
            type = mDisplayMap.get(displayName);
            return type.mIconApiName;
        } else {
            return RoomIcon.CUSTOM.mIconApiName;
        }

    }

    /**
     * Returns the RoomIcon for the API name in the input string.
     */
    public static RoomIcon getRoomIcon(String type) {
        // Null and unrecognized names both resolve to CUSTOM, so the result is never null.
        if (type == null) {
            return RoomIcon.CUSTOM;
        }

        // Convert to lowercase before checking
        type = type.toLowerCase();

        if (mApiMap == null) {
            initializeApiNameMapping();
        }

        // Example: "ROOM_Kitchen" is lowercased to "room_kitchen" and returns KITCHEN, while
        // "room_garage" is not a key and returns CUSTOM.
        if (mApiMap.containsKey(type)) {
            return mApiMap.get(type);
        } else {
            return RoomIcon.CUSTOM;
        }
    }

    /**
     * Built once from all constants and keyed by mIconApiName. Unlike the display map, it does not
     * depend on locale.
     */
    private static Map<String, RoomIcon> mApiMap;
    private static void initializeApiNameMapping() {
        mApiMap = new HashMap<>();
        for (RoomIcon type : RoomIcon.values()) {
            mApiMap.put(type.mIconApiName, type);

        }
    }

    private static Map<String, RoomIcon> mDisplayMap;
    /**
     * Locale the display map was last built for; each getApiName call compares against it.
     */
    private static Locale mDisplayLocale;
    private static void initializeDisplayNameMapping(Context context) {
        mDisplayMap = new HashMap<>();
        for (RoomIcon type : RoomIcon.values()) {
            //0 is not a valid displayNameId
            if (type.mDisplayNameId > 0) {
                // If two constants had the same display string in a locale, the later constant
                // would replace the earlier one in the map.
                mDisplayMap.put(context.getString(type.mDisplayNameId), type);
            }
        }
    }

    /**
     * Generate and return a list of all room types available to the user in OOBE. This is essentially a list of all rooms defined
     * above except for CUSTOM and ADD_ROOM.
     *
     * @return a list of available room types for OOBE UI
     */
    static public List<RoomIcon> getRoomsForOobe() {
        // Returns the 11 remaining constants in declaration order, in a new LinkedList on each
        // call that the caller may modify.
        List<RoomIcon> roomsForOobe = Arrays.asList(RoomIcon.values());

        roomsForOobe = new LinkedList<>(roomsForOobe); // fixed size -> mutable

        // CUSTOM or ADD ROOM won't show on OOBE Rooms page
        roomsForOobe.remove(RoomIcon.CUSTOM);
        roomsForOobe.remove(RoomIcon.ADD_ROOM);

        return roomsForOobe;
    }
}
