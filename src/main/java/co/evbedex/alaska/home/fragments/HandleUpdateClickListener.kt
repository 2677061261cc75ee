/*
 * Handles a click by hiding the resume and schedule icons, then toggling the space's active scene
 * in the fragment's coroutine scope. When the lighting config is unmodified it inverts the current
 * light state; otherwise it forces the scene on and clears the modified flag.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import co.evbedex.alaska.kush.NoonModelService
import kotlinx.coroutines.launch

class HandleUpdateClickListener(private val fragment: ScenesFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.run {
            mResumeSceneIcon?.alpha = 0f
            mResumeSceneIcon?.visibility = View.INVISIBLE
            mScheduleIcon?.animate()?.alpha(0f)?.start()

            // Only an explicit false matches, so a null mSpace or null flag takes the else branch.
            if (mSpace?.lightingConfigModified == false) {
                mCoroutineScope?.launch {
                    val lightsOn = mSpace?.lightsOn
                    // An unknown light state is treated as off, so toggleScene receives false.
                    if (lightsOn != null) {
                        toggleScene(mSpace!!.activeScene, !lightsOn)
                    } else {
                        toggleScene(mSpace!!.activeScene, false)
                    }
                }
            } else {
                mCoroutineScope?.launch {
                    toggleScene(mSpace?.activeScene!!, true)
                }

                // This runs outside the launched coroutine, so it does not wait for toggleScene;
                // spaceGuid must be non-null here.
                NoonModelService.instance.alterSpaceLightConfigModified(
                    spaceGuid!!,
                    false
                )
            }
        }
    }
}
