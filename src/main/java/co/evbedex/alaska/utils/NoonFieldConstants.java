/*
 * Holds public static string keys that spell field names exactly as they appear in the data,
 * mostly in camelCase and some in hyphenated form. The fields are not final, so any code can
 * reassign a key, and every later reader then sees the new value.
 */
package co.evbedex.alaska.utils;

public class NoonFieldConstants {
    public static String LIGHT_CONFIG_MODIFIED = "lightingConfigModified";
    public static String SCENE_SCHEDULE_ENABLED = "enabled";
    public static String MODE = "mode";
    public static String STRUCTURE_VACATION = "vacationMode";
    public static String STRUCTURE_NIGHTLIGHT = "nightLightMode";
    public static String LIGHTS_ON = "lightsOn";
    public static String ACCOUNT_INVITE = "accountInvitations";
    public static String CHILDREN = "children";
    public static String GRANTS = "grants";
    public static String ACCEPTED = "accepted";
    public static String TRANSFER = "transfer";
    public static String STRUCTURE_DELETED = "deleted";
    /**
     * Has the same value as STATE, so a lookup or comparison with either key matches the same
     * field and the two cannot be told apart by value.
     */
    public static String OUTGOING_INVITE_STATE = "state";
    public static String LIGHTS_BULB_QTY = "bulbQuantity";
    public static String LINE_STATE = "lineState";
    /**
     * Same value as the key "lights" would have anywhere else; it is not prefixed with "line".
     */
    public static String LINE_LIGHTS = "lights";
    public static String ACTIVE_SCENE = "activeScene";
    public static String IS_ONLINE = "isOnline";
    public static String DISPLAY_NAME = "displayName";
    public static String SOFTWARE_VERSION = "softwareVersion";
    public static String HARDWARE_VERSION = "hardwareVersion";
    public static String DEVICE_BATTERY = "batteryLevel";
    public static String DEVICE_APRSSI = "aprssi";
    /**
     * From here through DEVICE_ELVIS_CAPABILITY_AVAILABLE the keys are hyphenated rather than
     * camelCase, so they must be matched exactly as written; converting them to camelCase would
     * stop them matching.
     */
    public static String DEVICE_SCENE_OTA_VERSION = "scene-ota-version";
    public static String DEVICE_WHOLE_HOME_SCENE_COUNT = "whole-home-scene-count";
    public static String DEVICE_WHOLE_HOME_REQUEST = "whole-home-request";
    public static String DEVICE_WHOLE_HOME_STATE = "whole-home-state";
    public static String DEVICE_MAX_SPACE_SCENES = "max-room-scenes";
    public static String DEVICE_GRID_VIEW = "grid-view";
    public static String DEVICE_HUE_CONTROL = "basic-hue-control";
    public static String DEVICE_EXT_TOF_REPORTING = "extension-tof-reporting";
    public static String DEVICE_ELVIS_CAPABILITY_AVAILABLE = "elvis-capability-available";
    /**
     * Plain camelCase again; unlike the hyphenated keys above it, it is not spelled with a dash.
     */
    public static String DEVICE_CAPABILITIES = "capabilities";
    public static String SCENES_ALLOWED = "scenesAllowed";
    public static String SCENES = "scenes";
    public static String DIMMING_ALLOWED = "dimmingAllowed";
    public static String DIMMING_LEVEL = "dimmingLevel";
    /**
     * Shared with OUTGOING_INVITE_STATE, which has the same string "state".
     */
    public static String STATE = "state";
    public static String TYPE = "type";
    public static String BULB_TYPE = "bulbType";
    public static String MASTER = "master";
    public static String MULTIWAY_MASTER = "multiwayMaster";
    public static String STRUCTURE_SPACES = "spaces";
    public static String STRUCTURES = "structures";
    public static String SAMPLING_STATE = "currentSamplingState";
    public static String OTA_INSTALL_STATE = "otaInstallState";
    public static String PERCENT_DOWNLOADED = "percentDownloaded";
    public static String STRUCTURE_ICON = "icon";
    public static String ACTUAL_LINES_GUID = "actualLinesGuid";
    public static String ACTUAL_SCENES_GUID = "actualScenesGuid";
    public static String EXPECTED_LINES_GUID = "expectedLinesGuid";
    public static String EXPECTED_SCENES_GUID = "expectedScenesGuid";
    /**
     * The value is spelled "activeSceneSchedule", not like the constant name, so use the value
     * when matching.
     */
    public static String ACTIVE_SCENE_SCENEDULE = "activeSceneSchedule";
    public static String DEVICES = "devices";
    public static String USERS = "users";
    /**
     * The key name says valid user, but the string it holds is "emailValid".
     */
    public static String USER_VALID = "emailValid";
}
