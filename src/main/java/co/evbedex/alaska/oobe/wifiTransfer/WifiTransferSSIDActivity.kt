/*
 * Shows the SSID of the currently connected Wi-Fi network, stores it in SetupModel.wiFiSsid and
 * lets the user go on to the password screen. onResume schedules updateSsidName after one second,
 * and it re-posts itself every second until getCurrentSsid returns a non-empty name; onPause stops
 * it. When the base class runs checkNetworkState, updateUi runs behind a fine-location permission
 * check generated by PermissionsDispatcher. A denial shows a single non-cancelable dialog whose
 * button closes the screen. pickNetwork opens the system Wi-Fi picker, and polling starts again
 * when this screen resumes.
 */
package co.evbedex.alaska.oobe.wifiTransfer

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
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Tag
import kotlinx.android.synthetic.main.activity_wifi_transfer_ssid.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates the WithPermissionCheck calls and the two-argument
 * onRequestPermissionsResult used below from the annotated methods.
 */
@RuntimePermissions
class WifiTransferSSIDActivity : SetupBaseActivity() {
    internal lateinit var handler: Handler
    /**
     * This is the delay in milliseconds between SSID polls and before the first one.
     */
    private val updateSsidDelay = 1000L
    /**
     * It is recomputed from the intent in each onResume and read only by
     * startWifiPasswordActivity.
     */
    private var fromFailedPairing = false

    private var isFromSettings = false
    /**
     * The field stays null until the first denial. It is kept so that a dialog already on screen
     * is not shown again.
     */
    private var permissionRequiredDialog: Dialog? = null

