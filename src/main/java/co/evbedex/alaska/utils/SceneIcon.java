/*
 * Maps scene API names to the pair of drawables shown for a scene with lights on and off, plus the
 * pulse-ring size and gray-ring flag used with it. Lookup goes through get, which lazily builds a
 * static name-to-constant map on its first call and falls back to DEFAULT for any name it does not
 * know. getResId layers the on/off choice on top of get. Two naming schemes coexist: short names
 * such as scene_relax and numbered names such as scene_001_relax, and constants in both schemes
 * can point at the same images.
 */
package co.evbedex.alaska.utils;

import co.evbedex.alaska.R;

import java.util.HashMap;
import java.util.Map;

public enum SceneIcon {

    /**
     * Fallback returned by get and getResId for null or unknown API names, so callers always get
     * an icon.
     */
    DEFAULT("scene_default", R.drawable.scene_023_default_on, R.drawable.scene_023_default_off),
    OTHER("scene_other", R.drawable.scene_007_custom_on, R.drawable.scene_007_custom_off),
    RELAX("scene_relax", R.drawable.scene_001_relax_on, R.drawable.scene_001_relax_off),
    ENTERTAIN("scene_entertain", R.drawable.scene_017_entertaining_on, R.drawable.scene_017_entertaining_off),
    STUDY("scene_study", R.drawable.scene_027_study_on, R.drawable.scene_027_study_off),
    MOVIE_TIME("scene_movie_time", R.drawable.scene_015_tv_on, R.drawable.scene_015_tv_off),
    READING("scene_reading", R.drawable.scene_029_read_on, R.drawable.scene_029_read_off),
    OFFICE("scene_office", R.drawable.scene_035_office_on, R.drawable.scene_035_office_off),
    DINNER("scene_dinner", R.drawable.scene_009_dinner_on, R.drawable.scene_009_dinner_off),
    COOKING("scene_cooking", R.drawable.scene_013_cooking_on, R.drawable.scene_013_cooking_off),
    EXERCISE("scene_exercise", R.drawable.scene_021_exercise_on, R.drawable.scene_021_exercise_off),
    CLEANING("scene_cleaning", R.drawable.scene_019_cleaning_on, R.drawable.scene_019_cleaning_off),
    BEDROOM("scene_bedroom", R.drawable.scene_045_bedroom_on, R.drawable.scene_045_bedroom_off),

    /**
     * The six constants built with the five-argument constructor are the only ones that turn on
     * gray rings. Each pairs a brightness level with a ring size: HIGH and BRIGHT2 use LARGE,
     * MEDIUM and EVERYDAY2 use MEDIUM, and LOW and RELAX2 use SMALL.
     */
    HIGH(true, "scene_high", R.drawable.scene_005_bright_on, R.drawable.scene_005_bright_off, PulseRings.LARGE),
    MEDIUM(true, "scene_medium", R.drawable.scene_003_everyday_on, R.drawable.scene_003_everyday_off, PulseRings.MEDIUM),
    /**
     * LOW reuses the relax images, so it looks the same as RELAX and RELAX2. It differs from RELAX
     * only in its rings.
     */
    LOW(true, "scene_low", R.drawable.scene_001_relax_on, R.drawable.scene_001_relax_off, PulseRings.SMALL),

