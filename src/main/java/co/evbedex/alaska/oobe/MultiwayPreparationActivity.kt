/*
 * Shows a multiway preparation step. Its next button marks the shared setup model as editing an
 * existing line and opens the add-devices screen, forwarding the line guid this screen received.
 * Backing out clears that flag again.
 */
package co.evbedex.alaska.oobe

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.ui.AddDevicesToRoomActivity
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.Tag

class MultiwayPreparationActivity : OobeBaseActivity() {
    companion object{
        private const val EXTRA_LINE_GUID = "EXTRA_LINE_GUID"
        private val TAG = Tag.make(MultiwayPreparationActivity::class.java)
    }
    /**
     * Null when the launching intent lacks the extra; a null value is then forwarded unchanged.
     */
    private var lineGuid: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.activity_multiway_preparation)
        setHeaderTitle(R.string.multiway)
        findViewById<Button>(R.id.nextButton).setOnClickListener{
            startAddDevicesToRoomActivity()
        }
        lineGuid = intent?.getStringExtra(EXTRA_LINE_GUID)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Undoes the flag set on forward navigation so later screens don't treat setup as editing
        // a line.
        SetupModel.getInstance().editingExistingLine = false
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    private fun startAddDevicesToRoomActivity() {
        Logger.d(Tag.qaTAG, "Tapped on R.id.addDeviceButton")
        val intent = Intent(this, AddDevicesToRoomActivity::class.java)
        // Set before starting the next screen so it reads the flag on creation.
        SetupModel.getInstance().editingExistingLine = true
        intent.putExtra(EXTRA_LINE_GUID, lineGuid)
        startActivity(intent)
    }
}
