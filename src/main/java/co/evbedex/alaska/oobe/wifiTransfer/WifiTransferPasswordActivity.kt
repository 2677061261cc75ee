/*
 * Collects the Wi-Fi password for the SSID that SetupModel already holds, writes it back to
 * SetupModel.wiFiPassword and opens DirectorSummaryActivity, passing on the EXTRA_FROM_SETTINGS
 * flag it received. There are two ways forward: the Next button, which saves and moves on
 * directly, and the keyboard Done action, which goes through nextClicked and first checks network
 * connectivity. validateButton keeps Next usable only while the field is non-empty, and runs on
 * every text change and on resume. In debug builds the password is saved per SSID in private
 * shared preferences and filled in again on the next visit.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.NetworkUtils
import kotlinx.android.synthetic.main.activity_wifi_transfer_password.*

/**
 * "enter your wifi password" screen
 */
class WifiTransferPasswordActivity: SetupBaseActivity() {
    private var isFromSettings = false
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        // A restored state means the process context changed, so the whole task is closed.
        // super.onCreate must still run before returning, because Android rejects an onCreate that
        // skips it.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)

        setContentView(R.layout.activity_wifi_transfer_password)
        setHeaderTitle(R.string.setup)

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        findViewById<AppCompatButton>(R.id.next_button).setOnClickListener {
            // The password is read from the field at click time, not captured earlier.
            SetupModel.getInstance().wiFiPassword = wifi_password.text.toString()
            // For debug build save the pw in shared prefs to be used next time
            if (BuildUtils.isDebug()) {
                // The entry is keyed by the SSID stored by the previous screen, so each network
                // keeps its own password.
                getSharedPreferences(NETWORK_PASSWORD_PREFS, MODE_PRIVATE)
                        .edit()
                        .putString(SetupModel.getInstance().wiFiSsid,
                                SetupModel.getInstance().wiFiPassword)
                        .apply()
            }
            val intent = Intent(this, DirectorSummaryActivity::class.java)
            intent.putExtra("EXTRA_FROM_SETTINGS", isFromSettings)
            startActivity(intent)
            // The keyboard is hidden after the next screen has been launched.
            imm?.hideSoftInputFromWindow(wifi_password.windowToken, 0)
        }

        // The click listener reads isFromSettings only when clicked, so setting it after the
        // listener is attached still takes effect.
        if (intent.getBooleanExtra("EXTRA_FROM_SETTINGS", false)) {
            isFromSettings = true
        }

        // Autofill the wifi password if its available in the shared prefs and we are not building
        // in the release mode
        if (BuildUtils.isDebug()) {
            // If no entry exists, this falls back to an empty string, so the field stays empty and
            // Next stays disabled.
            val password = getSharedPreferences(NETWORK_PASSWORD_PREFS, MODE_PRIVATE)
                    .getString(SetupModel.getInstance().wiFiSsid, null) ?: ""
            // This runs before the TextWatcher is added, so it does not trigger validateButton;
            // the call in onResume sets the initial button state.
            wifi_password.setText(password)
        }

        mAllowCellular = false

        wifi_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                validateButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // With empty text, Done shows a toast and returns false, so the event is not consumed.
        // With text, it is consumed and nextClicked handles it.
        wifi_password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (wifi_password.text.toString().isNotEmpty()) {
                    nextClicked()
                    return@setOnEditorActionListener true
                } else {
                    Toast.makeText(applicationContext, R.string.wifi_password_empty_msg, Toast.LENGTH_SHORT).show()
                }
            }
            false
        }

        wifi_password.requestFocus()
        // The keyboard request waits 100 ms after requestFocus, so it runs after onCreate has
        // finished setting up the view.
        mHandler.postDelayed({
            imm?.showSoftInput(wifi_password, 0)
        }, 100)
    }

    override fun onResume() {
        super.onResume()
        validateButton()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // This reverses the slide animation applied on entry.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    // Empty text disables Next and fades it to 30% alpha, and any text enables it at full alpha.
    // Both changes are animated over 200 ms.
    private fun validateButton(){
        val button = findViewById<AppCompatButton>(R.id.next_button)
        val animated = button.animate()
        if (wifi_password.text.toString().isEmpty()) {
            button.isEnabled = false
            animated.alpha(0.3f).setDuration(200).start()
        } else {
            button.isEnabled = true
            animated.alpha(1f).setDuration(200).start()
        }
    }

    private fun nextClicked() {
        // Only proceeds when NetworkUtils reports connectivity; otherwise the base class
        // network-required dialog is shown.
        if(NetworkUtils.verifyNetworkConnectivity(this,false)){
            // For debug build save the pw in shared prefs to be used next time
            if (BuildUtils.isDebug()) {
                getSharedPreferences(NETWORK_PASSWORD_PREFS, MODE_PRIVATE)
                        .edit()
                        .putString(SetupModel.getInstance().wiFiSsid,
                                wifi_password.text.toString())
                        .apply()
            }
            // This reports success to a caller that started this screen for a result.
            setResult(RESULT_OK)
            SetupModel.getInstance().wiFiPassword = wifi_password.text.toString()
            startActivity(Intent(this, DirectorSummaryActivity::class.java).putExtra("EXTRA_FROM_SETTINGS", isFromSettings))
        } else{
            showNetworkRequiredDialog(true)
        }
    }

    companion object {
        /**
         * The same file is used for both saving and autofill, keyed by SSID.
         */
        private const val NETWORK_PASSWORD_PREFS = "network_passwords"
    }
}
