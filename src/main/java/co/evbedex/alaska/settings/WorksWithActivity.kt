/*
 * Shows a settings screen that lists assistant and lighting integrations, and opens the matching
 * settings screen when one of its views is tapped. onCreate sets the layout and header and wires
 * the click listeners, and four private helpers each start one target activity with an explicit
 * Intent.
 */
package co.evbedex.alaska.settings

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.settings.worksWith.AlexaSettingsActivity
import co.evbedex.alaska.settings.worksWith.GoogleAssistantSettingsActivity
import co.evbedex.alaska.settings.worksWith.HueSettingsActivity
import co.evbedex.alaska.settings.worksWith.LifxSettingsActivity

class WorksWithActivity : SetupBaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // A non-null saved state means the activity is being recreated, for example after a permission
    // was revoked, so it closes every activity in its task instead of rebuilding this screen.
    if (savedInstanceState != null) {
      Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
      // super.onCreate must still run before finishing, because Android throws if onCreate returns
      // without calling through to it.
      super.onCreate(savedInstanceState)
      finishAffinity()
      return
    }
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_works_with)
    subscribeToViperMsg()
    setHeaderTitle(R.string.works_with)
    setNavigationToExitIcon()

    // The row container, its arrow and its header all call the same helper, so a tap anywhere on
    // the row navigates.
    findViewById<View>(R.id.google).setOnClickListener { goToAssistant() }
    findViewById<ImageView>(R.id.google_arrow).setOnClickListener { goToAssistant() }
    findViewById<TextView>(R.id.google_header).setOnClickListener { goToAssistant() }

    findViewById<View>(R.id.amazon).setOnClickListener { goToAlexa() }
    findViewById<ImageView>(R.id.amazon_arrow).setOnClickListener { goToAlexa() }
    findViewById<ImageView>(R.id.amazon_arrow).setOnClickListener { goToAlexa() }

    findViewById<View>(R.id.lifx).setOnClickListener { goToLIFX() }
    findViewById<ImageView>(R.id.lifx_arrow).setOnClickListener { goToLIFX() }
    findViewById<TextView>(R.id.lifx_header).setOnClickListener { goToLIFX() }

    findViewById<View>(R.id.hue).setOnClickListener { goToHUE() }
    findViewById<ImageView>(R.id.hue_arrow).setOnClickListener { goToHUE() }
    findViewById<TextView>(R.id.hue_header).setOnClickListener { goToHUE() }
  }

  private fun goToAssistant() {
    startActivity(Intent(this, GoogleAssistantSettingsActivity::class.java))
  }

  private fun goToAlexa() {
    startActivity(Intent(this, AlexaSettingsActivity::class.java))
  }

  private fun goToLIFX() {
    val intent = Intent(this, LifxSettingsActivity::class.java)
    // The boolean extra lets the LIFX screen tell that it was opened from this list.
    intent.putExtra("came_from_works_with", true)
    startActivity(intent)
  }

  private fun goToHUE() {
    val intent = Intent(this, HueSettingsActivity::class.java)
    // The Hue screen gets the same extra as LIFX.
    intent.putExtra("came_from_works_with", true)
    startActivity(intent)
  }
}
