package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.VacationModeUtils

internal class DisableVacationTask(val holder: HomeControlFragment.HomeViewHolder) : Runnable {
    override fun run() {
        Logger.d(HomeControlFragment.TAG, "vacay disable")
        // Sends the vacation-off request, then updates the local model at once; throws
        // NullPointerException when no current structure is loaded.
        VacationModeUtils.setVacationMode(holder.context, false, VacationOffCallback(this))
        NoonModelService.getInstance().alterVacationMode(NoonModelService.getInstance().getCurrentStructure(holder.context)?.guid
                ?: throw NullPointerException(), false, null)
    }
}
