/*
 * Declares the MVP contract for editing one scene schedule. The view shows the name, days, on and
 * off times and the scene list. The presenter reacts to taps and saves, and the interactor reads
 * the current structure and sends create or alter requests through Retrofit callbacks. Model
 * changes reach the presenter through the interactor's observable, which subscribeModelObserver
 * and unsubscribeModelObserver open and close.
 */
package co.evbedex.alaska.settings.schedule.schedule

import co.evbedex.alaska.model.NoonCreateSceneScheduleResponse
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSceneSchedule
import co.evbedex.alaska.model.NoonSceneScheduleRequest
import co.evbedex.alaska.model.NoonSceneScheduleResponse
import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.mvp.IBasePresenter
import co.evbedex.alaska.mvp.IBaseToolbarView
import co.evbedex.alaska.mvp.interactor.ObservableDataInteractor
import retrofit2.Callback

sealed class ScheduleContract {

    /**
     * Each value carries a distinct integer that is passed as timeToUpdate to
     * navigateToScheduleTimeSettings, so the on and off times can be told apart.
     */
    enum class Time(val requestCode: Int) {
        TIME_ON(4040),
        TIME_OFF(6060)
    }

    interface View : IBaseToolbarView {

        fun setupSceneList(space: NoonSpace?, sceneGuid: String?)
        fun setScheduleName(name: String?)
        fun displayEditScheduleNameDialog(currentName: String)
        fun setScheduleDaysOfWeek(daysOfWeek: List<Long>)
        fun setScheduleTimes(on: NoonSchedule?, off: NoonSchedule?)

        fun navigateToScheduleTimeSettings(timeToUpdate: Int, schedule: NoonSchedule?)
        fun navigateBackToScheduleList()

        fun updateSchedule(noonSceneSchedule: NoonSceneSchedule?)
        fun updateSceneList(space: NoonSpace?)
        fun updateSaveButtonState(buttonEnabled: Boolean)
        fun showScheduleEnabledSwitch()

        fun displaySavingScheduleServiceError()
        fun displayProgressDialog()
        fun dismissProgressDialog()
        fun displayIncompleteFieldsForScheduleError()
        fun displayInvalidTimesSetForScheduleError()

        fun setScheduleEnabledSwitchState(enabled: Boolean)
    }

    interface Presenter: IBasePresenter<View> {
        /**
         * alterSchedule requires a non-null guid while createSchedule takes none, so this value
         * must be set before an existing schedule can be altered.
         */
        var scheduleGuid: String?

        fun loadSpace(spaceGuid: String?)
        fun onScheduleNameClicked(name: String)
        fun onScheduleNameChanged(newName: String)
        fun onScheduleTimeClickedFor(time: Time, schedule: NoonSchedule?)
        fun onScheduleUpdated(noonSceneSchedule: NoonSceneSchedule?)
        fun onSaveButtonPressed(scheduleRequest: NoonSceneScheduleRequest)
        fun subscribeModelObserver()
        fun unsubscribeModelObserver()
        fun notifySceneListUpdated(spaceGuid: String)
    }

    interface Interactor : ObservableDataInteractor<NoonModel> {
        val structure: NoonStructure?
        fun createSchedule(scheduleRequest: NoonSceneScheduleRequest, callback: Callback<NoonCreateSceneScheduleResponse>)
        fun alterSchedule(scheduleGuid: String, scheduleRequest: NoonSceneScheduleRequest, callback: Callback<NoonSceneScheduleResponse>)
    }
}
