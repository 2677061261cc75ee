/*
 * Generic settings screen whose header title and body layout come from intent extras, with the
 * body inflated into itemHolder inside a fixed frame layout. The three getters read EXTRA_LAYOUT,
 * EXTRA_TITLE and EXTRA_TITLE_STRING and are open, so a subclass can supply fixed values instead.
 * A zero id means none: Bundle.getInt returns 0 for a missing key, so the header title is left
 * unset or no body is inflated.
 */
package co.evbedex.alaska.settings

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.Tag
import kotlinx.android.synthetic.main.activity_settings_simple.*

open class SimpleSettingsActivity : SetupBaseActivity() {

    open fun getLayout(): Int {
        return if (intent != null && intent.extras != null) {
            intent.extras!!.getInt(EXTRA_LAYOUT)
        } else 0
    }

    open fun getTitleId(): Int {
        return if (intent != null && intent.extras != null) {
            intent.extras!!.getInt(EXTRA_TITLE)
        } else 0
    }

    open fun getTitleString(): String? {
        return if (intent != null && intent.extras != null) {
            intent.extras!!.getString(EXTRA_TITLE_STRING)
        } else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        val layoutId = getLayout()
        val titleStringId = getTitleId()
        val titleString = getTitleString()

        setContentView(R.layout.activity_settings_simple)

        // A title resource id takes precedence; the literal string is used only when the id is 0.
        if (titleStringId != 0) {
            setHeaderTitle(titleStringId)
        } else if (titleString != null) {
            setHeaderTitle(titleString!!)
        }

        if (layoutId != 0) {
            // Attaches the inflated layout directly to itemHolder, using the extension below.
            itemHolder.inflate(layoutId, true)
        }
    }

    fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
        return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
    }

    companion object {

        private val TAG = Tag.make(SimpleSettingsActivity::class.java)

        @JvmField
        var EXTRA_LAYOUT = "EXTRA_LAYOUT"
        @JvmField
        var EXTRA_TITLE = "EXTRA_TITLE"
        @JvmField
        var EXTRA_TITLE_STRING = "EXTRA_TITLE_STRING"
    }

}
