/*
 * Shows the user access summary screen in the setup flow, inflating its layout on creation and
 * setting a fixed header title.
 */
package co.evbedex.alaska.settings.userAccess

import android.os.Bundle

import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity

class UserAccessSummaryActivity : SetupBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_access_summary)
        setHeaderTitle("USER ACCESS")
    }
}
