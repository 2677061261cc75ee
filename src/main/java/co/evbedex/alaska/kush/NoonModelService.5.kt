package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonActiveSceneSchedule
import co.evbedex.alaska.model.NoonArea
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.utils.ModelUtils
import javax.inject.Singleton

@Singleton
class NoonModelService {

    companion object {
        /**
         * Held in the companion object, so every instance shares one model.
         */
        private var noonModel: NoonModel? = NoonModel()
    }

    //region Spaces

    // Orders the structure's spaces by the "space-order" preference; spaces missing from it go last.
    fun orderSpaces(structureGuid: String?) {
        if (structureGuid == null) return

        ModelUtils.findStructure(structureGuid, noonModel)?.apply structure@{
            // With zero or one space there is nothing to order, so this returns from orderSpaces.
            if (spaces.isNullOrEmpty() || spaces.size <= 1) return

            noonModel?.preferences?.find { it.key == "space-order" }?.apply {

                val spaceOrder = value

                // Stripping the braces leaves comma-separated entries, one per structure, each
                // holding a structure guid followed by its space guids.
                val regex = "{"
                var newSpaceOrder = spaceOrder.replace(regex, "")

                newSpaceOrder = newSpaceOrder.replace("}", "")

                val orderParts = newSpaceOrder.split(",")
                // Trailing empty entries, such as one left by a final comma, are dropped; empty
                // entries in the middle are kept.
                val validParts = orderParts.take(orderParts.indexOfLast { it.isNotEmpty() } + 1)
                // The structure guid is matched case-insensitively, and the first entry that
                // contains it is used.
                val structureOrderPart = validParts.find { it.contains(structureGuid, true) }

                var structureOrder: List<String>? = null
                structureOrderPart?.apply {

                    // Example: `#uuid "S" (#uuid "A" #uuid "B")` with S removed and punctuation
                    // and spaces stripped gives `#uuid#uuidA#uuidB`, which splits to A, B once
                    // empty parts are filtered out.
                    structureOrder = replace(structureGuid, "")
                        .replace("(", "")
                        .replace(")", "")
                        .replace("[", "")
                        .replace("]", "")
                        .replace(" ", "")
                        .replace("\"", "")
                        .split("#uuid")
                        .filter { it.isNotEmpty() }
                }

                val newOrder = arrayListOf<NoonSpace>()
                structureOrder?.forEach { spaceGuid ->
                    if (spaceGuid.isNotEmpty()) {
                        ModelUtils.findSpaceInStructure(this@structure, spaceGuid)?.let {
                            newOrder.add(it)
                        }
                    }
                }

                // Spaces missing from the preference keep their current relative order and follow
                // the ordered ones. Unknown guids in the preference are skipped.
                if (newOrder.size != spaces.size) {
                    spaces.filterNot { newOrder.contains(it) }.let(newOrder::addAll)
                }

                spaces = newOrder

            }

        }

    }

    fun createSpace(structureGuid: String, space: NoonSpace) {

        ModelUtils.findStructure(structureGuid, noonModel)?.apply {

            if (spaces == null) {
                spaces = arrayListOf()
            }

            val spacesInStructure = spaces
            // The guid set holds only the first space for each guid. It is used only for the
            // existence check, and the stored list is not deduplicated.
            val spaceGuids: MutableSet<String?> = mutableSetOf()
            val filteredSpaces = arrayListOf<NoonSpace>()
            spacesInStructure.forEach { space ->
                if (spaceGuids.add(space.guid))
                    filteredSpaces.add(space)
            }
            val index = filteredSpaces.indexOfFirst { it.guid == space.guid }
            if (index == -1) {
                spaces.add(space)
            }

            // Notifies even when the space was already present and nothing was added.
            notifyChange()

        }

    }

    fun deleteSpace(structureGuid: String, spaceGuid: String) {

        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        ModelUtils.findSpaceInStructure(structure, spaceGuid)?.apply {
            structure?.spaces?.remove(this)

            notifyChange()
        }

    }

