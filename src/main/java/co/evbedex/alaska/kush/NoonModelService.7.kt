package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonArea
import co.evbedex.alaska.model.NoonBulbChange
import co.evbedex.alaska.model.NoonCreateSceneResponse
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonExternalDevice
import co.evbedex.alaska.model.NoonLight
import co.evbedex.alaska.model.NoonLightLevel
import co.evbedex.alaska.model.NoonLightLevelRequest
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonMultiwayMaster
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.utils.ModelUtils
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Excerpt of NoonModelService: this part holds the methods that change the
// device, line, light and scene data of the cached model and then notify listeners.
// Members used here but declared elsewhere in the class:
//   private fun notifyChange()
//   fun alterLinesInStructure(noonModel: NoonModel)
@Singleton
class NoonModelService {

    /**
     * The model lives in the companion object, so every instance of this service reads and changes
     * the same cached model in place.
     */
    companion object {
        private var noonModel = NoonModel()
    }

    fun alterDeviceSofwareVersion(deviceGuid: String, fw: String?, expectedFW: String?) {

        var device : NoonDevice = ModelUtils.findDevice(deviceGuid, noonModel) ?: return
        var dirty = false

        // Version strings are compared for equality only, so a lower version still replaces a
        // higher one.
        if (fw != null && ((device.softwareVersion == null) || (device.softwareVersion != fw))) {
            device.softwareVersion = fw
            dirty = true
        }

        if (expectedFW != null && ((device.expectedSoftwareVersion == null) || (device.expectedSoftwareVersion != expectedFW))) {
            device.expectedSoftwareVersion = expectedFW
            dirty = true
        }

        if (dirty) notifyChange()
    }

    fun alterDeviceHardwareVersion(deviceGuid: String, version: String?) {

        var device : NoonDevice = ModelUtils.findDevice(deviceGuid, noonModel) ?: return

        if (version != null && ((device.hardwareRevision == null) || (device.hardwareRevision != version))) {
            device.hardwareRevision = version
            notifyChange()
        }

    }

    fun alterDeviceDisplayName(deviceGuid: String, newName: String) {

        var device : NoonDevice = ModelUtils.findDevice(deviceGuid, noonModel) ?: return

        if (device.displayName == null || device.displayName != newName) {
            device.displayName = newName
            notifyChange()
        }
    }

    fun createLine(newLine: NoonLine, spaceGuid: String){

        val space = ModelUtils.findSpace(spaceGuid, noonModel) ?: return

        // The list is created on first use. A line with a guid that is already present is added
        // again.
        if (space.lines == null) space.lines = ArrayList()
        space.lines.add(newLine)

        notifyChange()
    }

    /**
     * A null argument means "leave unchanged". Listeners are notified once, and only if at least
     * one field was written.
     */
    fun alterLine(lineGuid: String, lineState: String? = null, isRemoteControllable: Boolean? = null, dimmingLevel: Long? = null, bulbType: String? = null, lights: ArrayList<NoonLight>? = null, externalDevices: ArrayList<NoonExternalDevice>? = null, multiwayMaster: NoonMultiwayMaster? = null) {
        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return
        var dirty = false

        // This checks remoteControllable before it is updated below. A call that sets a state and
        // turns remote control off in one go still applies the state.
        if (lineState != null && (line.remoteControllable == null || line.remoteControllable == true)) {

            line.lineState = lineState
            dirty = true
        }

        if (isRemoteControllable != null && (line.remoteControllable == null || line.remoteControllable != isRemoteControllable)) {

            line.remoteControllable = isRemoteControllable
            dirty = true
        }

        // The dimming level and the line state mark the model dirty even when the value is
        // unchanged, so such calls always notify.
        if (dimmingLevel != null) {

            line.dimmingLevel = dimmingLevel
            dirty = true
        }

        if (bulbType != null && (line.bulbType == null || line.bulbType != bulbType)) {

            line.bulbType = bulbType
            dirty = true
        }

        if (lights != null && (line.lights == null || line.lights != lights)) {

            line.lights = lights
            dirty = true
        }

        if (externalDevices != null && (line.externalDevices == null || line.externalDevices != externalDevices)) {

            line.externalDevices = externalDevices
            dirty = true
        }

        if (multiwayMaster != null && (line.multiwayMaster == null || line.multiwayMaster != multiwayMaster)) {

            line.multiwayMaster = multiwayMaster
            dirty = true
        }

        if (dirty) notifyChange()
    }

