/*
 * Click listener that toggles the scene on the pager's current page, flipping the space's light
 * state inside a coroutine.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import kotlinx.coroutines.launch

class ToggleSceneClickListener(private val fragment: ScenesFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.run {
            val scenes = mAdapter?.getScenes()
            // A null pager falls back to the first scene.
            val current = scenes?.get(mPager?.currentItem ?: 0)
            // An unknown light state counts as off, so the toggle turns the lights on.
            val isOn = mSpace?.lightsOn ?: false

            if (current != null) {
                mCoroutineScope?.launch {
                    toggleScene(current, !isOn)
                }
            }
        }
    }
}