    fun alterSpace(spaceGuid: String, lightConfigModified: Boolean, activeSceneSchedule: NoonActiveSceneSchedule?) {
        var shouldNotifyChange = false
        val space = ModelUtils.findSpace(spaceGuid, noonModel)
        if (space?.lightingConfigModified != lightConfigModified) {
            space?.lightingConfigModified = lightConfigModified
            shouldNotifyChange = true
        }

        if (space?.activeSceneSchedule != activeSceneSchedule) {
            space?.activeSceneSchedule = activeSceneSchedule
            shouldNotifyChange = true
        }
        if (shouldNotifyChange) {
            notifyChange()
        }
    }

    fun alterSpace(structureGuid: String, space: NoonSpace) {

        ModelUtils.findStructure(structureGuid, noonModel)?.apply {

            if (spaces == null || spaces.isEmpty()) {
                spaces = arrayListOf()
            }
            // Replacement keeps the list position. If no guid matches, nothing is replaced, but a
            // change is still notified.
            for (index in 0 until spaces.size) {
                val s = spaces[index]
                if (s.guid == space.guid) {
                    spaces.removeAt(index)
                    spaces.add(index, space)
                    break
                }
            }

            notifyChange()

        }

    }

    fun alterSpaceOrder(structureGuid: String, spaces: ArrayList<NoonSpace>) {

        val preferences: MutableList<NoonPreference> = noonModel?.preferences ?: arrayListOf()

        // A default entry is added only when there are no preferences at all.
        if (preferences.size == 0) {
            preferences.add(NoonPreference().apply {
                key = "space-order"
                value = "{#uuid $structureGuid}"
            })
        }

        for (pref in preferences) {

            if (pref.key == "space-order") {

                val oldOrder = pref.value
                // This builds the format that orderSpaces parses, e.g. structure S with spaces A,
                // B gives `#uuid "S" (#uuid "A" #uuid "B")`.
                val newSpaceOrder = "#uuid \"" + structureGuid + "\" " + spaces.map { s -> s.guid }.joinToString(transform = { guid -> "#uuid \"$guid\"" }, separator = " ", prefix = "(", postfix = ")")

                // The whole stored value is replaced, so only this structure's entry remains after
                // the write.
                val newOrder = oldOrder.replace(oldOrder, newSpaceOrder)

                pref.value = newOrder

                notifyChange()

                break

            }

        }

    }

    fun alterSpaceName(structureGuid: String, spaceGuid: String, newName: String?) {

        ModelUtils.findSpaceInStructure(
            ModelUtils.findStructure(structureGuid, noonModel),
            spaceGuid
        )?.apply {
            // If both the old and new names are null, the name is still reassigned and a change is
            // notified.
            if (name == null || name != newName) {
                name = newName
                notifyChange()
            }
        }
    }

    fun alterSpaceIcon(structureGuid: String, spaceGuid: String, newIcon: String?) {
        ModelUtils.findSpaceInStructure(ModelUtils.findStructure(structureGuid, noonModel), spaceGuid)?.apply {
            if (icon == null || icon != newIcon) {
                icon = newIcon
                notifyChange()
            }
        }
    }

    fun alterSpaceType(structureGuid: String, spaceGuid: String, newType: String?, newName: String?) {
        ModelUtils.findSpaceInStructure(ModelUtils.findStructure(structureGuid, noonModel), spaceGuid)?.apply {

            var shouldNotify = false

            // A null argument leaves that field unchanged.
            if (newType != null) {
                if (type == null || type != newType) {
                    type = newType
                    shouldNotify = true
                }
            }

            if (newName != null) {
                if (name == null || name != newName) {
                    name = newName
                    shouldNotify = true
                }
            }

            if (shouldNotify) {
                notifyChange()
            }
        }
    }

