/*
 * Handles the server reply to a request turning vacation mode on. On any reply, the fragment's
 * handler waits 100 ms, sets the structure's vacation flag to true in NoonModelService, then
 * passes true to the fragment's optional vacation-mode callback. On failure the switch returns to
 * unchecked and a toast is shown.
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

/**
 * A callback used when turning vacation mode on
 *
 */
internal class VacationModeOnCallback(private val fragment: HomeControlFragment) : Callback<NoonStructure> {

    /**
     * Retrofit calls this for any HTTP reply, error codes included, and the body is not read here.
     */
    public override fun onResponse(
            call: Call<NoonStructure>,
            response: Response<NoonStructure>) {
        Logger.d(HomeControlFragment.TAG, "vacation mode turned on/true ")
        fragment.mHandler.postDelayed(object : Runnable { public override fun run() {
            NoonModelService.instance
                    .alterVacationMode(fragment.mStructure!!.guid, true, null)
            val vacationModeCallback = fragment.mVacationModeCb
            vacationModeCallback?.invoke(true)
        }}, 100)
    }

    public override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
        fragment.mHandler.post(object : Runnable { public override fun run() {
            // Puts the switch back off, undoing the toggle that sent this request.
            fragment.mVacayModeSwitch!!.isChecked = false
        }})
        Toast.makeText(fragment.context, R.string.vacation_problem, Toast.LENGTH_SHORT).show()
    }
}