    NIGHT_LIGHT("scene_night_light", R.drawable.scene_057_nightlight_on, R.drawable.scene_057_nightlight_off),
    RELAX2(true, "scene_001_relax", R.drawable.scene_001_relax_on, R.drawable.scene_001_relax_off, PulseRings.SMALL),
    EVERYDAY2(true, "scene_003_everyday", R.drawable.scene_003_everyday_on, R.drawable.scene_003_everyday_off, PulseRings.MEDIUM),
    BRIGHT2(true, "scene_005_bright", R.drawable.scene_005_bright_on, R.drawable.scene_005_bright_off, PulseRings.LARGE),
    CUSTOM2("scene_007_custom", R.drawable.scene_007_custom_on, R.drawable.scene_007_custom_off),
    DINNER2("scene_009_dinner", R.drawable.scene_009_dinner_on, R.drawable.scene_009_dinner_off),
    MUSIC2("scene_011_music", R.drawable.scene_011_music_on, R.drawable.scene_011_music_off),
    COOKING2("scene_013_cooking", R.drawable.scene_013_cooking_on, R.drawable.scene_013_cooking_off),
    MOVIE_TIME2("scene_015_tv", R.drawable.scene_015_tv_on, R.drawable.scene_015_tv_off),
    ENTERTAIN2("scene_017_entertaining", R.drawable.scene_017_entertaining_on, R.drawable.scene_017_entertaining_off),
    CLEANING2("scene_019_cleaning", R.drawable.scene_019_cleaning_on, R.drawable.scene_019_cleaning_off),
    EXERCISE2("scene_021_exercise", R.drawable.scene_021_exercise_on, R.drawable.scene_021_exercise_off),
    DEFAULT2("scene_023_default", R.drawable.scene_023_default_on, R.drawable.scene_023_default_off),
    HOBBY2("scene_025_hobby", R.drawable.scene_025_hobby_on, R.drawable.scene_025_hobby_off),
    STUDY2("scene_027_study", R.drawable.scene_027_study_on, R.drawable.scene_027_study_off),
    READ2("scene_029_read", R.drawable.scene_029_read_on, R.drawable.scene_029_read_off),
    OFFICE2("scene_035_office", R.drawable.scene_035_office_on, R.drawable.scene_035_office_off),
    OTHER2("scene_037_other", R.drawable.scene_other_on, R.drawable.scene_other_off),
    BABYROOM("scene_039_babyroom", R.drawable.scene_039_babyroom_on, R.drawable.scene_039_babyroom_off),
    ENTRYWAY("scene_041_entryway", R.drawable.scene_041_entryway_on, R.drawable.scene_041_entryway_off),
    BEDROOM2("scene_045_bedroom", R.drawable.scene_045_bedroom_on, R.drawable.scene_045_bedroom_off),
    LIVING_ROOM("scene_051_livingroom", R.drawable.scene_051_livingroom_on, R.drawable.scene_051_livingroom_off),
    TEATIME("scene_053_teatime", R.drawable.scene_053_teatime_on, R.drawable.scene_053_teatime_off),
    NIGHT_LIGHT2("scene_057_nightlight", R.drawable.scene_057_nightlight_on, R.drawable.scene_057_nightlight_off),
    /**
     * From here on the API names carry unpadded numbers, as in scene_59_coffee, while the drawable
     * names are padded, as in scene_059_coffee. Lookup uses the exact API string, so a caller must
     * pass this name and not the drawable name.
     */
    COFFEE("scene_59_coffee", R.drawable.scene_059_coffee_on, R.drawable.scene_059_coffee_off),
    AVOCADO("scene_61_avocadotoast", R.drawable.scene_061_avocadotoast_on, R.drawable.scene_061_avocadotoast_off),
    SUSHI("scene_63_sushi", R.drawable.scene_063_sushi_on, R.drawable.scene_063_sushi_off),
    TEA("scene_65_tea", R.drawable.scene_065_tea_on, R.drawable.scene_065_tea_off),
    PIZZA("scene_67_pizza", R.drawable.scene_067_pizza_on, R.drawable.scene_067_pizza_off),
    MINTTEA("scene_69_minttea", R.drawable.scene_069_minttea_on, R.drawable.scene_069_minttea_off),
    COFFEE_PHONE("scene_71_coffeephone", R.drawable.scene_071_coffeephone_on, R.drawable.scene_071_coffeephone_off),
    GAMING("scene_73_gaming", R.drawable.scene_073_gaming_on, R.drawable.scene_073_gaming_off),
    FILM("scene_75_film", R.drawable.scene_075_film_on, R.drawable.scene_075_film_off),
    LEGO("scene_77_lego", R.drawable.scene_077_lego_on, R.drawable.scene_077_lego_off),
    CARDS("scene_79_cards", R.drawable.scene_079_cards_on, R.drawable.scene_079_cards_off),
    PROJECTOR("scene_81_projector", R.drawable.scene_081_projector_on, R.drawable.scene_081_projector_off),
    NOTEPAD("scene_83_notepad", R.drawable.scene_083_notepad_on, R.drawable.scene_083_notepad_off),
    DIARY("scene_85_diary", R.drawable.scene_085_diary_on, R.drawable.scene_085_diary_off),
    BBQ("scene_87_bbq", R.drawable.scene_087_bbq_on, R.drawable.scene_087_bbq_off),
    BABYTOY("scene_89_babytoy", R.drawable.scene_089_babytoy_on, R.drawable.scene_089_babytoy_off),
    SURFBOARD("scene_91_surfboard", R.drawable.scene_091_surfboard_on, R.drawable.scene_091_surfboard_off),
    ROADBIKE("scene_93_roadbike", R.drawable.scene_093_roadbike_on, R.drawable.scene_093_roadbike_off),
    ABCBOOK("scene_95_abcbook", R.drawable.scene_095_abcbook_on, R.drawable.scene_095_abcbook_off),
    RICE("scene_97_rice", R.drawable.scene_097_rice_on, R.drawable.scene_097_rice_off),
    CRAYONS("scene_99_crayons", R.drawable.scene_099_crayons_on, R.drawable.scene_099_crayons_off),
    OVENMITT("scene_101_ovenmitt", R.drawable.scene_101_ovenmitt_on, R.drawable.scene_101_ovenmitt_off),
    WHISKEY("scene_103_whisky", R.drawable.scene_103_whisky_on, R.drawable.scene_103_whisky_off),
    CUPCAKE("scene_105_cupcake", R.drawable.scene_105_cupcake_on, R.drawable.scene_105_cupcake_off),
    RECORD("scene_107_record", R.drawable.scene_107_record_on, R.drawable.scene_107_record_off),
    BOOMBOX("scene_109_boombox", R.drawable.scene_109_boombox_on, R.drawable.scene_109_boombox_off),
    BEERS("scene_111_beers", R.drawable.scene_111_beers_on, R.drawable.scene_111_beers_off);

