/*
 * Drives a screen for creating or editing a scene schedule in a space, with the view issuing calls
 * and the presenter answering through the view. A null scheduleGuid means a new schedule and a
 * non-null one means an existing schedule is edited; this choice decides the default times, which
 * fields are shown, and whether saving creates or alters. Saving first validates the request, then
 * calls the interactor over Retrofit and, on success, posts an update to NoonModelService and
 * closes the screen. subscribeModelObserver and unsubscribeModelObserver are meant to be paired,
 * sharing the stored Disposable.
 */
package co.evbedex.alaska.settings.schedule.schedule

import android.os.Handler
import android.util.Log
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonCreateSceneScheduleResponse
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSceneSchedule
import co.evbedex.alaska.model.NoonSceneScheduleRequest
import co.evbedex.alaska.model.NoonSceneScheduleResponse
import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.mvp.BasePresenter
import co.evbedex.alaska.settings.schedule.TimeType
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

class SchedulePresenter(view: ScheduleContract.View, val interactor: ScheduleContract.Interactor, override var scheduleGuid: String? = null) : BasePresenter<ScheduleContract.View>(view), ScheduleContract.Presenter {

    internal val TAG = Tag.make(javaClass)

    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs the presenter,
     * so posted work runs on that thread.
     */
    private val mHandler: Handler
    /**
     * Set in onSubscribe so unsubscribeModelObserver can dispose the stream; stays null when no
     * subscription was made.
     */
    private var modelSubscription: Disposable? = null

    init {
        this.mHandler = Handler()
    }

    /**
     * A null spaceGuid does nothing. The schedule is looked up in the interactor's structure and
     * the space in its data, so an unknown guid gives null values, which are passed on to the
     * view.
     */
    override fun loadSpace(spaceGuid: String?) {
        spaceGuid?.let { spaceId ->
            val structure = interactor.structure
            val schedule = ModelUtils.findSceneSchedule(scheduleGuid, structure)
            val space = ModelUtils.findSpace(spaceId, interactor.data)

            getView()?.setHeaderTitle(space?.name)
            getView()?.setupSceneList(space, schedule?.scene?.guid)

            var openSchedule: NoonSchedule? = null
            var closeSchedule: NoonSchedule? = null

            // No stored schedule (new, or guid not found) gets default times: open now, close one
            // hour later.
            if (schedule == null) {
                openSchedule = NoonSchedule()
                closeSchedule = NoonSchedule()
                initScheduleWithCurrentTime(openSchedule)
                initScheduleWithCurrentTime(closeSchedule, ONE_HOUR_INCREMENT)
                getView()?.setScheduleTimes(openSchedule, closeSchedule)
            } else {
                getView()?.setScheduleTimes(schedule.onTime, schedule.offTime)
            }

            // Runs even when schedule is null; loadScheduleInformation itself only acts for an
            // existing scheduleGuid.
            loadScheduleInformation(schedule)
        }
    }

    override fun notifySceneListUpdated(spaceGuid: String) {
        val space = ModelUtils.findSpace(spaceGuid, interactor.data)
        getView()?.updateSceneList(space)
    }

    override fun onScheduleNameClicked(currentName: String) {
        getView()?.displayEditScheduleNameDialog(currentName)
    }

    override fun onScheduleNameChanged(newName: String) {
        getView()?.setScheduleName(newName)
    }

    override fun onScheduleTimeClickedFor(time: ScheduleContract.Time, schedule: NoonSchedule?) {
        getView()?.navigateToScheduleTimeSettings(time.requestCode, schedule)
    }

    /**
     * Required-field errors come before time errors: the times are checked only once the required
     * fields are present.
     */
    override fun onSaveButtonPressed(sceneScheduleRequest: NoonSceneScheduleRequest) {
        var hasIncompleteFields = true

        if (hasRequiredFields(sceneScheduleRequest)) {
            hasIncompleteFields = false
            // We check if the user has set both on/off times or if the user only wants us to
            // perform the off time.
            if (!hasValidTimesSet(sceneScheduleRequest)) {
                getView()?.displayInvalidTimesSetForScheduleError()
                return
            }
        }

        if (hasIncompleteFields) {
            getView()?.displayIncompleteFieldsForScheduleError()
        } else {
            getView()?.displayProgressDialog()
            saveSchedule(sceneScheduleRequest)
        }
    }

    /**
     * Forwards the schedule to the view unchanged, including null.
     */
    override fun onScheduleUpdated(sceneSchedule: NoonSceneSchedule?) {
        getView()?.updateSchedule(sceneSchedule)
    }

