/*
 * Acts as the edit button for whole-home scenes. When the fragment is already editing, it toggles
 * the mode and hides the cancel button. When home control shows but editing is off, it toggles the
 * mode, relabels edit to done and fades cancel in. A final check on the mode flag then decides
 * which cancel listener stays attached. Every path reads the flag through safe calls, so a null
 * fragment counts as not editing.
 */
package co.evbedex.alaska.home

import android.view.View
import android.widget.TextView
import co.evbedex.alaska.R

internal class HomeControlEditClickListener(private val activity: GridViewActivity) : View.OnClickListener {

    // Toggles whole-home scene edit mode and updates the edit and cancel buttons to match
    override fun onClick(v: View?) {
        if (activity.mIsHomeControl && activity.homeControlFrag?.mEditWholeHomeSceneMode ?:false) {
            if (activity.homeControlFrag != null) {
                activity.homeControlFrag?.toggleEditMode()
            }
            val editText = activity.findViewById<TextView>(R.id.edit)
            // This leaves the same end state as the cancel listener: edit label, inert cancel
            // button, faded out.
            editText.text = activity.resources.getString(R.string.edit)

            activity.findViewById<TextView>(R.id.cancel).setOnClickListener {}
            activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
        } else if (activity.mIsHomeControl) {
            if (!(activity.homeControlFrag?.mEditWholeHomeSceneMode?:false)) {
                if (activity.homeControlFrag != null) {
                    activity.homeControlFrag?.toggleEditMode()
                }
                // The button is made visible before fading to full alpha so that the animation can
                // be seen.
                activity.findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE
                val editText = activity.findViewById<TextView>(R.id.edit)
                editText.text = activity.resources.getString(R.string.done)

                activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(1f).start()

                // This listener is replaced below whenever the toggle leaves the fragment in edit
                // mode.
                activity.findViewById<TextView>(R.id.cancel).setOnClickListener {
                    if (activity.mIsHomeControl && activity.homeControlFrag?.mEditWholeHomeSceneMode?:false) {
                        if (activity.homeControlFrag != null) {
                            activity.homeControlFrag?.cancelClicked()
                        }

                        val editText1 = activity.findViewById<TextView>(R.id.edit)
                        editText1.text = activity.resources.getString(R.string.edit)

                        activity.findViewById<TextView>(R.id.cancel).setOnClickListener {}
                        activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
                    }

                }
            }
        }
        // Add the cancel callback here
        if (activity.homeControlFrag?.mEditWholeHomeSceneMode?:false) {
            // After cancelClicked, the fragment's flag is read again. False restores the edit
            // label, clears this listener and fades cancel out. True keeps the done label and
            // leaves cancel visible.
            activity.findViewById<TextView>(R.id.cancel).setOnClickListener { v ->
                if (activity.homeControlFrag != null) {
                    activity.homeControlFrag?.cancelClicked()
                }
                if (!(activity.homeControlFrag?.mEditWholeHomeSceneMode?:false)) {
                    val editText = activity.findViewById<TextView>(R.id.edit)
                    editText.text = activity.resources.getString(R.string.edit)
                    activity.findViewById<TextView>(R.id.cancel).setOnClickListener {}
                    activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
                } else if (activity.homeControlFrag?.mEditWholeHomeSceneMode?:false) {
                    val editText = activity.findViewById<TextView>(R.id.edit)
                    editText.text = activity.resources.getString(R.string.done)
                    activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(1f).start()

                }

            }
        }
    }
}
