/*
 * Shows the account panel for the signed-in user: the stored email, an Owner or Resident role
 * taken from the current structure's grants, links to the privacy, about and support screens, and
 * a logout entry. Logout goes through a confirmation dialog, and its confirm action runs signOut.
 * signOut clears local state and the session, then finishes every activity in the task. The
 * dialog's context must be an Activity for logout to work.
 */
package co.evbedex.alaska.home

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.core.app.ActivityCompat

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.settings.AboutSettingsActivity
import co.evbedex.alaska.settings.PrivacySettingsActivity
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.settings.SupportSettingsActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.MessagingServiceUtils
import co.evbedex.alaska.utils.ModelUtils

class AccountSettingsDialog(var ctx: Context) : Dialog(ctx) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.account_settings_dialog_layout)

        // May be null, in which case a null guid is passed to hasGrant.
        val structure = NoonModelService.getInstance().getCurrentStructure()
        val accountEmail = findViewById<TextView>(R.id.account_email)
        accountEmail.text = email
        val accountRole = findViewById<TextView>(R.id.account_role)
        // The role is Owner only when the current structure grants userManagement; every other
        // case shows Resident.
        accountRole.text = if (ModelUtils.hasGrant(structure?.guid, "userManagement"))
            "Owner"
        else
            "Resident"

        val privacyItem = findViewById<SettingsItemView>(R.id.privacy)
        privacyItem.setOnClickListener {
            ctx.startActivity(Intent(ctx, PrivacySettingsActivity::class.java))
        }

        val aboutItem = findViewById<SettingsItemView>(R.id.about)
        aboutItem.setOnClickListener {
            val intent = Intent(ctx, AboutSettingsActivity::class.java)
            ctx.startActivity(intent)
        }

        val supportItem = findViewById<SettingsItemView>(R.id.support)
        supportItem.setOnClickListener {
            val intent = Intent(ctx, SupportSettingsActivity::class.java)
            ctx.startActivity(intent)
        }

        val logoutItem = findViewById<SettingsItemView>(R.id.logout)
        logoutItem.setOnClickListener {
            // Dismissed first so the confirmation is not stacked over this dialog; cancelling the
            // confirmation leaves neither dialog open.
            dismiss()
            // ctx is cast to Activity here and in signOut, so building this dialog with a
            // non-Activity context makes the cast throw ClassCastException on logout.
            DialogUtils.showConfirmationDialog(
                ctx as Activity,
                R.string.settings_account_logout,
                R.string.logout_confirm_msg,
                R.drawable.log_out_icon,
                R.string.settings_account_logout,
                R.string.cancel,
                Runnable {
                    signOut()
                },
                null
            ).show()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        dismiss()
    }

    private val email: String?
    get() {
        // Null when no account email has been stored, which leaves the email view empty.
        val settings = ctx.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE)
        return settings.getString("ACCOUNT_LAST_AUTHENTICATED", null)
    }

    /**
     * The messaging token is unregistered and local preferences are reset while the Kush session
     * still exists, and only then does finishAffinity close this activity and those below it in
     * the task.
     */
    fun signOut() {
        MessagingServiceUtils.unregisterTokenToKush(ctx)
        val hasShownSettingsEditor = ctx.getSharedPreferences("HAS_SHOWN_HOW_IT_WORKS", Context.MODE_PRIVATE).edit()
        hasShownSettingsEditor.putBoolean("HAS_SHOWN_HOW_IT_WORKS", false).apply()
        // Writing null through putString removes the saved home latitude and longitude keys.
        ctx.getSharedPreferences("HOME_LOCATION_LAT", Context.MODE_PRIVATE).edit().putString("lat", null).apply()
        ctx.getSharedPreferences("HOME_LOCATION_LON", Context.MODE_PRIVATE).edit().putString("lon", null).apply()

        // Clears the selected structure so no structure carries over to the next sign-in.
        NoonModelService.getInstance().setCurrentStructure(null, ctx)
        KushHelper.getInstance().signOut()

        ActivityCompat.finishAffinity(ctx as Activity)
    }

    companion object {

        private val HAS_SHOWN_HOW_IT_WORKS = "HAS_SHOWN_HOW_IT_WORKS"
    }
}
