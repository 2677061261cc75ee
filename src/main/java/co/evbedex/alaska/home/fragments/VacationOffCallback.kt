/*
 * Handles the reply to turning vacation mode off before a whole-home scene is applied. On a
 * response it waits 100 ms on the holder's handler, marks vacation mode off for the current
 * structure in the local model, and then turns on the whole-home scene. On failure it logs and
 * shows a short vacation problem toast.
 */
package co.evbedex.alaska.home.fragments

import android.widget.Toast
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class VacationOffCallback(private val task: DisableVacationTask) : Callback<NoonStructure> {
    override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
        Logger.d(HomeControlFragment.TAG, "onResponse: Was able to turn off vacation mode successfully")
        task.holder.mHandler.postDelayed({
            // If there is no current structure, this throws NullPointerException inside the posted
            // block, so the whole-home scene is never turned on.
            NoonModelService.getInstance().alterVacationMode(NoonModelService.getInstance().getCurrentStructure(task.holder.context)?.guid
                    ?: throw NullPointerException(), false, null)
            Logger.d(HomeControlFragment.TAG, "vacation mode turned off/false ")
            task.holder.turnOnWholeHomeScene()

        }, 100)
    }

    override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
        Logger.e(HomeControlFragment.TAG, "onFailure: Unable to turn off vacation mode when attempting to apply WHS.")
        Toast.makeText(task.holder.context, R.string.vacation_problem, Toast.LENGTH_SHORT).show()
    }

}