    fun alterViperLineState(lineGuid : String, lineState: String) {

        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return

        if (line.lineState != lineState) {
            line.lineState = lineState
            notifyChange()
        }

    }

    fun alterViperDimmingLevel(lineGuid: String, dimmingLevel: Long) {

        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return

        if (line.dimmingLevel == null || line.dimmingLevel != dimmingLevel) {
            line.dimmingLevel = dimmingLevel
            notifyChange()
        }

    }

    fun alterLineDisplayName(lineGuid: String, newName: String?) {
        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return
        // Null is accepted, and listeners are notified even when the name is unchanged.
        line.displayName = newName

        notifyChange()
    }

    fun alterSmartBulbLine(smartLine: NoonBulbChange) {

        val line: NoonLine = ModelUtils.findLine(smartLine.guid, noonModel) ?: return

        // Only the display name is taken from the change, and listeners are always notified.
        line.displayName = smartLine.displayName

        notifyChange()

    }

    fun alterLineBulbType(lineGuid: String, newBulbType: String) {
        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return

        if (line.bulbType == null || line.bulbType != newBulbType) {
            line.bulbType = newBulbType
            notifyChange()
        }

    }

    fun deleteLine(spaceGuid : String, lineGuid : String) {

        val space: NoonSpace = ModelUtils.findSpace(spaceGuid, noonModel) ?: return
        val line: NoonLine = ModelUtils.findLine(lineGuid, space) ?: return

        // Remove the line from the subspaces
        if (space.subspaces != null && space.subspaces.isNotEmpty()) {
            for (subspace in space.subspaces) {
                if (subspace.lines != null) {
                    for (subspaceLine in subspace.lines) {
                        if (subspaceLine.guid == line.guid) {
                            // Breaking straight after the removal stops the loop before the
                            // iterator is used again, which would otherwise throw
                            // ConcurrentModificationException. Only the first matching entry in
                            // each subspace is removed.
                            subspace.lines.remove(subspaceLine)
                            break
                        }
                    }
                }
            }
        }

        // Remove the line's light level from every scene
        if (space.scenes != null && space.scenes.isNotEmpty()) {
            for (scene in space.scenes) {
                if (scene.lightLevels != null && scene.lightLevels.isNotEmpty()) {
                    for (lightLevel in scene.lightLevels) {
                        if (lightLevel?.line?.guid == lineGuid) {
                            // As above, the break avoids iterating a modified list. At most one
                            // light level per scene is removed.
                            scene.lightLevels.remove(lightLevel)
                            break
                        }
                    }
                }
            }
        }

        space.lines.remove(line)

        notifyChange()
    }

    fun createLights(spaceGuid: String, lineGuid: String, lights: ArrayList<NoonLight>) {

        val space: NoonSpace = ModelUtils.findSpace(spaceGuid, noonModel) ?: return
        val line: NoonLine = ModelUtils.findLine(lineGuid, space) ?: return

        // The whole lights list is replaced, not merged.
        line.lights = lights

        notifyChange()
    }

    fun alterLight(lightGuid: String, fixtureType: String? = null, bulbBrand: String? = null, bulbType: String? = null, qty: Long? = null)
    {

        val light: NoonLight = ModelUtils.findLight(lightGuid, noonModel) ?: return
        var dirty = false

        if (fixtureType != null && (light.fixtureType == null || light.fixtureType != fixtureType)) {
            light.fixtureType = fixtureType
            dirty = true
        }

        if (bulbBrand!= null && (light.bulbBrand == null || light.bulbBrand != bulbBrand)) {

            light.bulbBrand = bulbBrand
            dirty = true
        }

        if (bulbType!= null && (light.bulbType == null || light.bulbType != bulbType)) {

            light.bulbType = bulbType
            dirty = true
        }

        if (qty != null && (light.bulbQuantity == null || light.bulbQuantity != qty)) {

            light.bulbQuantity = qty
            dirty = true
        }

        if (dirty) notifyChange()

    }

