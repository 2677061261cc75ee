/*
 * Base for setup screens: a long back press acts as an ordinary back press, and subclasses can
 * show or hide the navigation button.
 */
package co.evbedex.alaska.oobe

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import co.evbedex.alaska.R
import co.evbedex.alaska.utils.logd

open class OobeBaseActivity : SetupBaseActivity() {
    override fun onLongbackPressed() {
        logd(this, "onLongbackPressed disabled")
        onBackPressed()
    }

    fun setNavigationVisibility(visible: Boolean) {
        if (visible) {
            findViewById<AppCompatImageButton>(R.id.navigation).visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the button's layout space; clickability follows visibility so the
            // hidden button ignores taps.
            findViewById<AppCompatImageButton>(R.id.navigation).visibility = View.INVISIBLE
        }
        findViewById<AppCompatImageButton>(R.id.navigation).isClickable = visible
    }
}
