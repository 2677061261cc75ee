/*
 * Lists the fixture kinds offered in setup, grouped under header constants. Each non-header
 * carries a name, description, scene-info and how-many string resource, a drawable and an
 * identifier string. Headers use the two-argument constructor, so their other resource ids stay 0.
 * getFixtureTypeEnum maps an identifier back to a constant and defaults to CEILING_LIGHT, while
 * the two list builders wrap constants in new Fixture objects. getListOfLightFixtures depends on
 * declaration order: only constants declared before FAN_HEADER can be returned, so moving
 * constants changes its result.
 */
package co.evbedex.alaska.oobemodel;

import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import co.evbedex.alaska.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines all fixture types
 * Group header ids end with the word "Header". If a fixture has no description resource id, it is a header.
 * Headers are not setup by the user. They are just used to help group the different fixture types.
 */
public enum FixtureType {

    /**
     * Header constants carry only a name resource and an identifier ending in Header. values()
     * still returns them, so they appear in both list builders.
     */
    CEILING_LIGHT_HEADER(R.string.ceiling_lights_header, "ceilingLightsHeader"),
    RECESSED(R.string.recessed_lights, R.string.setup_fixture_description_recessed_lights,
            R.string.scene_info_description_recessed_lights,
            R.string.setup_fixture_how_many_recessed, R.drawable.fixture_recessed, "recessedDownlight"),
    RECESSED_ACCENT(R.string.recessed_accent_lights, R.string.setup_fixture_description_recessed_lights_accent,
            R.string.scene_info_description_receessed_accent,
            R.string.setup_fixture_how_many_recessed_accent, R.drawable.fixture_recessed_accent, "recessedAccent"),
    CEILING_LIGHT(R.string.flush_mount, R.string.setup_fixture_description_flush_mount,
            R.string.scene_info_description_flush_mount,
            R.string.setup_fixture_how_many_flush_mount, R.drawable.fixture_ceiling_light, "ceiling"),
    TRACK_LIGHT(R.string.track_lights, R.string.setup_fixture_description_track_lights,
            R.string.scene_info_description_track_lights,
            R.string.setup_fixture_how_many_track, R.drawable.fixture_track_light, "track"),
    PENDANT(R.string.pendants, R.string.setup_fixture_description_pendant, R.string.scene_info_description_pendant,
            R.string.setup_fixture_how_many_pendants, R.drawable.fixture_pendant, "pendant"),
    CHANDELIER(R.string.chandeliers, R.string.setup_fixture_description_chandelier,
            R.string.scene_info_description_chandelier, R.string.setup_fixture_how_many_chandelier,
            R.drawable.fixture_chandelier, "chandelier"),

    Wall_LIGHT_HEADER(R.string.wall_lights_header, "wallLightsHeader"),
    WALL_SCONCE(R.string.wall_sconces, R.string.setup_fixture_description_wall_sconce,
            R.string.scene_info_description_wall_sconce,
            R.string.setup_fixture_how_many_sconce, R.drawable.fixture_wall_sconce, "wallMount"),
    DISPLAY_LIGHT(R.string.display_lights, R.string.setup_fixture_description_display_light,
            R.string.scene_info_description_display_light,
            R.string.setup_fixture_how_many_display, R.drawable.fixture_display_light, "display"),
    UNDER_CABINET(R.string.under_cabinet, R.string.setup_fixture_description_under_cabinet,
            R.string.scene_info_description_under_cabinet,
            R.string.setup_fixture_how_many_under_cabinet, R.drawable.fixture_under_cabinet, "underCabinet"),
    VANITY_LIGHTS(R.string.vanity_lights, R.string.setup_fixture_description_vanity_light,
            R.string.scene_info_description_vanity_light,
            R.string.setup_fixture_how_many_vanity, R.drawable.fixture_vanity_light, "vanityLight"),

    Other_LIGHT_HEADER(R.string.other_lights_header, "otherLightsHeader"),
    OUTDOOR(R.string.outdoor_light, R.string.setup_fixture_description_outdoor_light,
            R.string.scene_info_description_outdoor_light,
            R.string.setup_fixture_how_many_outdoor, R.drawable.fixture_outdoor, "outdoor"),
    // Floor lamps are left out of the light fixture list used in setup.
    FLOOR_LAMP(R.string.outleted_lamp_light, R.string.setup_fixture_description_wall_plug_light,
            R.string.scene_info_fixture_description_wall_plug_light,
            R.string.setup_fixture_how_many_wall_plug_light, R.drawable.fixture_wall_plug_light, "floorLamp"),
    OTHER_LIGHTS(R.string.other_lights, R.string.setup_fixture_description_other_light,
            R.string.scene_info_description_other_light,
            R.string.setup_fixture_how_many_other, R.drawable.fixture_other, "other"),

    /**
     * FAN_HEADER is where getListOfLightFixtures stops, so neither it nor any constant after it is
     * ever in that list.
     */
    FAN_HEADER(R.string.fans_header, "fansHeader"),
    CEILING_FAN(R.string.ceiling_fan, R.string.setup_fixture_description_ceiling_fan,
            R.string.scene_info_description_ceiling_fan,
            R.string.setup_fixture_how_many_ceiling_fans, R.drawable.fixture_ceiling_fan, "ceilingFan"),
    EXHAUST_FAN(R.string.exhaust_fan, R.string.setup_fixture_description_exhaust_fan,
            R.string.scene_info_description_exhaust_fan, R.string.setup_fixture_how_many_exhaust_fans,
            R.drawable.fixture_exhaust_fan, "exhaustFan"),

