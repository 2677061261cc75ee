/*
 * Implements the schedule editor's interactor by delegating to two app-wide singletons.
 * NoonModelService supplies the current model and its change stream, and KushHelper sends the
 * create and alter requests. Nothing is cached here, and structure is recomputed from the live
 * model on every read.
 */
package co.evbedex.alaska.settings.schedule.schedule

import android.content.Context
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonCreateSceneScheduleResponse
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSceneScheduleRequest
import co.evbedex.alaska.model.NoonSceneScheduleResponse
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.ModelUtils
import io.reactivex.Observable
import retrofit2.Callback

class ScheduleInteractor(private val context: Context) : ScheduleContract.Interactor {

    override fun getData(): NoonModel
        = NoonModelService.instance.model

    /**
     * May be null when ModelUtils returns no current structure for this context, because unlike
     * the list interactor no empty fallback is supplied.
     */
    override val structure: NoonStructure?
        get() = ModelUtils.getCurrentStructure(context, this.data)

    override fun getDataObservable(): Observable<NoonModel>
        = NoonModelService.instance.noonModelObservable

    override fun alterSchedule(scheduleGuid: String, scheduleRequest: NoonSceneScheduleRequest, callback: Callback<NoonSceneScheduleResponse>) {
        KushHelper.instance.alterSceneSchedule(scheduleGuid, scheduleRequest, callback)
    }

    override fun createSchedule(scheduleRequest: NoonSceneScheduleRequest, callback: Callback<NoonCreateSceneScheduleResponse>) {
        KushHelper.instance.createSceneSchedule(scheduleRequest, callback)
    }
}