    /**
     * Key in the lookup map. Every constant's API name is distinct, so no constant hides another.
     */
    private String mApiName;
    private int mOnResourceId;
    private int mOffResourceId;
    /**
     * The initializer runs before either constructor body. Constants from the three-argument
     * constructor therefore keep LARGE, while the five-argument constructor overwrites it.
     */
    private PulseRings mPulseRing = PulseRings.LARGE;
    /**
     * Stays at the default false for constants built by the three-argument constructor.
     */
    private boolean mShowGrayRings;

    SceneIcon(String apiName, int onResourceId, int offResourceId) {
        mApiName = apiName;
        mOnResourceId = onResourceId;
        mOffResourceId = offResourceId;
    }

    /**
     * Only this constructor sets the gray-ring flag and the ring size.
     */
    SceneIcon(boolean showGrayRings, String apiName, int onResourceId, int offResourceId, PulseRings pulseRing) {
        mShowGrayRings = showGrayRings;
        mApiName = apiName;
        mOnResourceId = onResourceId;
        mOffResourceId = offResourceId;
        mPulseRing = pulseRing;
    }

    public PulseRings getPulseRing() {
        return mPulseRing;
    }

    public String getApiName() {
        return mApiName;
    }

    public int getOnResource() { return mOnResourceId; }

    public int getOffResource() { return mOffResourceId; }

    /**
     * Example: getResId("scene_relax", false) resolves RELAX and returns scene_001_relax_off. An
     * unknown name returns DEFAULT's scene_023_default_on or scene_023_default_off. Only one
     * branch runs, so the name is looked up once per call.
     */
    public static int getResId(String name, boolean isLightOn) {
        return isLightOn ? get(name).getOnResource() : get(name).getOffResource();
    }

    /**
     * Lookup is exact and case-sensitive, unlike RoomIcon.getRoomIcon, so "Scene_Relax" falls back
     * to DEFAULT.
     */
    public static SceneIcon get(String apiName) {
        if (mMap == null) {
            initializeMapping();
        }

        SceneIcon result = mMap.get(apiName);
        // HashMap.get returns null both for a missing key and for a null apiName, since no null
        // key is stored. Both cases therefore end on DEFAULT.
        if (result != null) {
            return result;
        } else {
            return SceneIcon.DEFAULT;
        }
    }

    private static Map<String, SceneIcon> mMap;

    /**
     * Fills the map from values(). If two constants ever shared an API name, the later one in
     * declaration order would win.
     */
    private static void initializeMapping() {
        mMap = new HashMap<>();
        for (SceneIcon s : SceneIcon.values()) {
            mMap.put(s.mApiName, s);
        }
    }

    public boolean getShowGrayRings() {
        return mShowGrayRings;
    }
}
