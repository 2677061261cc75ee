package co.evbedex.alaska.home

import android.view.ViewTreeObserver

class StructuresLayoutListener(private val activity: GridViewActivity) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Order matters: the first flag that is set wins, and 4 is used when no flag is set.
        when {
            activity.mIsHomeGrid -> {
                activity.structuresPagerAdapter?.setViewState(2)
            }
            activity.mIsHomeControl -> {
                activity.structuresPagerAdapter?.setViewState(3)
            }
            activity.mIsSpaceGrid -> {
                activity.structuresPagerAdapter?.setViewState(1)
            }
            else -> {
                activity.structuresPagerAdapter?.setViewState(4)
            }
        }

        // The callbacks are set again on every layout pass, so pages the pager builds after a
        // switch get them too.
        activity.structuresPagerAdapter
                ?.setHomeControlCallback { activity.showHideHomeControlAndSpaces() }
        activity.structuresPagerAdapter?.setCallback { activity.showHideStructuresAndSpaces() }

    }
}
