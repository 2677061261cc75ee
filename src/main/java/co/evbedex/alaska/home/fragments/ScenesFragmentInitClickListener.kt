/*
 * Click handler that hides the resume icon at once, fades the schedule icon out, starts the active
 * scene toggle and clears the space's light-config-modified flag. mSpace and spaceGuid must be set
 * before any click.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import co.evbedex.alaska.kush.NoonModelService
import kotlinx.coroutines.launch

class ScenesFragmentInitClickListener(private val fragment: ScenesFragment): View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.mResumeSceneIcon?.alpha = 0f
        fragment.mResumeSceneIcon?.visibility = View.INVISIBLE
        fragment.mScheduleIcon?.animate()?.alpha(0f)?.start()

        // Launch returns without waiting, so the flag below is cleared before the toggle may
        // finish; a null scope skips the toggle but the flag is still cleared.
        fragment.mCoroutineScope?.launch {
            fragment.toggleScene(fragment.mSpace!!.activeScene, true)
        }
        NoonModelService.instance.alterSpaceLightConfigModified(fragment.spaceGuid!!, false)
    }
}
