/*
 * Adapter listener that toggles the tapped scene to the opposite of the passed lights state; space
 * and isSelected are ignored.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.home.SceneAdapter
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSpace
import kotlinx.coroutines.launch

class SceneSelectListener(private val fragment: ScenesFragment) : SceneAdapter.SceneListener {

    override fun onClick(space: NoonSpace?, scene: NoonScene, lightsOn: Boolean, isSelected: Boolean) {
        // Nothing runs if the scope is null.
        fragment.mCoroutineScope?.launch {
            fragment.toggleScene(scene, !lightsOn)
        }
    }
}
