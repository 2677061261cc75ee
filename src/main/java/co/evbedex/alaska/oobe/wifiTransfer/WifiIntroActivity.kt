/*
 * Intro screen of the Wi-Fi update flow. Its start button opens WifiTransferSSIDActivity and
 * passes on whether the flow came from settings. A "setup later" link is shown only outside
 * settings, and back ends the task on both paths. On creation it also asks NoonModelService to
 * order leases for this context.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.Tag

class WifiIntroActivity : SetupBaseActivity() {

    private var isFromSettings = false


    override fun onCreate(savedInstanceState: Bundle?) {

        if (null != savedInstanceState) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        this.setContentView(R.layout.activity_wifi_intro)
        setNavigationToExitIcon()

        setHeaderTitle("UPDATE WIFI")

        // The listener reads isFromSettings when clicked, so it sends the value set a few lines
        // below.
        findViewById<Button>(R.id.start_update).setOnClickListener {
            val intent = Intent(this, WifiTransferSSIDActivity::class.java)
            intent.putExtra("EXTRA_FROM_SETTINGS", isFromSettings)
            startActivity(intent)
        }

        // A missing extra counts as false.
        if (intent.getBooleanExtra("EXTRA_FROM_SETTINGS", false) == true) {
            isFromSettings = true
        }

        if (isFromSettings) {
            findViewById<TextView>(R.id.setup_later).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.setup_later).visibility = View.VISIBLE
            // "Setup later" runs the same path as the back button, which here closes the task.
            findViewById<TextView>(R.id.setup_later).setOnClickListener {
                onBackPressed()
            }
        }

        NoonModelService.getInstance().orderLeases(this@WifiIntroActivity)
    }

    /**
     * Both branches end in finishAffinity. The settings branch first runs the default back
     * handling.
     */
    override fun onBackPressed() {
        if (!isFromSettings) {
            finishAffinity()
        } else {
            super.onBackPressed()
            finishAffinity()
        }

    }

    companion object {
        private val TAG = Tag.make(WifiIntroActivity::class.java)
    }
}
