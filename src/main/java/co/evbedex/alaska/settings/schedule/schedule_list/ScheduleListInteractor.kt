/*
 * Backs the schedule list with the shared NoonModelService model and sends toggle and delete
 * requests through KushHelper. Toggling reads the schedule's current enabled flag from the
 * structure and requests the opposite value.
 */
package co.evbedex.alaska.settings.schedule.schedule_list

import android.content.Context
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSceneScheduleRequest
import co.evbedex.alaska.model.NoonSceneScheduleResponse
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.ModelUtils
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Callback

open class ScheduleListInteractor(private val context: Context): ScheduleListContract.Interactor {

    override fun getData(): NoonModel
        = NoonModelService.instance.model
    override fun getDataObservable(): Observable<NoonModel>
        = NoonModelService.instance.noonModelObservable
    /**
     * Falls back to an empty NoonStructure, so callers never receive null.
     */
    override val structure: NoonStructure
        get() = ModelUtils.getCurrentStructure(context, data) ?: NoonStructure()

    override fun toggleSchedule(scheduleGuid: String, callback: Callback<NoonSceneScheduleResponse>) {
        val schedule = ModelUtils.findSceneSchedule(scheduleGuid, this.structure)
        // A missing schedule or a null flag counts as disabled, so the request enables it: null
        // becomes false, which is negated to true.
        val enabled = !(schedule?.enabled ?: false)

        val noonSceneScheduleRequest = NoonSceneScheduleRequest()
        noonSceneScheduleRequest.enabled = enabled
        // The request carries only the new enabled value, with daysOfWeek set to null.
        noonSceneScheduleRequest.daysOfWeek = null

        KushHelper.instance.alterSceneSchedule(scheduleGuid, noonSceneScheduleRequest, callback)
    }

    override fun deleteSchedule(scheduleGuid: String, callback: Callback<ResponseBody>) {
        KushHelper.instance.deleteSceneSchedule(scheduleGuid, callback)
    }
}
