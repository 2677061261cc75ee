/*
 * Resume click handler: it hides the resume icon, fades the schedule icon, launches a toggle of
 * the space's active scene and marks its light configuration as not modified. A click throws if
 * mSpace or spaceGuid is null.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import co.evbedex.alaska.kush.NoonModelService
import kotlinx.coroutines.launch

class ScenesFragmentResumeClickListener(private val fragment: ScenesFragment): View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.mResumeSceneIcon?.alpha = 0f
        fragment.mResumeSceneIcon?.visibility = View.INVISIBLE
        fragment.mScheduleIcon?.animate()?.alpha(0f)?.start()

        // With no coroutine scope the toggle is skipped while the flag below still changes.
        fragment.mCoroutineScope?.launch {
            fragment.toggleScene(fragment.mSpace!!.activeScene, true)
        }
        NoonModelService.instance.alterSpaceLightConfigModified(fragment.spaceGuid!!, false)
    }
}
