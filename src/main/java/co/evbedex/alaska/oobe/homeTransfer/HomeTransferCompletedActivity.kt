package co.evbedex.alaska.oobe.homeTransfer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.oobe.SetupBaseActivity

/**
 * Tells the former owner that the new owner accepted the home transfer. GridViewActivity starts it
 * with the accepted outgoing invitation's EXTRA_INVITATION_GUID and EXTRA_INVITATION_TYPE.
 */
class HomeTransferCompletedActivity : SetupBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_transfer_completed)
        setHeaderTitle(R.string.home_transfer_completed_title)
        enableHomeButton(false)

        val invitationGuid = intent.getStringExtra("EXTRA_INVITATION_GUID")
        findViewById<Button>(R.id.next_button).setOnClickListener {
            // The accepted invitation leaves the local model, so the grid does not show this again.
            NoonModelService.getInstance().deleteOutgoingInvitation(invitationGuid)
            startActivity(Intent(this, HomeTransferSetupActivity::class.java))
            finish()
        }
    }
}
