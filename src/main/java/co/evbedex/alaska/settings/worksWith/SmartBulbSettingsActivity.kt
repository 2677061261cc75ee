/*
 * Shows a screen with two smart bulb integrations, LIFX and Hue, each leading to its own settings
 * activity. The space guid this screen was started with is passed on to whichever activity is
 * chosen. Slide animations run on entry and reverse on back.
 */
package co.evbedex.alaska.settings.worksWith

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity

class SmartBulbSettingsActivity : SetupBaseActivity() {

    private val TAG = SmartBulbSettingsActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.settings_smart_bulb)
        setHeaderTitle("SMART BULBS")

        // The row, its arrow and its header all share one handler, so a tap anywhere on the row
        // navigates.
        findViewById<View>(R.id.lifx).setOnClickListener { goToLIFX() }
        findViewById<ImageView>(R.id.lifx_arrow).setOnClickListener { goToLIFX() }
        findViewById<TextView>(R.id.lifx_header).setOnClickListener { goToLIFX() }

        findViewById<View>(R.id.hue).setOnClickListener { goToHUE() }
        findViewById<ImageView>(R.id.hue_arrow).setOnClickListener { goToHUE() }
        findViewById<TextView>(R.id.hue_header).setOnClickListener { goToHUE() }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Runs after finish so the exit slides in the opposite direction to the entry at onCreate.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    private fun goToLIFX() {
        // This reads the activity's launching intent; the local val on the next line shadows it.
        // If the extra is absent, the new intent carries none.
        val spaceGuid = intent?.getStringExtra("extra_space_guid")
        val intent = Intent(this, LifxSettingsActivity::class.java)
        spaceGuid?.let { intent.putExtra("extra_space_guid", spaceGuid) }
        startActivity(intent)
    }

    private fun goToHUE() {
        val spaceGuid = intent?.getStringExtra("extra_space_guid")
        val intent = Intent(this, HueSettingsActivity::class.java)
        spaceGuid?.let { intent.putExtra("extra_space_guid", spaceGuid) }
        startActivity(intent)
    }
}
