package co.evbedex.alaska.oobe

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import co.evbedex.alaska.R
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.Tag

/**
 * Entry of the setup flow for a home with no rooms: Next picks the Wi-Fi network (unless one is
 * stored) and then the room, as the add-room path does (AddRoomUtils).
 */
class OobeIntroActivity : OobeBaseActivity() {
    companion object {
        private val TAG = Tag.make(OobeIntroActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.activity_oobe_intro)
        setHeaderTitle(R.string.oobe_intro_title)
        findViewById<Button>(R.id.nextButton).setOnClickListener {
            Logger.d(Tag.qaTAG, "Tapped on R.id.nextButton")
            startSetup()
        }
    }

    private fun startSetup() {
        Logger.d(TAG, "startSetup")
        // Stored Wi-Fi credentials (kept by the grid) skip the network screens.
        if (SetupModel.getInstance().wiFiPassword == null) {
            SetupModel.getInstance().activityAfterWifi = SetupRoomSelectActivity::class.java
            startActivity(Intent(this, WiFiSelectionActivity::class.java))
        } else {
            startActivity(Intent(this, SetupRoomSelectActivity::class.java))
        }
    }
}
