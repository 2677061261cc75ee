/*
 * Declares the MVP contract for the schedule list screen. The view renders a structure's
 * schedules, shows confirm and error dialogs, and navigates. The presenter handles clicks, toggles
 * and deletions, and the interactor exposes the model stream, the current structure and the toggle
 * and delete service calls.
 */
package co.evbedex.alaska.settings.schedule.schedule_list

import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSceneScheduleResponse
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.mvp.IBasePresenter
import co.evbedex.alaska.mvp.IBaseToolbarView
import co.evbedex.alaska.mvp.interactor.ObservableDataInteractor
import okhttp3.ResponseBody
import retrofit2.Callback

class ScheduleListContract {
    interface View : IBaseToolbarView {

        fun setupScheduleList(structure: NoonStructure?)
        fun updateScheduleList(structure: NoonStructure?)

        fun toggleScheduleUI(scheduleGuid: String)
        fun showConfirmDeleteScheduleDialog(scheduleGuid: String, scheduleName: String?)
        /**
         * The overload with adapterPosition tells the view which list row the dialog refers to. It
         * pairs with the presenter's onConfirmDeleteSchedule overload that takes the same extra
         * argument.
         */
        fun showConfirmDeleteScheduleDialog(scheduleGuid: String, scheduleName: String?, adapterPosition: Int)

        fun navigateToSchedule(spaceGuid: String, scheduleGuid: String)
        fun navigateToScheduleRoomList()

        fun showRoomRequiredToAddScheduleDialog()
        fun showServiceErrorDialog()
    }

    interface Presenter : IBasePresenter<View> {

        fun loadSchedules()
        fun notifyScheduleListUpdated()

        fun onClickSchedule(spaceGuid: String, scheduleGuid: String)
        fun onToggleSchedule(scheduleGuid: String)
        fun onConfirmDeleteSchedule(scheduleGuid: String)
        fun onConfirmDeleteSchedule(scheduleGuid: String, adapterPosition: Int)
        fun onDeleteSchedule(scheduleGuid: String)
        fun onClickAddNewSchedule()
        fun subscribeModelObserver()
        fun unsubscribeModelObserver()
    }

    interface Interactor : ObservableDataInteractor<NoonModel> {

        /**
         * Non-null here, so implementations must supply a value even when no structure is current.
         */
        val structure: NoonStructure

        //service calls
        fun toggleSchedule(scheduleGuid: String, callback: Callback<NoonSceneScheduleResponse>)
        fun deleteSchedule(scheduleGuid: String, callback: Callback<ResponseBody>)
    }
}
