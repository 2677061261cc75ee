/*
 * Toggles the home control fragment's whole-home scene edit mode when the edit/done button is
 * tapped. The label switches between edit and done, the cancel button fades in or out after a 300
 * ms delay, and its click listener is swapped to match the edit state that results.
 */
package co.evbedex.alaska.home

import android.view.View
import android.widget.TextView

import co.evbedex.alaska.R

/**
 * Manage edit/done button click
 */
class EditCancelDoneClickListener(private val activity: GridViewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.mIsHomeControl) {
            // A null homeControlFrag falls to the else branch: the safe calls skip the toggle, yet
            // the label still becomes done.
            if (activity.homeControlFrag?.mEditWholeHomeSceneMode == true) {
                activity.homeControlFrag?.toggleEditMode()
                activity.findViewById<TextView>(R.id.edit).text = activity.resources.getString(R.string.edit)
                // The fade-out never resets visibility, so the cancel view stays laid out at alpha
                // 0 and gets HomeControlCancelNoOp as its listener.
                activity.findViewById<TextView>(R.id.cancel)
                        .setOnClickListener(HomeControlCancelNoOp)
                activity.findViewById<TextView>(R.id.cancel).animate()
                        .setStartDelay(300)
                        .alpha(0f)
                        .start()
            } else if (activity.homeControlFrag?.mEditWholeHomeSceneMode != true) {
                activity.homeControlFrag?.toggleEditMode()
                activity.findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.edit).text = activity.resources.getString(R.string.done)
                activity.findViewById<TextView>(R.id.cancel).animate()
                        .setStartDelay(300)
                        .alpha(1f)
                        .start()
                activity.findViewById<TextView>(R.id.cancel).setOnClickListener(HomeControlCancelClickListener(activity))
            }
        }
        // Runs whether or not mIsHomeControl is set; while edit mode is on, this listener takes
        // the place of any set on cancel above.
        if (activity.homeControlFrag?.mEditWholeHomeSceneMode == true) {
            activity.findViewById<TextView>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity.homeControlFrag?.cancelClicked()
                    // The flag is read again after cancelClicked, so the label and fade follow
                    // whatever state that call leaves.
                    if (activity.homeControlFrag?.mEditWholeHomeSceneMode != true) {
                        activity.findViewById<TextView>(R.id.edit).text = activity.resources.getString(R.string.edit)
                        activity.findViewById<TextView>(R.id.cancel)
                                .setOnClickListener(HomeControlCancelNoOp)
                        activity.findViewById<TextView>(R.id.cancel).animate()
                                .setStartDelay(300)
                                .alpha(0f)
                                .start()
                    } else if (activity.homeControlFrag?.mEditWholeHomeSceneMode == true) {
                        activity.findViewById<TextView>(R.id.edit).text = activity.resources.getString(R.string.done)
                        activity.findViewById<TextView>(R.id.cancel).animate()
                                .setStartDelay(300)
                                .alpha(1f)
                                .start()
                    }
                }
            })
        }
    }

}
