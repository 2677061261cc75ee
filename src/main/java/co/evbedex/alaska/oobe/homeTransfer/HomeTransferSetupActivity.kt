/*
 * Shows the home transfer setup screen, where both the setup-later text and the next button leave
 * setup the same way: each opens GridViewActivity and finishes this screen.
 */
package co.evbedex.alaska.oobe.homeTransfer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.home.GridViewActivity
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.Tag

class HomeTransferSetupActivity : SetupBaseActivity() {

    /**
     * Assigned in onCreate after setContentView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSetupLaterButton: TextView

    private lateinit var mNextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_transfer_setup)

        setHeaderTitle("HOME TRANSFER")

        mSetupLaterButton = findViewById(R.id.setup_later)
        mSetupLaterButton.setOnClickListener {
            val intent = Intent(this, GridViewActivity::class.java)
            startActivity(intent)
            // Finishing removes this screen from the back stack, so pressing Back in the grid does
            // not bring setup back.
            finish()
        }

        mNextButton = findViewById(R.id.next_button)
        mNextButton.setOnClickListener {
            val intent = Intent(this, GridViewActivity::class.java)
            startActivity(intent)
            finish()
        }

    }

    companion object {
        private val TAG = Tag.make(HomeTransferSetupActivity::class.java)
    }
}
