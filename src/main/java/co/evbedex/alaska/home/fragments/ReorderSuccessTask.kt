/*
 * Runs on the fragment's handler after a reorder is saved. It clears the adapter's reorder flag
 * and shows the scene order updated dialog. The fragment's context must be an Activity, or the
 * cast throws.
 */
package co.evbedex.alaska.home.fragments

import android.app.Activity
import co.evbedex.alaska.R
import co.evbedex.alaska.utils.DialogUtils

internal class ReorderSuccessTask(private val callback: AlterWholeHomeSceneOrderCallback) : Runnable {
    override fun run() {
        callback.fragment.mAdapter?.didReorder = false
        DialogUtils.showMessageDialog(callback.fragment.context as Activity, R.string.whole_home_scene_modal_scene_order_updated_title, R.string.whole_home_scene_modal_scene_updated_message, R.drawable.cloud, R.string.ok, null)
    }
}