    /**
     * Subscribes only when editing, so a new schedule never holds a subscription and unsubscribe
     * is a no-op then. Values are delivered on the Android main thread.
     */
    override fun subscribeModelObserver() {
        if (scheduleGuid != null) {
            interactor.dataObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<NoonModel> {
                        override fun onSubscribe(d: Disposable) {
                            modelSubscription = d
                        }

                        override fun onNext(value: NoonModel) {

                        }

                        override fun onError(e: Throwable) {
                            Log.e(TAG, "subscribeModelObserver() - onError: ${e.message}")
                        }

                        override fun onComplete() {
                            Log.d(TAG, "subscribeModelObserver() - onComplete")
                        }
                    })
        }
    }

    override fun unsubscribeModelObserver() {
        modelSubscription?.dispose()
    }

    /**
     * Hour is the current hour plus delta, and any result of 24 or more becomes 0; minutes are
     * kept. At 23:15 with a one-hour delta this gives 0:15, and at 14:40 it gives 15:40.
     */
    private fun initScheduleWithCurrentTime(schedule: NoonSchedule, delta: Long = 0) {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY).toLong()
        val minute = calendar.get(Calendar.MINUTE).toLong()

        schedule.hour = hour + delta
        if (schedule.hour!! >= 24) {
            schedule.hour = 0L
        }

        schedule.minute = minute
        schedule.type = TimeType.TIME_OF_DAY.scheduleType
    }

    /**
     * Fills the edit-only controls. With a null schedule the name is null, the days are an empty
     * list and the enabled switch is off.
     */
    fun loadScheduleInformation(schedule: NoonSceneSchedule?) {
        if (scheduleGuid != null) {
            getView()?.setScheduleName(schedule?.name)
            getView()?.setScheduleDaysOfWeek(schedule?.daysOfWeek ?: emptyList())
            getView()?.showScheduleEnabledSwitch()
            getView()?.setScheduleEnabledSwitchState(schedule?.enabled ?: false)
        }
    }

    /**
     * Must run only after validation, since the view's progress dialog is shown before this is
     * called and each callback dismisses it.
     */
    private fun saveSchedule(scheduleRequest: NoonSceneScheduleRequest) {
        if (scheduleGuid == null) {
            interactor.createSchedule(scheduleRequest, object : Callback<NoonCreateSceneScheduleResponse> {
                override fun onResponse(call: Call<NoonCreateSceneScheduleResponse>, response: Response<NoonCreateSceneScheduleResponse>) {
                    // A failed request that still reaches onResponse arrives here, because
                    // Retrofit calls onFailure only for network or conversion errors.
                    val response = response.body() as NoonCreateSceneScheduleResponse

                    // Builds the local copy from the server's new guid plus the request fields; a
                    // newly created schedule is always marked enabled.
                    val schedule = NoonSceneSchedule()
                    schedule.guid = response.guid
                    schedule.name = scheduleRequest.name
                    schedule.enabled = true

                    val scene = NoonScene()
                    scene.guid = scheduleRequest.scene
                    schedule.scene = scene

                    // The space is resolved from the current structure, not from interactor.data
                    // as in loadSpace.
                    schedule.space = ModelUtils.findSpaceInCurrentStructure(scheduleRequest.space)

                    schedule.offTime = NoonSchedule()
                    schedule.offTime?.hour = scheduleRequest.offTime?.hour
                    schedule.offTime?.minute = scheduleRequest.offTime?.minute
                    schedule.offTime?.type = scheduleRequest.offTime?.type
                    schedule.offTime?.relativeTo = scheduleRequest.offTime?.relativeTo
                    schedule.offTime?.hour = scheduleRequest.offTime?.hour

                    schedule.onTime = NoonSchedule()
                    schedule.onTime?.hour = scheduleRequest.onTime?.hour
                    schedule.onTime?.minute = scheduleRequest.onTime?.minute
                    schedule.onTime?.type = scheduleRequest.onTime?.type
                    schedule.onTime?.relativeTo = scheduleRequest.onTime?.relativeTo
                    schedule.onTime?.hour = scheduleRequest.onTime?.hour

                    schedule.daysOfWeek = scheduleRequest.daysOfWeek

                    // The model update and the view calls are posted so they run on the handler's
                    // thread, after this callback returns.
                    mHandler.post {
                        NoonModelService.getInstance().createSceneSchedule(interactor.structure!!.guid, schedule)
                        getView()?.dismissProgressDialog()
                        getView()?.navigateBackToScheduleList()
                    }
                }

                override fun onFailure(call: Call<NoonCreateSceneScheduleResponse>, t: Throwable) {
                    getView()?.dismissProgressDialog()
                    getView()?.displaySavingScheduleServiceError()
                }

            })
        } else {
            // Existing schedule: the request goes through the overload below, which clears the
            // space before sending.
            saveSchedule(scheduleRequest, object : Callback<NoonSceneScheduleResponse> {
                override fun onResponse(call: Call<NoonSceneScheduleResponse>, response: Response<NoonSceneScheduleResponse>) {
                    // The local copy takes enabled from the request, unlike the create path, which
                    // forces it to true.
                    val schedule = NoonSceneSchedule()
                    schedule.guid = scheduleGuid
                    schedule.name = scheduleRequest.name
                    schedule.enabled = scheduleRequest.enabled

                    val scene = NoonScene()
                    scene.guid = scheduleRequest.scene
                    schedule.scene = scene

                    val offTime = NoonSchedule()
                    offTime.hour = scheduleRequest.offTime?.hour
                    offTime.minute = scheduleRequest.offTime?.minute
                    offTime.relativeTo = scheduleRequest.offTime?.relativeTo
                    offTime.type = scheduleRequest.offTime?.type

                    val onTime = NoonSchedule()
                    onTime.hour = scheduleRequest.onTime?.hour
                    onTime.minute = scheduleRequest.onTime?.minute
                    onTime.relativeTo = scheduleRequest.onTime?.relativeTo
                    onTime.type = scheduleRequest.onTime?.type

                    schedule.daysOfWeek = scheduleRequest.daysOfWeek

                    // alterStructureSceneSchedule gets the request's enabled, name and days plus
                    // fresh copies of both times, keyed by the structure and schedule guids.
                    mHandler.post {
                        NoonModelService.getInstance().alterStructureSceneSchedule(
                                interactor.structure!!.guid,
                                scheduleGuid!!,
                                scheduleRequest.enabled,
                                scheduleRequest.name,
                                schedule.scene,
                                offTime,
                                onTime,
                                scheduleRequest.daysOfWeek)
                        getView()?.dismissProgressDialog()
                        getView()?.navigateBackToScheduleList()
                    }
                }

                override fun onFailure(call: Call<NoonSceneScheduleResponse>, t: Throwable) {
                    Log.e(TAG, "onFalure: unable to save scene schedule. ${t.message}")
                    getView()?.dismissProgressDialog()
                    getView()?.displaySavingScheduleServiceError()
                }

            })
        }
    }

    /**
     * Requires a non-null scheduleGuid; it is only reached from the edit branch. The caller's
     * request object is changed in place.
     */
    private fun saveSchedule(scheduleRequest: NoonSceneScheduleRequest, callback: Callback<NoonSceneScheduleResponse>) {
        // The space is not sent when altering an existing schedule.
        scheduleRequest.space = null
        interactor.alterSchedule(scheduleGuid!!, scheduleRequest, callback)
    }

    /**
     * An off-only schedule (no on time) does not need a scene; both variants need a space, an
     * enabled flag and at least one day.
     */
    private fun hasRequiredFields(request: NoonSceneScheduleRequest): Boolean {
        return if (isOffOnlySchedule(request)) {
            request.space != null
                    && request.enabled != null
                    && request.daysOfWeek != null && !request.daysOfWeek.isEmpty()
        } else {
            request.space != null
                    && request.scene != null
                    && request.enabled != null
                    && request.daysOfWeek != null && !request.daysOfWeek.isEmpty()
        }
    }

    /**
     * Valid when at least one of the on and off times has both hour and minute. For example, an on
     * time of 7:00 with an off time lacking its minute passes, and only both times being
     * incomplete fails.
     */
    private fun hasValidTimesSet(request: NoonSceneScheduleRequest): Boolean {
        return !(hasNullTimes(request.onTime) && hasNullTimes(request.offTime))
    }

    /**
     * Incomplete when either field is null; a minute of 0 still counts as set.
     */
    private fun hasNullTimes(schedule: NoonSchedule): Boolean {
        return schedule.hour == null || schedule.minute == null
    }

    /**
     * Only the on time is tested, so a schedule whose off time is NO_TIME still needs a scene.
     */
    private fun isOffOnlySchedule(request: NoonSceneScheduleRequest): Boolean {
        return TimeType.getTimeTypeFromSchedule(request.onTime) === TimeType.NO_TIME
    }

    companion object {

        /**
         * The number of hours added to the close time's hour in initScheduleWithCurrentTime.
         */
        private const val ONE_HOUR_INCREMENT = 1L

    }
}
