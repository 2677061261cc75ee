/*
 * Passes data and events between the room-picking view and a NoonModel interactor without changing
 * them. Each list call reads the current model again through interactor.getData(). Every view call
 * goes through view?, so nothing happens while no view is attached.
 */
package co.evbedex.alaska.settings.schedule.schedule_select_room

import co.evbedex.alaska.R
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.mvp.BasePresenter
import co.evbedex.alaska.mvp.interactor.ObservableDataInteractor

class ScheduleSelectRoomPresenter(view: ScheduleSelectRoomContract.View, private val interactor: ObservableDataInteractor<NoonModel>)
    : BasePresenter<ScheduleSelectRoomContract.View>(view), ScheduleSelectRoomContract.Presenter {

    override fun loadHeaderTitle() {
        view?.setHeaderTitle(R.string.settings_schedule_room_list_header_title)
    }

    override fun loadRoomList() {
        val model = interactor.getData()
        view?.setupRoomList(model)
    }

    override fun notifyRoomListUpdated() {
        val model = interactor.getData()
        view?.updateRoomList(model)
    }

    override fun onRoomClicked(spaceGuid: String?) {
        view?.navigateToCreateScheduleForRoom(spaceGuid)
    }
}
