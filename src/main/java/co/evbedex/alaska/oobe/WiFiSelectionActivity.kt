/*
 * Shows the name of the Wi-Fi network the phone is on during setup and lets the user go on to the
 * password screen once a name is known. Reading the name and moving on are gated on fine location
 * permission through PermissionsDispatcher: the generated WithPermissionCheck calls run updateUi
 * or startWifiPasswordActivity only once it is granted. While the activity is resumed, a Handler
 * polls about once a second until an SSID appears, then writes it to the label and to the
 * SetupModel singleton. If permission is refused, a blocking dialog is shown and the activity
 * finishes.
 */
package co.evbedex.alaska.oobe

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.transition.Slide
import android.view.Gravity
import android.view.View

import co.evbedex.alaska.R
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.Tag

import kotlinx.android.synthetic.main.activity_wi_fi_selection.*

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class WiFiSelectionActivity : OobeBaseActivity() {

    companion object {
        internal val TAG = Tag.make(WiFiSelectionActivity::class.java)

        /**
         * Returns null when there is no active network or it is not connected; otherwise it
         * returns the SSID from WifiManager's connection info. That value can be absent, or
         * wrapped in quotes as Android reports it.
         */
        fun getCurrentSsid(context: Context): String? {
            var ssid: String? = null
            val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connManager.activeNetworkInfo
            if (networkInfo != null) {
                if (networkInfo.isConnected) {
                    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val wifiInfo = wifiManager.connectionInfo
                    if (wifiInfo != null) {
                        ssid = wifiInfo.ssid
                        val freq = wifiInfo.frequency
                        Logger.i(TAG, "$ssid Freq: $freq")
                    }
                }
            }
            return ssid
        }
    }

    /**
     * Polling interval in milliseconds, shared by onResume, updateUi and the poller.
     */
    private val updateSsidDelay = 1000L
    /**
     * Kept so that only one permission dialog is shown at a time, and so that UI refreshes are
     * skipped while it is visible.
     */
    private var permissionRequiredDialog: Dialog? = null
    internal lateinit var handler: Handler
    /**
     * Set in onResume from the launching intent, then forwarded as EXTRA_SKIP_SELECT_ROOM.
     */
    private var fromFailedPairing: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wi_fi_selection)
        subscribeToViperMsg()
        setHeaderTitle(getString(R.string.wifi_selection_activity_title))
        mAllowCellular = false
        // Cancelling the base class's network dialog backs out of this screen.
        mNetworkDialogCancelListener = DialogInterface.OnCancelListener {
            onBackPressed()
        }
        handler = Handler()
        // The SSID is only read once location permission is granted, so this goes through the
        // generated permission wrapper.
        updateUiWithPermissionCheck()
    }

    override fun onResume() {
        super.onResume()
        // Polling starts on every resume, and onPause removes it, so no callbacks run while
        // paused.
        handler.postDelayed(updateSsidName, updateSsidDelay)
        // An extra equal to "PAIRING_FAILED" gives true, while any other value or no extra gives
        // false. It is read here so that an intent delivered through onNewIntent is seen.
        fromFailedPairing = if(intent.getStringExtra("EXTRA_FROM_ADD_DEVICES_TO_ROOM") != null) {
            intent.getStringExtra("EXTRA_FROM_ADD_DEVICES_TO_ROOM") == "PAIRING_FAILED"
        } else {
            false
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(updateSsidName)
    }

    override fun onBackPressed() {
        // Only when returning from the password screen is the enter transition set to slide from
        // the right, before the normal back handling.
        intent.getBooleanExtra("RETURN_FROM_PW", false).also {
            if (it) {
                window.enterTransition = Slide(Gravity.RIGHT)
            }
        }
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent?) {
        // Replaces the stored intent so that later getIntent reads in onResume and onBackPressed
        // see the new extras.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    private fun updateUiIfDialogDismissed() {
        // Re-requesting permission while the denial dialog is up would only run the denial path
        // again.
        if(permissionRequiredDialog?.isShowing == true){
            return
        }
        updateUiWithPermissionCheck()
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun updateUi() {
        val ssid = getCurrentSsid(this@WiFiSelectionActivity)
        network_name.text = ssid
        SetupModel.getInstance().wiFiSsid = ssid
        // An empty label means no SSID yet, so polling is restarted. Removing first keeps at most
        // one pending poll.
        if(network_name.text.toString().isEmpty()){
            handler.removeCallbacks(updateSsidName)
            handler.postDelayed(updateSsidName, updateSsidDelay)
        }
        updateNextButtonState()
    }

    // Polls until the device reports a Wi-Fi SSID, then shows it.
    private val updateSsidName = object: Runnable {
        override fun run() {
            val ssid = getCurrentSsid(this@WiFiSelectionActivity)
            val isNullOrEmpty = ssid.isNullOrEmpty()
            if (isNullOrEmpty) {
                // Removing before reposting keeps a single queued copy of this runnable.
                handler.removeCallbacks(this)
                handler.postDelayed(this, updateSsidDelay)
            } else {
                network_name.text = ssid
                SetupModel.getInstance().wiFiSsid = ssid
            }
        }
    }
    private fun updateNextButtonState() {
        // An empty name leaves Next unclickable and faded to 30% opacity.
        if (network_name.text.toString().isEmpty()) {
            nextButton.isClickable = false
            nextButton.alpha = 0.3F
        } else {
            nextButton.isClickable = true
            nextButton.alpha = 1F
        }
    }

    fun nextClicked(view: View) {
        Logger.d(Tag.qaTAG, "Tapped on R.id.nextButton")
        startWifiPasswordActivityWithPermissionCheck()
    }

    fun pickNetwork(view: View) {
        // Opens the system Wi-Fi picker. The SSID shown on return comes from polling or from the
        // next UI refresh.
        val intent = Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)
        intent.putExtra("only_access_points", true)
        intent.putExtra("extra_prefs_show_button_bar", true)
        intent.putExtra("wifi_enable_next_on_connect", true)
        startActivity(intent)
    }

    override fun checkNetworkState() {
        super.checkNetworkState()
        // After the base network check, refresh the SSID unless the permission dialog is open.
        updateUiIfDialogDismissed()
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun startWifiPasswordActivity() {
        val intent = Intent(this, WiFiPasswordActivity::class.java)
        intent.putExtra("EXTRA_SKIP_SELECT_ROOM", fromFailedPairing)
        startActivity(intent)
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showDeniedForLocation() {
        showPermissionNeeded()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showNeverAskForLocation() {
        showPermissionNeeded()
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated dispatcher, which calls the annotated granted, denied
        // or never-ask methods.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun showPermissionNeeded() {
        if (permissionRequiredDialog?.isShowing == true) {
            return
        }
        // The dialog's button dismisses it and finishes the activity. It is made non-cancelable,
        // so that button is the only way out. If no dialog is returned, the field stays null.
        permissionRequiredDialog = DialogUtils.showMessageDialog(this,
                R.string.ble_permissions_denied_title, R.string.ble_permissions_denied_msg,
                Runnable {
                    permissionRequiredDialog?.dismiss()
                    finish()
                })?.apply {
            setOnDismissListener(null)
            setCancelable(false)
        }
    }
}
