/*
 * Holds the state of the setup flow in one shared instance. That state covers the room and
 * subspace being set up, the line and multiway devices being edited, Wi-Fi credentials, a
 * transaction id, the activities to go to next, and several mode flags. getInstance creates the
 * instance on first use, and initInstance replaces it, resetting every field to its default.
 * setCurrentRoomById builds the current Room from a space in the current structure.
 * isAddingDirector reads that room's space to decide whether adding another device depends on the
 * multiple.rds feature.
 */
package co.evbedex.alaska.oobemodel;

import android.util.Log;

import androidx.annotation.Nullable;

import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * This class acts as a singleton model for persisting class data throughout the Setup flow.
 */
public class SetupModel {

    static final String TAG = Tag.make(SetupModel.class);

    public static final String MASTER_DEVICE_GUID = "MasterDeviceGuid";
    public static final String CURRENT_STRUCTURE = "CurrentStructure";
    public static final String ALASKA_PREFS = "ALASKA_PREFS";

    /**
     * Shared by every caller. Replacing it through initInstance discards all earlier settings at
     * once.
     */
    private static SetupModel instance = null;
    private Room currentRoom;
    /**
     * A boxed Boolean, so setIsMultiwayLine can store null and isMultiwayLine would then return
     * null.
     */
    private Boolean isMultiway = false;
    private boolean isEditingExistingLine = false; // Keep track of if an existing line is being edited
    private Class<?> originActivityClass;
    private Class<?> activityAfterWifi;
    private boolean isAddingDirector;
    private boolean isEditingExistingRoom;
    private boolean isBaseDimmable = true;

    private String mWiFiSsid;
    private String mWiFiPassword;
    private UUID transactionId;

    @Nullable
    private String currentSubspace;
    @Nullable
    private String currentLine = null;
    // Keep track of devices in multiway line group
    private List<String> devicesInMultiway = new LinkedList<>();

    private boolean showLightRequiredModal = false;

    private SetupModel() {

    }

    /**
     * Replaces any existing instance, so calling it starts a fresh setup with all defaults.
     */
    public static void initInstance() {
        instance = new SetupModel();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, until
     * initInstance replaces it.
     */
    public static SetupModel getInstance() {
        if (instance == null) {
            initInstance();
        }

        return instance;
    }

    /**
     * @return the selected room to Setup
     * Returns a null if no room is selected
     */
    public Room getCurrentRoom() {
        return currentRoom;
    }

    /**
     * Set current room
     * @param currentRoom the room to Setup, or null to clear it
     */
    public void setCurrentRoom(Room currentRoom) {
        this.currentRoom = currentRoom;
    }

    public Boolean isMultiwayLine() {
        return isMultiway;
    }

    public void setIsMultiwayLine(Boolean isMultiwayLine) {
        isMultiway = isMultiwayLine;
    }

    @Nullable
    public String getCurrentSubspace() {
        return currentSubspace;
    }

    public void setCurrentSubspace(@Nullable String currentSubspace) {
        this.currentSubspace = currentSubspace;
    }

    public void clearCurrentRoom() {
        setCurrentRoom(null);
    }

    /**
     * The origin activity is cleared even when the id is then rejected. A null or empty id leaves
     * currentRoom null. An id with no matching space also leaves it null, after logging an error.
     * Otherwise the new Room takes the space's name and type, and the given id becomes its UUID.
     */
    public void setCurrentRoomById(String id) {
        // reset the origin activity whenever the room changes
        setOriginActivityClass(null);

        if (id == null || id.isEmpty()) {
            currentRoom = null;
        } else {
            NoonSpace space = ModelUtils.findSpaceInCurrentStructure(id);
            if (space == null) {
                Log.e(TAG, "Expected space not found in Model!");
                currentRoom = null;
            } else {
                Room room = new Room(space.getName(), space.getType());
                room.setUuid(id);
                setCurrentRoom(room);
            }
        }
    }

    public Class<?> getOriginActivityClass() {
        return originActivityClass;
    }

    public void setOriginActivityClass(Class<?> originActivityClass) {
        this.originActivityClass = originActivityClass;
    }

    public Class<?> getActivityAfterWifi() {
        return activityAfterWifi;
    }

    public void setActivityAfterWifi(Class<?> activityAfterWifi) {
        this.activityAfterWifi = activityAfterWifi;
    }

    /**
     * Previous WiFi name which the user added.
     *
     * @return WiFi SSID
     */
    public String getWiFiSsid() {
        return mWiFiSsid;
    }

    /**
     * Strips one pair of surrounding double quotes, so "\"Home\"" is stored as Home. An SSID
     * without quotes on both ends, or null, is stored as given.
     */
    public void setWiFiSsid(String ssid) {
        mWiFiSsid = ssid;
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            mWiFiSsid = ssid.substring(1, ssid.length()-1);
        }
    }

    /**
     * Previous WiFi password which the user added.
     *
     * @return WiFi pw
     */
    public String getWiFiPassword() {
        return mWiFiPassword;
    }

    public void setWiFiPassword(String wiFiPassword) {
        mWiFiPassword = wiFiPassword;
    }

    public UUID getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(UUID transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Needs currentRoom to be set, because its UUID is read. When the space already has one or
     * more devices, the stored flag only counts if the multiple.rds feature is on. For example, a
     * space with 2 devices, the flag true and the feature off gives false. With no devices, or no
     * space found, the stored flag is returned as is.
     */
    public boolean isAddingDirector() {
        boolean multipleRDS = KushHelper.getInstance().hasFeature("multiple.rds");

        // If the space already has a device, adding another one needs the multiple.rds feature.
        NoonSpace currentSpace = ModelUtils.findSpace(currentRoom.getUuid());
        if (currentSpace != null && currentSpace.getDevices().size() >= 1) {
            return multipleRDS && isAddingDirector;
        } else {
            return isAddingDirector;
        }
    }

    /** Kotlin reads and writes this as the property addingDirector. */
    public boolean getAddingDirector() {
        // Delegates to isAddingDirector, so Kotlin callers get the feature-gated result rather
        // than the raw field.
        return isAddingDirector();
    }

    public void setAddingDirector(boolean addingDirector) {
        isAddingDirector = addingDirector;
    }

    public List<String> getDevicesInMultiway() {
        // Returns the model's own list, so callers add devices to it directly, and
        // clearDevicesInMultiway empties that same list in place.
        return devicesInMultiway;
    }

    @Nullable
    public String getCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(@Nullable String currentLine) {
        this.currentLine = currentLine;
    }

    public void clearDevicesInMultiway() {
        devicesInMultiway.clear();
    }

    public boolean isEditingExistingRoom() {
        return isEditingExistingRoom;
    }

    public void setEditingExistingRoom(boolean editingExistingRoom) {
        isEditingExistingRoom = editingExistingRoom;
    }

    public boolean isBaseDimmable() {
        return isBaseDimmable;
    }

    public void setIsBaseDimmable(boolean dimmable) {
        isBaseDimmable = dimmable;
    }

    public boolean isEditingExistingLine() {
        return isEditingExistingLine;
    }

    /** Kotlin reads and writes this as the property editingExistingLine. */
    public boolean getEditingExistingLine() {
        // Returns the same field as isEditingExistingLine.
        return isEditingExistingLine;
    }

    public void setEditingExistingLine(boolean editingExistingLine) {
        isEditingExistingLine = editingExistingLine;
    }

    public boolean shouldShowLightRequiredModal() {
        return showLightRequiredModal;
    }

    public void setShowLightRequiredModal(boolean showLightRequiredModal) {
        this.showLightRequiredModal = showLightRequiredModal;
    }
}