    fun deleteLight(spaceGuid: String, lineGuid: String, lightGuid: String) {

        val space: NoonSpace = ModelUtils.findSpace(spaceGuid, noonModel) ?: return
        val line: NoonLine = ModelUtils.findLine(lineGuid, space) ?: return
        val light: NoonLight = ModelUtils.findLight(lightGuid, line) ?: return

        // The light is removed only from this line's list.
        line.lights.remove(light)

        notifyChange()
    }


    fun createScene(structureGuid: String, spaceGuid: String, scene: NoonScene) {

        // If the structure or space is not found, no scene is added, but listeners are still
        // notified.
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        val space : NoonSpace? = ModelUtils.findSpaceInStructure(structure, spaceGuid)

        // If a scene with this guid already exists, the list keeps the existing object and the
        // passed scene is not stored.
        val targetedScene: NoonScene? = ModelUtils.findScene(scene.guid, space)

        // Create list
        if (space?.scenes == null){
            space?.scenes = ArrayList()
            // Create and add the new scene
            space?.scenes?.add(0, scene)
        } else {
            // Put the new scene first unless it is already there, then keep the existing ones
            val newScenes = ArrayList<NoonScene>()
            if (targetedScene == null) newScenes.add(scene)
            space.scenes?.map { newScenes.add(it) }
            space.scenes = newScenes
        }

        notifyChange()
    }


    /**
     * Fetches the model from Kush and takes over its leases, user and preferences.
     *
     */
    fun createScene(spaceGuid: String) {

        ModelUtils.findSpace(spaceGuid, noonModel) ?: return

        val kush = KushHelper.getInstance()
        kush.fetchModel(object :
            Callback<NoonModel> {
            override fun onFailure(call: Call<NoonModel>, t: Throwable) {}

            override fun onResponse(call: Call<NoonModel>, response: Response<NoonModel>) {

                val model = response.body()

                // Leases are taken over only when both the fetched and the cached model have
                // leases.
                if (model?.leases != null) {
                    if (noonModel.leases != null) {
                        if (noonModel.leases != model.leases) {
                            noonModel.leases = model.leases
                        }
                    }
                }

                if (model?.user != null) {
                    noonModel.user = model.user
                }

                noonModel.preferences = model?.preferences as ArrayList

                // Bring the lines in the structure in line with the fetched model
                alterLinesInStructure(model)

                notifyChange()
            }
        })

    }

    /**
     * Builds the scenes of a space from the server's create-scene responses.
     *
     */
    fun createScenes(structureGuid: String, spaceGuid: String, scenes: ArrayList<NoonCreateSceneResponse>): ArrayList<NoonScene> {

        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        val space : NoonSpace? = ModelUtils.findSpaceInStructure(structure, spaceGuid)
        val result : ArrayList<NoonScene> = ArrayList()

        // alter existing scenes or create new ones
        for (s: NoonCreateSceneResponse in scenes) {
            // An existing scene object is reused and updated in place, so references to it, such
            // as activeScene, stay valid.
            val noonScene = ModelUtils.findScene(s.guid, space) ?: NoonScene()
            noonScene.name = s.name
            noonScene.guid = s.guid

            noonScene.icon = s.icon

            // This is an exact, case-sensitive match, while "everyday" below ignores case.
            noonScene.type = if (s.name == "Night Light") {
                "nightlight"
            } else {
                "default"
            }

            val lightLevelsParsed = ArrayList<NoonLightLevel>()

            for (ll: NoonLightLevelRequest in s.lightLevels) {
                val nll = NoonLightLevel()
                nll.value = ll.value
                nll.lineState = ll.lineState
                nll.recommendedMax = ll.recommendedMax
                nll.recommendedMin = ll.recommendedMin

                // The line is a stub that holds only the guid from the response, not the line
                // object from the model.
                val line = NoonLine()
                line.guid = ll.line
                nll.line = line

                lightLevelsParsed.add(nll)
            }

            noonScene.lightLevels = lightLevelsParsed
            result.add(noonScene)

            // The 'everyday' scene becomes the active one
            if (s.name.equals("everyday", true) && space != null) {
                space.activeScene = noonScene
            }
        }

        // replace the space's scenes
        space?.scenes = result

        notifyChange()

        return result
    }

}