    OTHER_HEADER(R.string.other_header, "otherHeader"),
    OTHER(R.string.other, R.string.setup_fixture_description_other_devices,
            R.string.scene_info_description_other_devices,
            R.string.setup_fixture_how_many_other_devices, R.drawable.fixture_other_devices, "otherNonLight");

    private static final String TAG = FixtureType.class.getSimpleName();

    @StringRes
    private final int mNameResId;

    /**
     * These four resource fields are not final because the header constructor does not assign
     * them, which leaves them at 0 for headers.
     */
    @StringRes
    private int mDescriptionResId;

    @StringRes
    private int mSceneInfoResId;

    @StringRes
    private int mFixtureCountStringResId;

    @DrawableRes
    private int mDrawableResId;

    private String mFixtureId;

    FixtureType(@StringRes int nameResId, @StringRes int descriptionResId, @StringRes int sceneInfoResId,
                @StringRes int fixtureCountStringResId, @DrawableRes int drawableResId, String fixtureId) {
        mNameResId = nameResId;
        mDescriptionResId = descriptionResId;
        mSceneInfoResId = sceneInfoResId;
        mFixtureCountStringResId = fixtureCountStringResId;
        mDrawableResId  = drawableResId;
        mFixtureId = fixtureId;
    }

    /**
     * Header constructor: only the name and identifier are set. As a result, getDescriptionResId,
     * getSceneInfoResId, getFixtureCountStringResId and getDrawableResId all return 0 for headers,
     * and that 0 is how a header can be told apart from a fixture.
     */
    FixtureType(@StringRes int nameResId, String fixtureId) {
        mNameResId = nameResId;
        mFixtureId = fixtureId;
    }

    public int getNameResId() {
        return mNameResId;
    }

    public int getDescriptionResId() {
        return mDescriptionResId;
    }

    public int getSceneInfoResId() {
        return mSceneInfoResId;
    }

    public int getFixtureCountStringResId() {
        return mFixtureCountStringResId;
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }

    public String getFixtureId() {
        return mFixtureId;
    }

    /**
     * Given a fixture's ID string, return its corresponding enumeration value.
     * If a fixture id is not recognized, we just log
     * an error and return the default fixture -> FixtureType.CEILING_LIGHT.
     * @param id The model id for the fixture
     */
    public static FixtureType getFixtureTypeEnum(String id) {
        // Validate the id given matches one of the fixture type ids. If it doesn't, default
        // the fixture type to CEILING_LIGHT.
        for (FixtureType fixtureType : FixtureType.values()) {
            // equals is called on the constant's identifier, which is set for every constant, so a
            // null id matches nothing and falls through to CEILING_LIGHT. The match is
            // case-sensitive: "Ceiling" does not match "ceiling" and also falls back.
            if (fixtureType.getFixtureId().equals(id)) {
                return fixtureType;
            }
        }

        // An unknown id is logged rather than thrown, so callers always get a constant back.
        Log.e(TAG, "getFixtureTypeEnum() - Unrecognized fixture type: " + id + ". Defaulting to CEILING LIGHT");
        return FixtureType.CEILING_LIGHT;
    }

    /**
     * Builds one Fixture per constant in declaration order, headers included. Each is a new,
     * unselected object with a bulb count of 1, created fresh on every call.
     */
    public static List<Fixture> getListOfAllFixtures() {
        List<Fixture> fixtureList = new ArrayList<>();
        for (FixtureType fixtureType : FixtureType.values()) {
            Fixture fixture = new Fixture(fixtureType);
            fixtureList.add(fixture);
        }

        return fixtureList;
    }

    /**
     * Get a list of Fixture values for each light type supported in Setup
     */
    public static List<Fixture> getListOfLightFixtures() {
        // The capacity of 16 is only an initial size. With the current order the loop adds 15
        // entries: CEILING_LIGHT_HEADER plus six ceiling kinds (7), Wall_LIGHT_HEADER plus four
        // wall kinds (12), then Other_LIGHT_HEADER, OUTDOOR and OTHER_LIGHTS (15). FLOOR_LAMP is
        // skipped.
        List<Fixture> fixtureList = new ArrayList<>(16);
        for (FixtureType fixtureType : FixtureType.values()) {
            // Both checks compare identifier strings, ignoring case, rather than enum constants.
            // Changing the fansHeader or floorLamp identifiers would therefore change which
            // fixtures this returns.
            if (fixtureType.mFixtureId.equalsIgnoreCase("fansHeader")) {
                // EXIT! All lights defined before FAN_HEADER
                break;
            }

            // skip floor lamp/outleted lights
            if (!fixtureType.mFixtureId.equalsIgnoreCase("floorLamp")) {
                // Each call creates new Fixture objects, so selection state set on one returned
                // list never shows up in another.
                fixtureList.add(new Fixture(fixtureType));
            }
        }

        return fixtureList;
    }
}
