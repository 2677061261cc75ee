package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonActiveSceneSchedule
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonOtaState
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.ModelUtils
import javax.inject.Singleton

/**
 * All state is in the companion's noonModel, so every instance works on the same model.
 */
@Singleton
class NoonModelService {

    companion object {
        /**
         * The single model every method here reads and mutates. It lives in the companion, so all
         * instances share it.
         */
        var noonModel = NoonModel()
    }

    /**
     * Set the given scene as the active scene of the given space and apply its light levels to all
     * matching lines in the space. When the space is not on, the lines are switched off instead.
     * @param spaceGuid The guid of the space having it's scene changed
     * @param sceneGuid The guid of the new scene for the space
     * @param isOn Whether or not the space is "on"; lines are switched off when it is not
     */
    fun toggleScene(spaceGuid: String?, sceneGuid: String?, isOn: Boolean, isModified: Boolean) {
        // Find the space
        val space: NoonSpace = ModelUtils.findSpace(spaceGuid) ?: return

        // Find the active scene
        val activeScene: NoonScene = ModelUtils.findScene(sceneGuid, space) ?: return

        // Update space values
        space.lightsOn = isOn
        // The space records the scene even if none of its lines match the scene's light levels.
        space.activeScene = activeScene
        space.lightingConfigModified = isModified

        // Find and update each relevant line with the active scene
        if (activeScene.lightLevels != null) {
            for (lightLevel in activeScene.lightLevels!!) {
                // Find the matching line
                val line: NoonLine? = ModelUtils.findLine(lightLevel.line?.guid, space)
                if (line != null) {
                    // Off spaces still copy the scene's dimming level, so the line keeps the
                    // scene's level and only its state reads "off".
                    line.lineState = if (isOn) lightLevel.lineState else "off"
                    line.dimmingLevel = lightLevel.value
                }
            }
        }

        // Notify
        notifyChange()
    }

    /**
     * Alters viper space active scene
     */
    fun alterViperSpaceActiveScene(spaceGuid: String, activeSceneGuid: String) {
        // Get viper space
        val viperSpace: NoonSpace = spaceGuid.let { ModelUtils.findSpace(it, noonModel) } ?: return

        // Find the active scene
        val activeScene: NoonScene = ModelUtils.findScene(activeSceneGuid, viperSpace) ?: return

        // Update space values
        viperSpace.activeScene = activeScene

        // Notify
        notifyChange()
    }

    /**
     * Alter space active scene without update
     * This will only update the active scene on the model, without applying it to any lines
     */
    fun alterSpaceActiveSceneWithoutUpdate(spaceGuid: String, activeScene: NoonScene, lightsOn: Boolean) {
        val space: NoonSpace = spaceGuid.let { ModelUtils.findSpace(it, noonModel) } ?: return

        // This changes only the model and sends no notification; callers that need listeners
        // updated must notify themselves.
        space.activeScene = activeScene
        space.lightingConfigModified = false
        // A directly chosen scene replaces any scene schedule and resets the modified flag.
        space.activeSceneSchedule = null
    }