    /**
     * Update the current_network ssid text field constantly until we have the ssid
     */
    private val updateSsidName = object : Runnable {
        // Any non-empty SSID ends the polling. A null or empty one schedules another try one
        // second later.
        override fun run() {
            val ssid = getCurrentSsid(this@WifiTransferSSIDActivity)
            if (ssid != null && ssid.isNotEmpty()) {
                findViewById<TextView>(R.id.current_network).text = ssid
                SetupModel.getInstance().wiFiSsid = ssid
                updateNextButtonState()

            } else {
                // Removing pending copies first ensures only one poll is queued at a time.
                handler.removeCallbacks(this)
                handler.postDelayed(this,updateSsidDelay)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)

        setContentView(R.layout.activity_wifi_transfer_ssid)
        setHeaderTitle(R.string.setup)
        findViewById<Button>(R.id.next_button).setOnClickListener {
            // Next stores the displayed text, trimmed, which replaces the value written by
            // polling.
            SetupModel.getInstance().wiFiSsid = current_network.text
                    .toString()
                    .trim()
            val intent = Intent(this, WifiTransferPasswordActivity::class.java)
            intent.putExtra("EXTRA_FROM_SETTINGS", isFromSettings)
            startActivity(intent)
        }

        if (intent.getBooleanExtra("EXTRA_FROM_SETTINGS", false)) {
            isFromSettings = true
        }

        mAllowCellular = false
        // Cancelling the base class network dialog acts like pressing back.
        mNetworkDialogCancelListener = DialogInterface.OnCancelListener {
            onBackPressed()
        }

        // The handler is created here because onResume and onPause use it and it is lateinit.
        handler = Handler()
    }

    override fun onResume() {
        super.onResume()
        handler.postDelayed(updateSsidName,updateSsidDelay)
        // This is true only when the extra equals "PAIRING_FAILED"; a missing extra gives false.
        fromFailedPairing = intent.getStringExtra("EXTRA_FROM_ADD_DEVICES_TO_ROOM") == "PAIRING_FAILED"
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(updateSsidName)
    }

    override fun onBackPressed() {
        // The RETURN_FROM_PW extra sets a right-side slide transition before the screen closes.
        if(intent.getBooleanExtra("RETURN_FROM_PW",false)){
            window.enterTransition = Slide(Gravity.RIGHT)
        }
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    // Keep getIntent() pointing at the newest intent so later extra lookups see it.
    override fun onNewIntent(intent: Intent?) {
        setIntent(intent)
        super.onNewIntent (intent)
    }

    /**
     * Refreshes the SSID unless the permission required dialog is currently showing.
     */
    private fun updateUiIfDialogDismissed() {
        // While the denial dialog is showing, the refresh is skipped, so the permission is not
        // requested again behind it.
        if (permissionRequiredDialog != null && permissionRequiredDialog!!.isShowing)
            return
        updateUiWithPermissionCheck()
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun updateUi() {
        // getCurrentSsid may return null, which leaves the text view empty and leads to the
        // polling branch below.
        val ssid = getCurrentSsid(this)
        findViewById<TextView>(R.id.current_network).text = ssid
        SetupModel.getInstance().wiFiSsid = ssid

       // An empty result restarts the one-second poll, which fills the field once an SSID becomes
       // available.
       if (current_network!!.text.toString().isEmpty()) {
            handler.removeCallbacks(updateSsidName)
            handler.postDelayed(updateSsidName,updateSsidDelay)
        }
        updateNextButtonState()
    }

    private fun updateNextButtonState(){
        // Clickability and alpha are toggled instead of isEnabled; an empty SSID gives 30% alpha.
        if (current_network.text.toString().isEmpty()) {
            next_button.isClickable = false
            next_button.alpha = 0.3f
        } else {
            next_button.isClickable = true
            next_button.alpha = 1.0f
        }
    }

    fun pickNetwork(view: View) {
        // Opens the system Wi-Fi picker; the extras are handed to it unchanged.
        val intent = Intent("android.net.wifi.PICK_WIFI_NETWORK")
        intent.putExtra("only_access_points", true)
        intent.putExtra("extra_prefs_show_button_bar", true)
        intent.putExtra("wifi_enable_next_on_connect", true)
        startActivity(intent)
    }

    override fun checkNetworkState() {
        // After the base class check, the SSID is refreshed under the permission check unless the
        // denial dialog is up.
        super.checkNetworkState()
        updateUiIfDialogDismissed()
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun startWifiPasswordActivity() {
        val intent = Intent(this, WifiTransferPasswordActivity::class.java)
        // fromFailedPairing, computed in onResume, is passed on as EXTRA_SKIP_SELECT_ROOM.
        intent.putExtra("EXTRA_SKIP_SELECT_ROOM", fromFailedPairing)
        startActivity(intent)
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showDeniedForLocation() {
        // Denial and never-ask-again both lead to the same dialog.
        showPermissionNeeded ()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showNeverAskForLocation() {
        showPermissionNeeded ()
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant results are forwarded to the generated dispatcher, which calls the
        // @NeedsPermission method on a grant or the denial handlers otherwise.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun showPermissionNeeded() {
        // Only show the permission required dialog if there isn't one already showing.
        if (permissionRequiredDialog != null && permissionRequiredDialog!!.isShowing)
            return
        // The dialog button dismisses the dialog and finishes this screen, since the flow cannot
        // go on without location.
        permissionRequiredDialog = DialogUtils.showMessageDialog(
                this@WifiTransferSSIDActivity,
                R.string.ble_permissions_denied_title,
                R.string.ble_permissions_denied_msg) {
            permissionRequiredDialog?.dismiss()
            finish()
        }
        permissionRequiredDialog?.setOnDismissListener(null)
        // A non-cancelable dialog cannot be closed by back or an outside tap, so only its button
        // clears it.
        permissionRequiredDialog?.setCancelable(false)
    }

    companion object {
        internal val TAG = Tag.make(WifiTransferSSIDActivity::class.java)
        @Suppress("DEPRECATION")
        fun getCurrentSsid(context: Context): String? {
            var ssid: String? = null
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val connectionInfo = wifiManager.connectionInfo
                if (connectionInfo != null) {
                    ssid = connectionInfo.ssid
                    Log.i(TAG, "$ssid Freq: ${connectionInfo.frequency}")
                }
            }
            return ssid
        }
    }
}
