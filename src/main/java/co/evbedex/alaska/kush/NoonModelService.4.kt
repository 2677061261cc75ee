package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonLightLevel
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonNightLightMode
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSceneSchedule
import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.model.NoonScheduleOff
import co.evbedex.alaska.model.NoonScheduleOn
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonVacationMode
import co.evbedex.alaska.model.NoonWholeHomeScene
import co.evbedex.alaska.model.NoonWholeHomeSceneSpace
import co.evbedex.alaska.utils.ModelUtils
import javax.inject.Singleton

@Singleton
class NoonModelService {

    companion object {
        @JvmStatic
        private var noonModel: NoonModel = NoonModel()
    }

    /**
     * Applies only the non-null arguments to the stored scene schedule. Nothing happens when the
     * structure or schedule guid is not found.
     */
    fun alterStructureSceneSchedule(structureGuid: String, scheduleGuid: String, isEnabled: Boolean?, scheduleName: String?, scene: NoonScene?, scheduleOff: NoonSchedule?, scheduleOn: NoonSchedule?, daysOfWeek: List<Long>?) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        var shouldNotify = false
        val structureSceneSchedule: NoonSceneSchedule? = ModelUtils.findSceneSchedule(scheduleGuid, structure)
        if(structureSceneSchedule != null) {
            // A field change sets shouldNotify only when the stored value differs, so repeating
            // the same values sends no notification.
            if(isEnabled != null && structureSceneSchedule.enabled != isEnabled) {
                shouldNotify = true
                structureSceneSchedule.enabled = isEnabled
            }
            if(scheduleName != null && structureSceneSchedule.name != scheduleName) {
                shouldNotify = true
                structureSceneSchedule.name = scheduleName
            }
            if(scene != null)
                if(structureSceneSchedule.scene != scene)
                    structureSceneSchedule.scene = scene
            if(scheduleOff != null) {
                // The whole time is compared first. Fields are copied one by one only when the two
                // times differ.
                if(structureSceneSchedule.offTime != scheduleOff) {
                    // A field is overwritten only if the stored time already holds a non-null
                    // value there. A field that is null in the stored schedule is never filled in
                    // here.
                    if(structureSceneSchedule.offTime.hour != null && structureSceneSchedule.offTime.hour != scheduleOff.hour) {
                        shouldNotify = true
                        structureSceneSchedule.offTime.hour = scheduleOff.hour
                    }
                    if(structureSceneSchedule.offTime.minute != null && structureSceneSchedule.offTime.minute != scheduleOff.minute) {
                        shouldNotify = true
                        structureSceneSchedule.offTime.minute = scheduleOff.minute
                    }
                    if(structureSceneSchedule.offTime.relativeTo != null && structureSceneSchedule.offTime.relativeTo != scheduleOff.relativeTo) {
                        shouldNotify = true
                        structureSceneSchedule.offTime.relativeTo
                    }
                    if(structureSceneSchedule.offTime.type != null && structureSceneSchedule.offTime.type != scheduleOff.type) {
                        shouldNotify = true
                        structureSceneSchedule.offTime.type = scheduleOff.type
                    }
                }
            }
            if(scheduleOn != null) {
                if(structureSceneSchedule.onTime != scheduleOn) {
                    if(structureSceneSchedule.onTime.hour != null && structureSceneSchedule.onTime.hour != scheduleOn.hour) {
                        shouldNotify = true
                        structureSceneSchedule.onTime.hour = scheduleOn.hour
                    }
                    if(structureSceneSchedule.onTime.minute != null && structureSceneSchedule.onTime.minute != scheduleOn.minute) {
                        shouldNotify = true
                        structureSceneSchedule.onTime.minute = scheduleOn.minute
                    }
                    if(structureSceneSchedule.onTime.relativeTo != null && structureSceneSchedule.onTime.relativeTo != scheduleOn.relativeTo) {
                        shouldNotify = true
                        structureSceneSchedule.onTime.relativeTo
                    }
                    if(structureSceneSchedule.onTime.type != null && structureSceneSchedule.onTime.type != scheduleOn.type) {
                        shouldNotify = true
                        structureSceneSchedule.onTime.type = scheduleOn.type
                    }
                }
            }
            if(daysOfWeek != null)
                if(structureSceneSchedule.daysOfWeek != daysOfWeek)
                    structureSceneSchedule.daysOfWeek = daysOfWeek
            // All field changes above share one notification.
            if(shouldNotify) {
                notifyChange()
            }
        }
    }

    fun alterVacationMode(structureGuid: String, isEnabled: Boolean?, spaces: ArrayList<NoonSpace>?) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        var shouldNotify = false
        // Vacation mode is created on first use so the writes below have a target. Creating it
        // does not by itself notify.
        if(structure?.vacationMode == null) structure?.vacationMode = NoonVacationMode()
        if(isEnabled != null) {
            // Any non-null isEnabled notifies, even when it matches the stored value.
            shouldNotify = true
            structure?.vacationMode?.enabled = isEnabled;
        }
        if(spaces != null)
            // List != uses equals, so a list with the same spaces in the same order counts as
            // unchanged.
            if(structure?.vacationMode?.spaces != spaces) {
                shouldNotify = true
                structure?.vacationMode?.spaces = spaces;
            }
        if(shouldNotify) {
            notifyChange()
        }
    }

    fun alterNightLight(structureGuid: String, isOn: Boolean?, spaces: ArrayList<NoonSpace>?) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        var shouldNotify = false
        // Night light mode is created on first use. Creating it does not by itself notify.
        if(structure?.nightLightMode == null) structure?.nightLightMode = NoonNightLightMode()
        if(isOn != null) {
            // Unlike vacation mode, this notifies only when the on/off state actually changes.
            if(structure?.nightLightMode?.enabled != isOn) {
                shouldNotify = true
                structure?.nightLightMode?.enabled = isOn;
            }
        }
        if(spaces != null)
            if(structure?.nightLightMode?.spaces != spaces) {
                shouldNotify = true
                structure?.nightLightMode?.spaces = spaces;
            }
        if(shouldNotify) {
            notifyChange()
        }
    }

    fun alterNightLightHours(structureGuid: String, scheduleOn: NoonScheduleOn, scheduleOff: NoonScheduleOff) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        if(structure != null) {
            structure.nightLightMode.scheduleOn = scheduleOn
            structure.nightLightMode.scheduleOff = scheduleOff
            notifyChange()
        }
    }

    //==================================================================================================================
    //		Whole-home scene control functions
    //==================================================================================================================
    fun applyWholeHomeScene(structureGuid: String, sceneGuid: String) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        val wholeHomeScene: NoonWholeHomeScene? = ModelUtils.findWholeHomeSceneInCurrentStructure(structure, sceneGuid)
        if(wholeHomeScene != null)
            for(wholeHomeSceneSpace: NoonWholeHomeSceneSpace in wholeHomeScene.spaces) {
                val targetSpace: NoonSpace? = ModelUtils.findSpaceInStructure(structure, wholeHomeSceneSpace.spaceGuid)
                // A space named by the scene but absent from the structure is skipped, and the
                // loop moves on to the next space.
                if(targetSpace?.guid == wholeHomeSceneSpace.spaceGuid) {
                    // allOff is nullable, so only an explicit true counts. Null falls through to
                    // the scene branch.
                    if(wholeHomeSceneSpace.allOff == true) {
                        targetSpace?.lightsOn = false
                        // Every line in the space is switched off, whatever its current state.
                        targetSpace?.lines?.forEach { it?.lineState = "off" }
                    }
                    else
                        if(wholeHomeSceneSpace.sceneGuid != null) {
                            val targetScene: NoonScene? = ModelUtils.findScene(wholeHomeSceneSpace.sceneGuid, targetSpace)
                            if(targetScene != null) {
                                if(targetScene.guid != null && targetScene.guid.equals(wholeHomeSceneSpace.sceneGuid)) {
                                    for(level: NoonLightLevel? in targetScene.lightLevels) {
                                        // Lines are matched by guid within the target space.
                                        // Levels for lines not in that space are ignored.
                                        val targetLine: NoonLine? = ModelUtils.findLine(level?.line?.guid, targetSpace)
                                        if(targetLine != null) {
                                            targetLine.dimmingLevel =  level!!.value
                                            targetLine.lineState = level.lineState
                                        }
                                    }
                                    // The active scene and lightsOn are set only after every
                                    // matching line has taken its level and state.
                                    targetSpace?.activeScene = targetScene
                                    targetSpace?.lightsOn = true
                                }
                            }
                            else
                                return
                        }
                }
                else
                    continue
            }
        // One notification covers every space changed in the loop.
        notifyChange()
    }

    fun createSceneSchedule(structureGuid: String, schedule: NoonSceneSchedule) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        // The list is created on the first schedule. Nothing checks for an existing guid, so
        // adding the same schedule twice stores it twice.
        if (structure?.sceneSchedules == null) structure?.sceneSchedules = ArrayList<NoonSceneSchedule>()
        structure?.sceneSchedules?.add(schedule)
        notifyChange()
    }

    fun alterSceneScheduleOnOff(structureGuid: String, scheduleGuid: String) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        val schedule = ModelUtils.findSceneSchedule(scheduleGuid, structure)
        if(schedule != null) {
            // This inverts the current flag. Two calls restore the original state.
            schedule.enabled = !schedule.enabled
            notifyChange()
        }
    }

    fun deleteSceneSchedule(structureGuid: String, scheduleGuid: String) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        val schedule: NoonSceneSchedule? = ModelUtils.findSceneSchedule(scheduleGuid, structure)
        if(schedule != null) {
            // remove drops only the first element equal to the found schedule.
            structure?.sceneSchedules?.remove(schedule)
            notifyChange()
        }
    }
}
