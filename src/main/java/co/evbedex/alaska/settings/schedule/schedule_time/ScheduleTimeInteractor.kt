/*
 * Supplies the current NoonStructure, taken from the model service's model, to the schedule time
 * screen.
 */
package co.evbedex.alaska.settings.schedule.schedule_time

import android.content.Context

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.ModelUtils

class ScheduleTimeInteractor(private val context: Context) : ScheduleTimeContract.Interactor {

    override fun getData(): NoonStructure {
        val kushModel = NoonModelService.getInstance().model
        val currentStructure = ModelUtils.getCurrentStructure(context, kushModel)

        // A missing structure yields a fresh empty NoonStructure, so callers such as the zip code
        // check always get an object.
        if (currentStructure == null) {
            return NoonStructure()
        }
        return currentStructure
    }

}
