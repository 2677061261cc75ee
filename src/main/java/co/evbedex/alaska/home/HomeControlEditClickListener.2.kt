package co.evbedex.alaska.home

import android.view.View
import android.widget.TextView

import co.evbedex.alaska.R

/**
 * Toggles the home-control fragment's edit mode when edit is clicked, keeping the edit label and
 * cancel view in step. It reads mEditWholeHomeSceneMode before toggling, so each branch handles
 * the mode being left.
 */
class HomeControlEditClickListener2(val activity: GridViewActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val editMode = activity.homeControlFrag?.mEditWholeHomeSceneMode ?: false
        if (editMode) {
            activity.homeControlFrag?.toggleEditMode()
            var edit = activity.findViewById<TextView>(R.id.edit)
            edit.text = activity.resources.getString(R.string.edit)

            activity.findViewById<TextView>(R.id.cancel)
                .setOnClickListener(HomeControlCancelNoOp)
            activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()

        } else if (!editMode) {
            // Entering edit mode shows done on the label, fades cancel in and arms it.
            activity.homeControlFrag?.toggleEditMode()
            val edit = activity.findViewById<TextView>(R.id.edit)
            edit.text = activity.resources.getString(R.string.done)

            activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(1f).start()
            // Passing this lets the cancel listener reach the same activity.
            activity.findViewById<TextView>(R.id.cancel)
                .setOnClickListener(HomeControlCancelClickListener2(this))
        }
    }
}
