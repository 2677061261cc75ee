package co.evbedex.alaska.settings.homeTransfer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.home.GridViewActivity
import co.evbedex.alaska.oobe.SetupBaseActivity

/**
 * Shown by GridViewActivity when the email of a transfer link (EXTRA_EMAIL) is not the signed-in
 * account's.
 */
class TransferHomeEmailConflictActivity : SetupBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_home_email_conflict)
        setHeaderTitle(R.string.home_transfer_email_conflict_title)

        findViewById<TextView>(R.id.header_sub_text).text =
                getString(R.string.home_transfer_email_conflict_message, intent.getStringExtra("EXTRA_EMAIL"))
        findViewById<Button>(R.id.done_button).setOnClickListener {
            // A grid intent without the link's email replaces the grid's own, so the conflict is
            // not shown again on its next resume.
            val intent = Intent(this, GridViewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
        }
    }
}
