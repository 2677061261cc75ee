/*
 * Handles clicks on the cancel text view during home-control editing, reaching the activity
 * through the edit listener it was built with. Both branches call the fragment's cancelClicked,
 * reset the edit label to the edit string and fade cancel out after 300 ms. Only the branch for
 * whole-home-scene edit mode also replaces cancel's listener.
 */
package co.evbedex.alaska.home

import android.view.View
import android.widget.TextView

import co.evbedex.alaska.R

class HomeControlCancelClickListener2(private val editListener: HomeControlEditClickListener2) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // A missing fragment counts as not being in edit mode.
        val editMode = editListener.activity.homeControlFrag?.mEditWholeHomeSceneMode ?: false
        if (editMode) {
            editListener.activity.homeControlFrag?.cancelClicked()
            var edit = editListener.activity.findViewById<TextView>(R.id.edit)
            edit.text = editListener.activity.resources.getString(R.string.edit)

            editListener.activity.findViewById<TextView>(R.id.cancel)
                .setOnClickListener(HomeControlCancelNoOp)
            editListener.activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
        } else if (!editMode) {
            editListener.activity.homeControlFrag?.cancelClicked()
            var edit = editListener.activity.findViewById<TextView>(R.id.edit)
            edit.text = editListener.activity.resources.getString(R.string.edit)

            editListener.activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
        }
    }
}
