/*
 * Handles the reply to a request that deletes a structure. On a successful response, it posts work
 * to the activity's handler. That work removes the deleted structure and the activity's current
 * structure from the model service, recomputes structure positions, rebuilds the geofence when
 * location is enabled, and closes the drawer.
 */
package co.evbedex.alaska.home

import androidx.drawerlayout.widget.DrawerLayout
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.utils.LocationUtils
import co.evbedex.alaska.utils.Logger
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteHomeCallback(private val activity: GridViewActivity, private val structGuidToDelete: String) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A response with an error status falls through with no logging and no model changes.
        if (response.isSuccessful) {
            Logger.d(GridViewActivity.TAG, "onResponse: Structure Deleted. Updating to new current structure")
            activity.mHandler.post {

                NoonModelService.getInstance().deleteStructure(structGuidToDelete)
                activity.current?.let {
                    it.guid?.let { guid ->
                        NoonModelService.getInstance().deleteStructure(guid)
                    }
                }
                NoonModelService.getInstance().updateStructurePositions(activity.applicationContext)


                // The old fence is removed before a new one is set; with location off, neither
                // call runs.
                if (LocationUtils.getLocationUtilsInstance(activity.applicationContext).isLocationEnabled) {
                    LocationUtils.getLocationUtilsInstance(activity.applicationContext).removeFence()
                    LocationUtils.getLocationUtilsInstance(activity.applicationContext).setGeoFence()
                }

                val drawer = activity.findViewById<DrawerLayout>(R.id.drawer)

                drawer.closeDrawers()
            }
        }
    }

    /**
     * Transport failures are only logged, and the model and views stay as they were.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Logger.e(GridViewActivity.TAG, "onFailure: unable to delete structure: " + t.message)
    }
}
