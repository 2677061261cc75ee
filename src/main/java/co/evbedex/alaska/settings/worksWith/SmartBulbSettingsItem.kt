/*
 * Provides a settings row that clears SetupModel's current room on each tap and then opens
 * SmartBulbSettingsActivity. On the first tap it shows an informational dialog before navigating.
 * Later taps go straight to the screen. Whether to show the dialog is kept as a boolean in the
 * "ALASKA_PREFS" shared preferences under showModalKey.
 */
package co.evbedex.alaska.settings.worksWith

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import co.evbedex.alaska.R
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Tag

class SmartBulbSettingsItem: SettingsItemView {

    private val TAG = Tag.make(SmartBulbSettingsItem::class.java)

    val showModalKey : String = "SHOW_SMART_BULB_MODAL"

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setOnClickListener {
            // Cleared on every tap, whether or not the dialog is shown.
            SetupModel.getInstance().currentRoom = null
            val defaultPreferences = context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE)
            // Defaults to true when the key is absent, so the first tap with no stored flag shows
            // the dialog.
            var showDialog = defaultPreferences.getBoolean(showModalKey, true)

            if (showDialog) {
                val editor = defaultPreferences.edit()
                // apply() writes asynchronously, so the dialog does not wait for the disk write.
                editor.putBoolean(showModalKey, false).apply()

                // The smart bulb message is shown only once; the flag is cleared above
                // before the dialog is displayed.
                DialogUtils.showMessageDialog(
                    context as Activity,
                    R.string.settings_smart_bulb_title,
                    R.string.settings_smart_bulb_msg,
                    R.drawable.smart_bulb_icon,
                    Runnable { goNext() }
                )
            } else {
                goNext()
            }

        }
    }

    /**
     * Starts the screen without "extra_space_guid", so it has no space guid to forward to the LIFX
     * or Hue screens.
     */
    internal fun goNext(){
        val intent = Intent(context, SmartBulbSettingsActivity::class.java)
        context.startActivity(intent)
    }
}