    /**
     * Alter whether or not space should display modified config or not
     * @param spaceGuid the space to update
     * @param isModified should this space be showing modified data or not
     */
    fun alterSpaceLightConfigModified(spaceGuid: String, isModified: Boolean) {
        val space: NoonSpace = ModelUtils.findSpace(spaceGuid) ?: return

        // Keep track of if we need to notify
        var shouldNotify = false

        // The null check makes the first assignment always notify. After that, notifyChange fires
        // only when the value actually flips.
        if (space.lightingConfigModified == null || space.lightingConfigModified != isModified) {
            space.lightingConfigModified = isModified
            shouldNotify = true
        }

        // Notify
        if (shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Alter a scene schedule
     */
    fun alterSpaceActiveSceneSchedule(spaceGuid: String, sceneSchedule: NoonActiveSceneSchedule?) {
        // Get viper space
        val viperSpace: NoonSpace = spaceGuid.let { ModelUtils.findSpace(it, noonModel) } ?: return

        // Update space values
        viperSpace.activeSceneSchedule = sceneSchedule

        // Notify
        notifyChange()
    }

    /**
     * Delete the smart bulb line from the space
     * @param spaceGuid The space guid to delete from
     * @param lineGuid The guid of the smart bulb's line to delete
     */
    fun deleteSmartBulbLine(structureGuid: String, spaceGuid: String, lineGuid: String) {
        // Get the structure
        val structure: NoonStructure = ModelUtils.findStructure(structureGuid, noonModel) ?: return

        // Get the space
        val space: NoonSpace = ModelUtils.findSpaceInStructure(structure, spaceGuid) ?: return

        // Get the line
        val line: NoonLine = ModelUtils.findLine(lineGuid, space) ?: return

        // Delete the line
        space.lines.remove(line)

        // Trigger
        notifyChange()
    }

    /**
     * Create a new device. If a device with this guid already exists, update instead
     * @param device The new device object to create
     * @param spaceGuid The space it should be added to
     */
    fun createDevice(device: NoonDevice, spaceGuid: String) {
        // Get the space
        val space: NoonSpace = spaceGuid.let { ModelUtils.findSpace(it, noonModel) } ?: return

        // Check if the device already exists
        val existingDevice: NoonDevice? = ModelUtils.findDevice(device.guid, noonModel)
        // The device is looked up across the whole model, not just this space. If it already
        // exists, it is updated where it is and never added to this space.
        if (existingDevice != null) {
            // Check all sparsely populated device properties and only update if new
            alterDevice(device, existingDevice.line, existingDevice.type, existingDevice.name, existingDevice.displayName, existingDevice.isOnline, existingDevice.scenesAllowed, existingDevice.currentSamplingState, existingDevice.dimmingAllowed)

            // Check ota related properties
            if (device.expectedLinesGuid != null && (existingDevice.expectedLinesGuid == null || device.expectedLinesGuid != existingDevice.expectedLinesGuid)) {
                existingDevice.expectedLinesGuid = device.expectedLinesGuid
            }
            if (device.actualLinesGuid != null && (existingDevice.actualLinesGuid == null || device.actualLinesGuid != existingDevice.actualLinesGuid)) {
                existingDevice.actualLinesGuid = device.actualLinesGuid
            }
            if (device.softwareVersion != null && (existingDevice.softwareVersion == null || device.softwareVersion != existingDevice.softwareVersion)) {
                existingDevice.softwareVersion = device.softwareVersion
            }
            // Unlike the fields above, this is written whenever a value is present, even if
            // unchanged.
            if (device.expectedSoftwareVersion != null) {
                existingDevice.expectedSoftwareVersion = device.expectedSoftwareVersion
            }

            // Trigger
            notifyChange()
            // Stops here so an existing device is never added a second time.
            return
        }

        // Add the new device to the space
        space.devices.add(device)

        // If the device does not have a type and is the first device we're adding, assign a default type to it
        if (space.devices.size == 1 && device.type == null) {
            // The size is checked after the add, so a size of 1 means the space had no devices
            // before. For example, an empty space plus this device gives 1, and an untyped device
            // gets the default.
            device.type = "sativa"
        }

        // Trigger
        notifyChange()
    }

    fun deleteDevice(structureGuid: String, spaceGuid: String, deviceGuid: String?) {
        // Get the structure
        val structure: NoonStructure = ModelUtils.findStructure(structureGuid, noonModel) ?: return

        // Get the space
        val space: NoonSpace = ModelUtils.findSpaceInStructure(structure, spaceGuid) ?: return

        // Get the device
        val device: NoonDevice = ModelUtils.findDevice(deviceGuid, space) ?: return

        // Get the line associated with this device and delete it
        val lineGuid: String? = device.line?.guid
        // The device's line is removed from the space before the device itself, so the lightsOn
        // recompute below only sees the remaining lines.
        if (lineGuid != null) {
            val line = ModelUtils.findLine(lineGuid, space)
            if (line != null) {
                deleteLine(spaceGuid, line.guid!!)
            }
        }

        // Delete the device
        space.devices.remove(device)

        // Update the space: lights are on if any line that is not marked as not remote controllable is on
        space.lightsOn = false
        // Recomputed after the device and its line are gone. A null remoteControllable counts as
        // controllable, so only lines explicitly marked false are ignored. return@forEach only
        // skips to the next line rather than ending the loop, which is harmless because the flag
        // is only ever raised to true.
        space.lines?.forEach { line ->
            if (line?.remoteControllable != false) {
                if (line?.lineState == "on") {
                    space.lightsOn = true
                    return@forEach
                }
            }
        }

        // Trigger
        notifyChange()
    }

    /**
     * Alter a device, only updating the properties that are passed.
     * The line is altered on the stored device with the same guid.
     * @param device the device to be updated
     * @param line the new line
     * @param type the new type
     * @param name the new name
     * @param displayName the new displayName
     * @param isOnLine whether the device is online or not
     * @param areScenesAllowed whether scenes are allowed on device
     * @param samplingState the current sampling state
     * @param isDimmingAllowed whether dimming is allowed
     */
    fun alterDevice(device: NoonDevice, line: NoonLine?, type: String?, name: String?, displayName: String?, isOnLine: Boolean?, areScenesAllowed: Boolean?, samplingState: String?, isDimmingAllowed: Boolean?) {
        // Get the device
        val foundDevice: NoonDevice = ModelUtils.findDevice(device.guid, noonModel) ?: return

        // Set only by fields that changed, so a call that changes nothing fires no notification.
        var shouldNotify = false

        // Alter the line if passed
        if (line != null) {
            if (foundDevice.line == null) {
                // With no line stored yet, the passed object itself becomes the device's line;
                // later calls then copy fields into it.
                foundDevice.line = line
                shouldNotify = true
            } else {
                // The existing line object is updated field by field rather than replaced, so
                // anything already holding this line sees the new values. Each field is compared
                // first so that notifyChange fires only on a real difference.
                if (foundDevice.line?.guid != line.guid) {
                    foundDevice.line?.guid = line.guid
                    shouldNotify = true
                }
                if (foundDevice.line?.bulbType != line.bulbType) {
                    foundDevice.line?.bulbType = line.bulbType
                    shouldNotify = true
                }
                if (foundDevice.line?.remoteControllable != line.remoteControllable) {
                    foundDevice.line?.remoteControllable = line.remoteControllable
                    shouldNotify = true
                }
                if (foundDevice.line?.displayName != line.displayName) {
                    foundDevice.line?.displayName = line.displayName
                    shouldNotify = true
                }
                if (foundDevice.line?.lineState != line.lineState) {
                    foundDevice.line?.lineState = line.lineState
                    shouldNotify = true
                }
                if (foundDevice.line?.multiwayMaster != line.multiwayMaster) {
                    foundDevice.line?.multiwayMaster = line.multiwayMaster
                    shouldNotify = true
                }
            }
        }

        // Alter the type if passed
        if (type != null) {
            device.type = type
            shouldNotify = true
        }

        // Alter the name if passed
        if (name != null) {
            device.name = name
            shouldNotify = true
        }

        // Alter the display name if passed and not already set
        if (displayName != null) {
            // An existing display name is never overwritten. Only a device without one takes the
            // passed value.
            if (device.displayName == null && device.displayName != displayName) {
                device.displayName = displayName
                shouldNotify = true
            }
        }

        // Alter the isOnLine if passed, or just update if it hasn't been set
        if (isOnLine != null) {
            // A passed value that differs, including a change from null, is stored and reported.
            // An equal value causes no notification.
            if (device.isOnline != isOnLine) {
                device.isOnline = isOnLine
                shouldNotify = true
            } else if (device.isOnline == null) {
                device.isOnline = isOnLine
                shouldNotify = true
            }
        }

        // Alter the areScenesAllowed if passed
        if (areScenesAllowed != null && device.scenesAllowed != areScenesAllowed) {
            device.scenesAllowed = areScenesAllowed
            notifyMatchingGuidsChange()
        }

        // Alter currentSamplingState if passed
        if (samplingState != null && (device.currentSamplingState == null || device.currentSamplingState != samplingState)) {
            device.currentSamplingState = samplingState
            shouldNotify = true
        }

        // Alter isDimmingAllowed if passed
        if (isDimmingAllowed != null && device.dimmingAllowed != isDimmingAllowed) {
            device.dimmingAllowed = isDimmingAllowed
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Alter the device with the given guid, only updating the properties that are passed
     * @param deviceGuid the device to be updated
     * @param line the new line
     * @param type the new type
     * @param name the new name
     * @param displayName the new displayName
     * @param isOnLine whether the device is online or not
     * @param areScenesAllowed whether scenes are allowed on device
     * @param samplingState the current sampling state
     * @param isDimmingAllowed whether dimming is allowed
     */
    fun alterDevice(deviceGuid: String, line: NoonLine?, type: String?, name: String?, displayName: String?, isOnLine: Boolean?, areScenesAllowed: Boolean?, samplingState: String?, isDimmingAllowed: Boolean?) {
        // Unlike the other overload, most fields here are assigned whenever they are passed,
        // without comparing to the stored value.
        var shouldNotify = false

        // Get the device
        val foundDevice: NoonDevice = ModelUtils.findDevice(deviceGuid, noonModel) ?: return

        // Alter the line if passed
        if (line != null) {
            // Unlike the other overload, this replaces the line object wholesale and notifies even
            // if nothing differs.
            foundDevice.line = line
            shouldNotify = true
        }

        // Alter the type if passed
        if (type != null) {
            foundDevice.type = type
            shouldNotify = true
        }

        // Alter the name if passed
        if (name != null) {
            foundDevice.name = name
            shouldNotify = true
        }

        // Alter the display name if passed and not already set
        if (displayName != null) {
            // As in the other overload, a display name that is already set is kept.
            if (foundDevice.displayName == null && foundDevice.displayName != displayName) {
                foundDevice.displayName = displayName
                shouldNotify = true
            }
        }

        // Alter the isOnLine if passed
        if (isOnLine != null && foundDevice.isOnline != isOnLine) {
            foundDevice.isOnline = isOnLine
            shouldNotify = true
        }

        // Alter the areScenesAllowed if passed
        if (areScenesAllowed != null && foundDevice.scenesAllowed != areScenesAllowed) {
            // Here a scenes-allowed change is reported through notifyChange, not
            // notifyMatchingGuidsChange.
            foundDevice.scenesAllowed = areScenesAllowed
            shouldNotify = true
        }

        // Alter currentSamplingState if passed
        if (samplingState != null && (foundDevice.currentSamplingState == null || foundDevice.currentSamplingState != samplingState)) {
            foundDevice.currentSamplingState = samplingState
            shouldNotify = true
        }

        // Alter isDimmingAllowed if passed
        if (isDimmingAllowed != null && foundDevice.dimmingAllowed != isDimmingAllowed) {
            foundDevice.dimmingAllowed = isDimmingAllowed
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Alter whether or not scenes are allowed for this device
     */
    fun alterDeviceScenesAllowed(structureGuid: String, spaceGuid: String, deviceGuid: String, areScenesAllowed: Boolean?) {
        // Get the structure
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)

        // Get the space
        val space: NoonSpace = ModelUtils.findSpaceInStructure(structure, spaceGuid) ?: return

        // Get the device
        val device: NoonDevice = ModelUtils.findDevice(deviceGuid, space) ?: return

        // Update as needed
        if (device.scenesAllowed == null || device.scenesAllowed != areScenesAllowed) {
            // A null argument clears a stored value. When both are null, the null check still
            // passes, so the listener fires with no change.
            device.scenesAllowed = areScenesAllowed

            notifyMatchingGuidsChange()
        }
    }

    /**
     * Alter a device with ota related properties
     * @param device the device to be updated
     * @param expectedLinesGuid the expected line guid
     * @param actualLinesGuid the actual line guid
     */
    fun alterDeviceLineGuids(device: NoonDevice, expectedLinesGuid: String?, actualLinesGuid: String?) {
        var shouldNotify = false

        // Any non-null argument triggers notification even if it equals the stored guid.
        if (expectedLinesGuid != null) {
            device.expectedLinesGuid = expectedLinesGuid
            shouldNotify = true
        }

        if (actualLinesGuid != null) {
            device.actualLinesGuid = actualLinesGuid
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyMatchingGuidsChange()
        }
    }

    /**
     * Alter a device with scene related properties
     * @param device the device to be updated
     * @param expectedScenesGuid the expected scenes guid
     * @param actualScenesGuid the actual scenes guid
     */
    fun alterDeviceSceneGuids(device: NoonDevice, expectedScenesGuid: String?, actualScenesGuid: String?) {
        var shouldNotify = false

        // Any non-null argument triggers notification even if it equals the stored guid.
        if (expectedScenesGuid != null) {
            device.expectedScenesGuid = expectedScenesGuid
            shouldNotify = true
        }

        if (actualScenesGuid != null) {
            device.actualScenesGuid = actualScenesGuid
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyMatchingGuidsChange()
        }
    }

    /**
     * Alter a device with OTA Percent Downloaded
     * @param device the device to be updated
     * @param percentDownloaded
     */
    fun alterDeviceOTAPercentDownloaded(device: NoonDevice, percentDownloaded: Double?) {
        // Only update the OTA state if it already exists
        if (device.otaState != null) {
            // Progress updates never notify. They are dropped until alterDeviceOTAInstallState has
            // created an OTA state.
            device.otaState?.percentDownloaded = percentDownloaded
        }
    }

    /**
     * Alter a devices OTA Install State
     * @param device the device to be updated
     * @param installState the new install state
     */
    fun alterDeviceOTAInstallState(device: NoonDevice, installState: String?) {
        var shouldNotify = false

        if (installState != null) {
            // If we don't have an existing OTA state yet create a new one
            if (device.otaState == null) {
                // Creates the OTA state on the first install state, so that later
                // percent-downloaded updates have somewhere to land.
                device.otaState = NoonOtaState()
            }

            // Notifies only when the install state changes. A null argument leaves everything
            // untouched.
            if (device.otaState?.installState == null || device.otaState?.installState != installState) {
                device.otaState?.installState = installState
                shouldNotify = true
            }
        }

        if (shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Set a device as a master for it's space
     * @param device the device we want to set as a master
     * @param guid the guid of the designated master device for this space
     */
    fun alterDeviceMaster(device: NoonDevice, guid: String) {
        var shouldNotify = false
        // This only ever sets the flag to true. A device whose guid does not match, or that was
        // master before, is left as it is.
        if (device.guid == guid && (device.isMaster == null || device.isMaster != true)) {
            device.isMaster = true
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyChange()
        }
    }

}
