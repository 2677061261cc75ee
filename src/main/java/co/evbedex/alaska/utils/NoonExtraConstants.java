package co.evbedex.alaska.utils;

/**
 * Keys for Intent extras and stored values; sender and receiver must use the same string, so the
 * values, not the field names, are what must stay stable.
 */
public class NoonExtraConstants {
    //Prevent instantiation
    private NoonExtraConstants() {

    }

    //This is used to associate the light json with the light object
    public static final String EXTRA_LIGHT = "extra_light";

    //Scheduling constants
    public static final String EXTRA_SCENE_SCHEDULE_GUID = "extra_scene_schedule_guid";

    //This is used to associate the guid of the json with the intent
    public static final String EXTRA_LIGHT_GUID = "extra_light_guid";

    //Using this to launch DeviceControlActivity
    public static final String EXTRA_DEVICE = "extra_device";

    //This is used to associate the guid of the json with the intent
    public static final String EXTRA_DEVICE_GUID = "extra_device_guid";

    //neeeded for update scene request from SceneSchedule activity
    public static final String KEY_DELETED_SCENE_INDEX = "key_deleted_scene_index";
    public static final String KEY_ACTIVE_SCENE_GUID = "key_active_scene_guid";

    //This is used to associate the line json with the line object
    public static final String EXTRA_LINE = "extra_line";
    public static final String EXTRA_LINE_LIST = "extra_line_list";

    //This is used to associate the guid of the json with the intent
    public static final String EXTRA_LINE_GUID = "extra_line_guid";

    //This is using to launch RoomControlActivity
    public static final String EXTRA_SPACE = "extra_space";

    //This is used to associate the guid of the json with the intent
    public static final String EXTRA_SPACE_GUID = "extra_space_guid";

    /**
     * These values are upper case, unlike the snake-case keys above; the value is what gets
     * matched, so renaming a field is fine but changing its value is not.
     */
    public static final String EXTRA_WHOLE_HOME_SCENE = "EXTRA_WHOLE_HOME_SCENE";
    public static final String EXTRA_WHOLE_HOME_SCENE_GUID = "EXTRA_WHOLE_HOME_SCENE_GUID";
    public static final String EXTRA_ORIGIN_ACTIVITY = "EXTRA_ORIGIN_ACTIVITY";

    //Telemetry Event keys
    public static final String BaseHomeControlSettingsActivity = "BaseHomeControlSettingsActivity";
    public static final String Schedule_Settings = "Schedule_Settings";
    public static final String Home_Activity = "Home_Activity";

    //Push notifications
    public static final String PUSH_NOTIFICATIONS = "PUSH_NOTIFICATIONS";
    public static final String PUSH_NOTIFICATIONS_SENT_TO_KUSH = "PUSH_NOTIFICATIONS_SENT_TO_KUSH";

    public static final String EXTRA_SENT_EMAIL = "EXTRA_SENT_EMAIL";
    public static final String EXTRA_EDIT_EXISTING_WHOLE_HOME_SCENE = "EXTRA_EDIT_EXISTING_WHOLE_HOME_SCENE";
    public static final String EXTRA_ACCESS_REMOVED = "EXTRA_ACCESS_REMOVED";
    public static final String EXTRA_STRUCTURE_GUID = "EXTRA_STRUCTURE_GUID";
    public static final String EXTRA_EDITING_STRUCTURE = "EXTRA_EDITING_STRUCTURE";

    /**
     * Short "lon"/"lat" keys, distinct from the HOME_LOCATION_* preference file names below.
     */
    public static final String home_lon = "lon";
    public static final String home_lat = "lat";
    /**
     * Must equal the preference file names used by LocationUtils; changing either value makes
     * previously stored home coordinates unreadable.
     */
    public static final String HOME_LOCATION_LAT = "HOME_LOCATION_LAT";
    public static final String HOME_LOCATION_LON = "HOME_LOCATION_LON";

    public static final String extraNoonSchedule = "extraNoonSchedule";


}
