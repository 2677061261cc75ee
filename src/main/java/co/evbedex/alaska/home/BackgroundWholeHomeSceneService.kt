/*
 * Runs on the IntentService worker thread for each start intent and gives the current structure
 * two default whole-home scenes, an away scene and a welcome home scene. It collects the
 * structure's real space guids and sends them, with the localized scene names, to the Kush
 * backend. Only after a successful response does it mirror the same two scenes into
 * NoonModelService's local model. Structures that already have scenes are left untouched, and
 * failures are only logged.
 */
package co.evbedex.alaska.home

import android.app.IntentService
import android.content.Intent
import android.util.Log

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonWholeHomeCreateDefaultScenesRequest
import co.evbedex.alaska.model.NoonWholeHomeScene
import co.evbedex.alaska.model.NoonWholeHomeSceneControlSpace
import co.evbedex.alaska.utils.Tag

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BackgroundWholeHomeSceneService : IntentService("CreateDefaultWholeHomeScenes") {

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "onHandleIntent: ")
        createDefaultWholeHomeScenes()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: finished with work.")
    }

    private fun createDefaultWholeHomeScenes() {
        val structure = NoonModelService.getInstance().getCurrentStructure(this)
        // Only create the defaults when the structure has no scenes yet
        if (structure == null || structure.scenes?.isNotEmpty() == true) {
            return
        }

        val controlSpaces = arrayListOf<String>()
        // spaces!! throws NullPointerException if the structure has no spaces list. Entries
        // without a guid and the room_add_room placeholder are skipped; for example, spaces A,
        // room_add_room, one with no guid, and B yield [A, B].
        structure?.spaces!!.forEach {
            if (it != null && it.guid != null && it.guid != "room_add_room") {
                controlSpaces.add(it.guid)
            }
        }

        // The same localized names are reused below, so the local scenes carry the names sent in
        // this request.
        val request = NoonWholeHomeCreateDefaultScenesRequest()
        request.allOffName = resources.getString(R.string.whole_home_scene_default_scene_away)
        request.welcomeHomeName = resources.getString(R.string.whole_home_scene_default_scene_welcome_home)
        request.controlSpaces = controlSpaces

        KushHelper.getInstance().createDefaultWholeHomeScenes(structure?.guid!!, request, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Non-success responses fall through with no log and no local change.
                if (response.isSuccessful) {
                    Log.d(TAG, "onResponse: Successfully created default WHS.")

                    val scenes = arrayListOf<NoonWholeHomeScene>()
                    val awayScene = NoonWholeHomeScene()
                    awayScene.name = resources.getString(R.string.whole_home_scene_default_scene_away)
                    awayScene.spaces = arrayListOf()
                    awayScene.controlSpaces = arrayListOf()

                    val welcomeHomeScene = NoonWholeHomeScene()
                    welcomeHomeScene.name = resources.getString(R.string.whole_home_scene_default_scene_welcome_home)
                    welcomeHomeScene.spaces = arrayListOf()
                    welcomeHomeScene.controlSpaces = arrayListOf()

                    // Builds one control-space object per collected guid, keeping the request's
                    // order.
                    val controlSpaceObjects = mutableListOf<NoonWholeHomeSceneControlSpace>()
                    for (i in 0 until controlSpaces.size) {
                        controlSpaceObjects.add(NoonWholeHomeSceneControlSpace().apply {
                            guid = controlSpaces[i]
                        })
                    }

                    // Both scenes share one list instance, so a change to either scene's
                    // controlSpaces list is seen by the other.
                    awayScene.controlSpaces = controlSpaceObjects
                    welcomeHomeScene.controlSpaces = controlSpaceObjects

                    // Welcome home goes first in the list handed to the model.
                    scenes.add(welcomeHomeScene)
                    scenes.add(awayScene)

                    // The local model is updated only after the server accepted the request, under
                    // the same structure guid.
                    NoonModelService.getInstance().createWholeHomeScenes(structure.guid, scenes)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Nothing is retried here; because the local structure still has no scenes, a
                // later start of this service passes the empty check and tries again.
                Log.e(TAG, "onFailure: Unable to create default WHS.")
            }
        })
    }

    companion object {
        private val TAG = Tag.make(BackgroundWholeHomeSceneService::class.java)
    }
}
