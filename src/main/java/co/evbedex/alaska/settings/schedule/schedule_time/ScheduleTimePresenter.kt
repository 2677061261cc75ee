/*
 * Presents the schedule time screen by forwarding user actions to View calls, filling the time
 * picker with defaults and gating sunrise and sunset choices on a known zip code. The zip code
 * check reads three sources: the model service's current structure, a shared preferences entry
 * keyed by that structure's guid, and the interactor's structure. Its answer therefore depends on
 * both the stored location and the model state.
 */
package co.evbedex.alaska.settings.schedule.schedule_time

import android.content.Context

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.mvp.BasePresenter

import java.util.Calendar

class ScheduleTimePresenter(view: ScheduleTimeContract.View, private val interactor: ScheduleTimeContract.Interactor)
    : BasePresenter<ScheduleTimeContract.View>(view), ScheduleTimeContract.Presenter {

    override fun loadSchedule(schedule: NoonSchedule) {
        view?.updateUIWithSchedule(schedule)
    }

    override fun loadSpinners() {
        view?.setAdapterForSpinners()
    }

    override fun loadListeners() {
        view?.setListeners()
    }

    override fun onTimeOfDaySelected(hour: Long?, minute: Long?) {
        // If there is no hour and minute from the schedule, use the current time
        val currentTime = Calendar.getInstance()
        val currentHour = currentTime.get(Calendar.HOUR_OF_DAY).toLong()
        val currentMinute = currentTime.get(Calendar.MINUTE).toLong()
        // Hour and minute fall back separately: with hour 7 and minute null at 14:35, the picker
        // opens at 7:35.
        view?.showTimePickerDialog(hour ?:currentHour, minute ?: currentMinute)
    }


    override fun onSunriseSelected(context : Context) {

        // Without a zip code the user is sent to zip code entry instead of the spinner;
        // onSunsetSelected follows the same rule.
        if (!userHasZipCode(context)) {
            view?.navigateToEnterZipCode()
        } else {
            view?.showSunriseSpinner()
        }

    }

    override fun onSunsetSelected(context : Context) {
        if (!userHasZipCode(context)) {
            view?.navigateToEnterZipCode()
        } else {
            view?.showSunsetSpinner()
        }

    }

    override fun onNoTimeSelected() {
        view?.selectNoTime()
    }

    override fun onSaveButtonPressed() {
        view?.navigateBackToSchedule()
    }

    /**
     * Returns true only when the interactor's structure has a non-empty zip code. When the model
     * service's current structure has no zip code, it also requires a non-empty string saved under
     * that structure's guid in the HOME_LOCATION_LAT preferences.
     */
    private fun userHasZipCode(context: Context) : Boolean {

        var hasZipCode = false

        val currentStructure = NoonModelService.getInstance().currentStructure

        if (currentStructure?.zipcode == null) {
            val prefs = context.getSharedPreferences("HOME_LOCATION_LAT", Context.MODE_PRIVATE)
            val useGPS = prefs.getString(NoonModelService.getInstance().currentStructure?.guid, null)

            // Without a saved home location there is no zip code to rely on
            if (useGPS != null && useGPS.isNotEmpty()) {
                val zipcode = interactor.getData().zipcode
                if (zipcode != null && zipcode.isNotEmpty()) {
                    hasZipCode =  true
                }
            }
        } else {
            val zipcode = interactor.getData().zipcode
            if (zipcode != null && zipcode.isNotEmpty()) {
                hasZipCode =  true
            }
        }

        return hasZipCode
    }

}
