/*
 * Declares the MVP contract for picking a schedule time: the View sets up spinners, a time picker
 * and navigation, the Presenter turns user choices into View calls, and the Interactor supplies
 * the current NoonStructure. The Presenter's load methods drive View setup, and its sunrise and
 * sunset handlers pass through a zip code check before reaching the View.
 */
package co.evbedex.alaska.settings.schedule.schedule_time

import android.content.Context

import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.mvp.IBasePresenter
import co.evbedex.alaska.mvp.IBaseToolbarView
import co.evbedex.alaska.mvp.interactor.DataInteractor

object ScheduleTimeContract {

    interface View: IBaseToolbarView {
        fun setAdapterForSpinners()
        fun setListeners()
        fun showTimePickerDialog(currentHour: Long, currentMinute: Long)
        fun showSunriseSpinner()
        fun showSunsetSpinner()
        fun navigateToEnterZipCode()
        fun selectNoTime()
        fun navigateBackToSchedule()
        fun updateUIWithSchedule(schedule: NoonSchedule)

    }

    interface Presenter: IBasePresenter<View> {
        fun loadSchedule(schedule: NoonSchedule)
        fun loadSpinners()
        fun loadListeners()
        fun onTimeOfDaySelected(hour: Long?, minute: Long?)
        fun onSunriseSelected(context : Context)
        fun onSunsetSelected(context : Context)
        fun onNoTimeSelected()
        fun onSaveButtonPressed()
    }

    interface Interactor: DataInteractor<NoonStructure> {
        override fun getData() : NoonStructure
    }

}
