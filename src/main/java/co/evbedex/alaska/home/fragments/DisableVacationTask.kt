package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.VacationModeUtils

internal class DisableVacationTask(val holder: HomeControlFragment.HomeViewHolder) : Runnable {
    override fun run() {
        Logger.d(HomeControlFragment.TAG, "vacay disable")
        // Sends the vacation-off request; VacationOffCallback updates the local model once the
        // server has turned vacation mode off.
        VacationModeUtils.setVacationMode(holder.context, false, VacationOffCallback(this))
    }
}