    fun alterSpaceSceneOrder(spaceGuid: String, scenes: ArrayList<NoonScene>) {
        ModelUtils.findSpace(spaceGuid, noonModel)?.apply {
            // The caller's list is stored as given and replaces the previous scenes.
            this.scenes = scenes
            notifyChange()
        }
    }

    //endregion

    //region Subspaces

    fun alterSubspace(structureGuid: String, spaceGuid: String, subspaceGuid: String, newName: String?, newType: String?, lines: ArrayList<NoonLine>?) {
        ModelUtils.findSpaceInStructure(ModelUtils.findStructure(structureGuid, noonModel), spaceGuid)?.let { space ->
            ModelUtils.findSubspace(space, subspaceGuid)?.let { subspace ->

                var shouldNotify = false

                if (newName != null) {
                    if (subspace.name == null || subspace.name != newName) {
                        subspace.name = newName
                        shouldNotify = true
                    }
                }

                if (newType != null) {
                    if (subspace.type == null || subspace.type != newType) {
                        subspace.type = newType
                        shouldNotify = true
                    }
                }

                if (shouldNotify) {
                    notifyChange()
                }

            }
        }
    }

    fun alterSubspaceAddLine(structureGuid: String, spaceGuid: String, subspaceGuid: String, line: NoonLine) {

        ModelUtils.findSpaceInStructure(ModelUtils.findStructure(structureGuid, noonModel), spaceGuid)?.let { space ->
            ModelUtils.findSubspace(space, subspaceGuid)?.let { subspace ->
                subspace.lines.let {
                    if (it == null) {
                        subspace.lines = arrayListOf()
                    }
                    // Lines are appended without a duplicate check.
                    subspace.lines.add(line)
                    notifyChange()
                }
            }
        }
    }

    fun createSubspace(structureGuid: String, spaceGuid: String, area: NoonArea) {

        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        ModelUtils.findSpaceInStructure(structure, spaceGuid)?.apply {

            // The area is added only when the structure has a spaces list, and duplicates are not
            // checked.
            if (structure?.spaces != null) {
                if (subspaces == null) {
                    subspaces = arrayListOf()
                }
                subspaces.add(area)

                notifyChange()
            }
        }

    }

    //endregion

    //region Lighting

    // Turns all the lights for a space on or off.
    fun alterLightsOn(spaceGuid: String?, isOn: Boolean) {
        ModelUtils.findSpace(spaceGuid)?.apply {
            if (lightsOn == null || lightsOn != isOn) {
                lightsOn = isOn
                notifyChange()
            }
        }
    }

    //endregion

    //region Scenes

    // Turns all the lights for a space on or off.
    fun alterViperLightsOn(spaceGuid: String, isOn: Boolean) {
        ModelUtils.findSpace(spaceGuid)?.apply {
            if (lightsOn == null || lightsOn != isOn) {
                lightsOn = isOn
                notifyChange()
            }
        }
    }

    fun alterSpaceActiveScene(spaceGuid: String?, activeSceneGuid: String?) {
        ModelUtils.findSpace(spaceGuid, noonModel)?.apply {
            // The scene must belong to this space; otherwise nothing changes and no notification
            // is sent.
            val sceneExists = ModelUtils.findScene(activeSceneGuid, this)
            if (sceneExists != null) {

                // The space's flag is read here because inside the nested apply below, `this` is
                // the line, not the space.
                val lightsOn = lightsOn ?: false
                activeScene = sceneExists

                sceneExists.lightLevels?.forEach {
                    ModelUtils.findLine(it.line?.guid,this)?.apply {
                        // With the space's lights off, each line is set to "off", but its dimming
                        // level is still copied from the scene.
                        this.lineState = if (lightsOn) it.lineState else "off"
                        this.dimmingLevel = it.value
                    }
                }
                notifyChange()
            }
        }
    }

    //endregion


}
