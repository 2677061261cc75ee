/*
 * Defines how the room-picking screen for schedules and its presenter talk to each other: the
 * presenter loads the header and the room list and handles taps, and the view draws the list and
 * opens the next screen.
 */
package co.evbedex.alaska.settings.schedule.schedule_select_room

import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.mvp.IBasePresenter
import co.evbedex.alaska.mvp.IBaseToolbarView

class ScheduleSelectRoomContract {
    interface View: IBaseToolbarView {
        fun setupRoomList(noonModel: NoonModel)
        fun updateRoomList(noonModel: NoonModel?)
        fun navigateToCreateScheduleForRoom(spaceGuid: String?)
    }

    interface Presenter: IBasePresenter<View> {
        fun loadHeaderTitle()
        fun loadRoomList()
        fun notifyRoomListUpdated()
        fun onRoomClicked(spaceGuid: String?)
    }
}
