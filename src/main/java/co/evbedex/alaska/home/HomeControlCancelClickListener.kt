/*
 * Acts only when home control is showing and the fragment is in whole-home scene edit mode. It
 * then cancels the edit in the fragment, resets the edit label, and fades out the cancel button
 * after 300 ms. Otherwise a tap does nothing.
 */
package co.evbedex.alaska.home

import android.view.View
import android.widget.TextView
import co.evbedex.alaska.R

internal class HomeControlCancelClickListener(private val activity: GridViewActivity) : View.OnClickListener {

    // Cancels whole-home scene editing and resets the edit and cancel buttons
    override fun onClick(v: View?) {
        if (activity.mIsHomeControl && activity.homeControlFrag?.mEditWholeHomeSceneMode?:false) {
            if (activity.homeControlFrag != null) {
                activity.homeControlFrag?.cancelClicked()
            }

            val editText = activity.findViewById<TextView>(R.id.edit)
            editText.setText(activity.resources.getString(R.string.edit))

            // The empty listener makes later taps on the faded button do nothing.
            activity.findViewById<TextView>(R.id.cancel).setOnClickListener { }
            activity.findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
        }
    }
}
