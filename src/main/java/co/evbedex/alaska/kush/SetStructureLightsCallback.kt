/*
 * On any HTTP response to a structure-wide light request, writes the on/off value into each of the
 * structure's spaces in the model and marks their light configuration unmodified. Failures only
 * log.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetStructureLightsCallback(
    private val structureGuid: String,
    private val onOff: Boolean
) : Callback<ResponseBody>{

    /**
     * Runs for error statuses too, since Retrofit reports any received HTTP response here.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A structure not found or without spaces leaves the model untouched.
        val structure = ModelUtils.findStructure(structureGuid, NoonModelService.instance.model)
        if (structure != null && structure.spaces != null) {
            structure.spaces?.forEach { space ->
                NoonModelService.instance.alterLightsOn(space.guid, onOff)
                // Re-applies each space's current active scene, when it has one, and clears its
                // modified flag.
                space.activeScene?.let { NoonModelService.instance.alterSpaceActiveScene(space.guid, it.guid) }
                NoonModelService.instance.alterSpaceLightConfigModified(space.guid, false)
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Logger.e(KushHelper.TAG, "onFailure: Unable to turn off all lights in structure.")
    }

}
