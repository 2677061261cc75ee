/*
 * Drives the schedule list screen from user actions and model changes. Toggles and deletions go to
 * the interactor as service calls. On a response the shared NoonModelService model is updated
 * locally and the list is redrawn; on failure an error dialog is shown. Separately,
 * subscribeModelObserver redraws the list whenever the model emits, until unsubscribeModelObserver
 * disposes the subscription.
 */
package co.evbedex.alaska.settings.schedule.schedule_list

import android.os.Handler
import android.util.Log
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSceneScheduleResponse
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.mvp.BasePresenter
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScheduleListPresenter(view: ScheduleListContract.View, private val interactor: ScheduleListContract.Interactor): BasePresenter<ScheduleListContract.View>(view), ScheduleListContract.Presenter {

    /**
     * Holds only the latest subscription, and unsubscribeModelObserver disposes just this one.
     */
    private var modelSubscription: Disposable? = null
    private val TAG: String = Tag.make(this::class.java)
    /**
     * Handler() binds to the looper of the thread that constructs the presenter. onDeleteSchedule
     * posts its local model update through it.
     */
    internal var mHandler: Handler = Handler()
    internal val structure: NoonStructure
        get() = interactor.structure

    override fun loadSchedules() {
        view?.setHeaderTitle(R.string.settings_schedule_list_header_title)
        view?.setupScheduleList(structure)
    }

    override fun notifyScheduleListUpdated() {
        view?.updateScheduleList(NoonModelService.instance.currentStructure)
    }

    override fun onClickSchedule(spaceGuid: String, scheduleGuid: String) {
        view?.navigateToSchedule(spaceGuid, scheduleGuid)
    }

    override fun onToggleSchedule(scheduleGuid: String) {
        interactor.toggleSchedule(scheduleGuid, object : Callback<NoonSceneScheduleResponse> {
            override fun onResponse(call: Call<NoonSceneScheduleResponse>?, response: Response<NoonSceneScheduleResponse>?) {
                // Mirrors the change in the local model by flipping the schedule's on/off state
                // under the current structure's guid, then redraws the list.
                NoonModelService.instance.alterSceneScheduleOnOff(structure.guid, scheduleGuid)
                notifyScheduleListUpdated()
            }

            override fun onFailure(call: Call<NoonSceneScheduleResponse>?, t: Throwable?) {
                view?.showServiceErrorDialog()
            }

        })
        //updated ui immediately
        view?.toggleScheduleUI(scheduleGuid)
    }

    override fun onConfirmDeleteSchedule(scheduleGuid: String) {
        val schedule = ModelUtils.findSceneSchedule(scheduleGuid, interactor.structure)
        view?.showConfirmDeleteScheduleDialog(scheduleGuid, schedule?.name)
    }

    /**
     * Works like the single-argument overload but passes the row position on to the dialog. A
     * missing schedule yields a null name rather than an error.
     */
    override fun onConfirmDeleteSchedule(scheduleGuid: String, adapterPosition: Int) {
        val schedule = ModelUtils.findSceneSchedule(scheduleGuid, interactor.structure)
        view?.showConfirmDeleteScheduleDialog(scheduleGuid, schedule?.name, adapterPosition)

    }

    override fun onDeleteSchedule(scheduleGuid: String) {
        interactor.deleteSchedule(scheduleGuid, object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // The local delete and redraw are posted to mHandler, so they run on its looper's
                // thread after this callback returns.
                mHandler.post(object : Runnable {
                    override fun run() {
                        NoonModelService.instance.deleteSceneSchedule(structure.guid, scheduleGuid)
                        notifyScheduleListUpdated()
                    }

                })
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                view?.showServiceErrorDialog()
            }

        })
    }

    override fun onClickAddNewSchedule() {
        // Only an explicit empty list blocks adding. If spaces is null the size check gives null,
        // not 0, so navigation proceeds. For example, spaces = [] shows the dialog, while spaces =
        // null opens the room list.
        if(interactor.structure.spaces?.size == 0) {
            view?.showRoomRequiredToAddScheduleDialog()
        } else {
            view?.navigateToScheduleRoomList()
        }
    }

    override fun subscribeModelObserver() {
        // observeOn moves onNext to the Android main thread before the view is touched. Each
        // emission ignores the emitted model and rereads the structure from the interactor.
        interactor.dataObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonModel> {
                    override fun onNext(model: NoonModel) {
                        view?.updateScheduleList(interactor.structure)
                    }

                    override fun onSubscribe(d: Disposable) {
                        modelSubscription = d
                    }

                    override fun onError(e: Throwable) {
                        Log.e(TAG, "subscribeModelObserver() - onError: ${e?.message}")
                    }

                    override fun onComplete() {
                        Log.d(TAG, "subscribeModelObserver() - onComplete")
                    }

                })
    }

    override fun unsubscribeModelObserver() {
        modelSubscription?.dispose()
    }
}
