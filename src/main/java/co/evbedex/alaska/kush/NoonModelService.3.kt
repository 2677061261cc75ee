package co.evbedex.alaska.kush

import android.annotation.SuppressLint
import android.content.Context
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonWholeHomeScene
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.logd
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Singleton
class NoonModelService {

    companion object {

        private val TAG = Tag.make(NoonModelService::class.java)
        /**
         * Held in the companion object, so every instance shares one model and one current guid.
         */
        private var noonModel: NoonModel? = NoonModel()
        private var currentStructureGuid: String? = null
    }


    /**
     * Picks the structure just before the deleted one as current, or the first other one when the
     * deleted structure comes first. With leases A, B, C, deleting B makes A current.
     */
    fun deleteStructureAndUpdateCurrentStructure(structureGuid: String) {
        if ((noonModel?.leases?.size ?: 0) > 1) {
            currentStructureGuid = noonModel?.leases?.find { it.structure?.guid != structureGuid }?.structure?.guid
            val iter: MutableIterator<NoonLease>? = noonModel?.leases?.iterator()
            while (iter?.hasNext() == true) {
                val lease = iter.next()
                // Leases whose structure has no guid are skipped, both as a match and as a new
                // current.
                if ((lease.structure?.guid ?: continue) == structureGuid) {
                    if (currentStructureGuid == structureGuid) {
                        currentStructureGuid = null
                    }
                    iter.remove()
                    notifyChange()
                    break
                } else {
                    currentStructureGuid = lease.structure?.guid
                }
            }

            // Falls back to the first remaining lease when no other guid was found.
            if (currentStructureGuid == null) {
                val anotherStructureGuid = noonModel?.leases?.firstOrNull()?.structure?.guid
                if (anotherStructureGuid != null) {
                    currentStructureGuid = anotherStructureGuid
                    notifyChange()
                }
            }

        } else {
            // The last structure is being deleted, so a default one is created to replace it
            val request = NoonCreateNewStructureRequest()
            request.name = "My House"
            KushHelper.getInstance().createStructure(request, object : Callback<NoonStructure> {
                override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                    Logger.d(TAG, "onResponse: Created new structure.")
                    response.body()?.let { createStructure(it) }
                    // The current guid changes only if the response carries a guid.
                    response.body()?.guid?.let { currentStructureGuid = it }

                    // The old lease is removed only after the replacement is added, so the model
                    // never passes through an empty state.
                    val iter: MutableIterator<NoonLease>? = noonModel?.leases?.iterator()
                    while (iter?.hasNext() == true) {
                        val lease = iter.next()
                        if ((lease.structure?.guid ?: continue) == structureGuid) {
                            iter.remove()
                            notifyChange()
                            break
                        }
                    }
                }

                override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                    // On failure the lease is still removed and the current guid is left
                    // unchanged.
                    val iter: MutableIterator<NoonLease>? = noonModel?.leases?.iterator()
                    while (iter?.hasNext() == true) {
                        val lease = iter.next()
                        if ((lease.structure?.guid ?: continue) == structureGuid) {
                            iter.remove()
                            notifyChange()
                            break
                        }
                    }
                }
            })

        }


    }

    fun getStructure(structureGuid: String): NoonStructure? {
        return ModelUtils.findStructure(structureGuid, noonModel)
    }

    @SuppressLint("ApplySharedPref")
    fun setCurrentStructure(structureGuid: String?, context: Context) {
        logd(this, "setCurrentStructure: $structureGuid")
        currentStructureGuid = structureGuid
        // The old key is always cleared first, so passing null or "" leaves no stored current
        // structure.
        context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().remove("CurrentStructure").commit()
        if (structureGuid.orEmpty().isNotEmpty()) {
            context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().putString("CurrentStructure", structureGuid).commit()
        }
    }

    fun getStructurePosition(structureGuid: String, context: Context): Int {
        // Returns -1 when no position has been stored for this guid.
        return context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).getInt(structureGuid, -1)
    }

    fun setStructurePosition(structureGuid: String, context: Context, position: Int): Boolean {
        return context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().putInt(structureGuid, position).commit()
    }

    /**
     * Stores each structure's lease index as its position. Three leases store 0, 1 and 2. This
     * uses apply, so the writes are asynchronous.
     */
    fun updateStructurePositions(context: Context) {
        noonModel?.leases?.let {
            val structures = it.map { lease -> lease.structure }
            if (structures.isNotEmpty()) {
                for (i in 0..structures.size - 1) {
                    context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().putInt(structures[i].guid, i).apply()
                }
            }
        }
    }

    fun getCurrentStructureStoredGuid(context: Context): String? {
        return context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).getString("CurrentStructure", null)
    }

    fun getCurrentStructure(context: Context): NoonStructure? {
        val storedCurrentStructure = context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).getString("CurrentStructure", "")
        // The stored value is copied into memory only while the in-memory guid is null. A stored
        // "" becomes a non-null "", which stops later reloads.
        if (currentStructureGuid == null) {
            setCurrentStructure(storedCurrentStructure, context)
        }
        // This looks up the stored guid, not the in-memory one.
        return ModelUtils.findStructure(storedCurrentStructure, noonModel)
    }

    fun getCurrentStructure(): NoonStructure? {
        return if (currentStructureGuid == null) {
            Logger.e(TAG, "getCurrentStructure: guid is null!")
            null
        } else {
            ModelUtils.findStructure(currentStructureGuid, noonModel)
        }
    }

    fun alterStructure(structure: NoonStructure?) {
        structure?.guid?.let {
            var didReplace = false
            noonModel?.leases?.let {
                if (it.isNotEmpty()) {
                    // A structure with a known guid replaces the one in its lease. An unknown guid
                    // gets a new lease.
                    val lease = it.find { it.structure.guid == structure.guid }
                    if (lease != null) {
                        lease.structure = structure
                        notifyChange()
                        didReplace = true
                    }
                }
            }

            if (!didReplace) {
                val lease = NoonLease()
                lease.structure = structure
                createLease(lease)
                notifyChange()
            }
        }
    }

    fun createWholeHomeScene(structureGuid: String, whs: NoonWholeHomeScene) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        structure?.let {
            if (it.scenes == null) {
                it.scenes = ArrayList()
            }
        }
        structure?.scenes?.add(whs)
        // This notifies even when no structure matched and nothing was added.
        notifyChange()
    }

    fun createWholeHomeScenes(structureGuid: String, scenes: ArrayList<NoonWholeHomeScene>) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        structure?.let {
            if (it.scenes == null) {
                it.scenes = ArrayList()
            }
        }
        scenes.forEach { structure?.scenes?.add(it) }
        notifyChange()
    }

    fun alterWholeHomeScene(structureGuid: String, scene: NoonWholeHomeScene) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        structure?.let {
            loop@ for (i in 0..it.scenes.size - 1) {
                if ((it.scenes!![i]).guid == scene.guid) {
                    it.scenes!!.removeAt(i)
                    // Removing and inserting at the same index keeps the scene's position in the
                    // list.
                    it.scenes!!.add(i, scene)
                    break@loop
                }
            }
            notifyChange()
        }
    }

    fun alterStructureSceneOrder(structureGuid: String, sceneOrder: String, scenes: ArrayList<NoonWholeHomeScene>) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        // The scene list is always replaced, but a change is notified only when the order string
        // differs.
        structure?.scenes = scenes
        if (structure?.sceneOrder != sceneOrder) {
            structure?.sceneOrder = sceneOrder
            notifyChange()
        }
    }

    fun deleteWholeHomeScene(structureGuid: String, sceneGuid: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        val scene = ModelUtils.findWholeHomeSceneInCurrentStructure(structure, sceneGuid)
        structure?.scenes?.remove(scene)
        // Drops this scene's `#uuid "<guid>" ` token. Deleting a from `#uuid "a" #uuid "b" `
        // leaves `#uuid "b" `. Only tokens followed by a space match. A null order becomes "".
        structure?.sceneOrder = structure?.sceneOrder?.split("#uuid \"" + sceneGuid + "\" ")?.joinToString("")
                ?: ""
        notifyChange()
    }

    fun alterStructureZipcode(structureGuid: String, zipcode: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        if (structure?.zipcode != zipcode) {
            structure?.zipcode = zipcode
            notifyChange()
        }
    }

    fun alterStructureName(structureGuid: String, name: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        if (structure?.name != name) {
            structure?.name = name
            notifyChange()
        }
    }

    fun alterStructureIcon(structureGuid: String, homeIconType: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        if (structure?.icon != homeIconType) {
            structure?.icon = homeIconType
            notifyChange()
        }
    }
}
