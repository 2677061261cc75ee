/*
 * Runs the Hue settings screen on top of the shared OAuth settings flow, supplying its resources
 * and replacing several of its steps. Connecting fetches a web URL from the server through
 * KushHelper and opens it, while removal deletes the OAuth resource by id. Whether Hue is
 * configured is read from KushHelper, and validateIntegration, showConnected and removeID all feed
 * that state into updateUI, which enables or disables the next button and the update-bulbs link.
 * Network callbacks post their view changes through runOnUiThread, and the progress dialog opened
 * for a bulb sync is dismissed on both success and failure.
 */
package co.evbedex.alaska.settings.worksWith

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.Integration
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonBulbChange
import co.evbedex.alaska.model.NoonHueUrl
import co.evbedex.alaska.settings.OAuthSettingsActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Tag

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HueSettingsActivity : OAuthSettingsActivity() {

    companion object {
        /**
         * Intent extra key; when it is true the next button navigates without a space guid,
         * otherwise the guid from the extra_space_guid extra is passed along.
         */
        const val CAME_FROM_WORKS_WITH = "came_from_works_with"
    }
    private val TAG = Tag.make(this::class.java)
    private val googleAppPackageName = "com.google.android.apps.googleassistant"

    override fun getLayout(): Int {
        return R.layout.activity_settings_hue
    }
    override fun getHeaderTitle(): Int {
        return R.string.settings_hue
    }
    override val integration: Integration
        get() {
            return Integration.HUE
        }
    override fun getOAuthPackageName(): String {
        return googleAppPackageName
    }
    override fun getOAuthPlaystoreURI(): String {
        return "market://details?id=$googleAppPackageName"
    }

    override fun getOAuthDeepLink(): String {
        return "https://assistant.google.com/services/a/uid/00000045c16aa0ae?hl=en-US"
    }
    override fun getOAuthRemoveIcon(): Int {
        return R.drawable.smart_bulb_icon
    }
    override fun getOAuthRemoveMessage(): Int {
        return R.string.settings_hue_remove_dialog_msg
    }
    override fun getOAuthRemoveTitle(): Int {
        return R.string.settings_hue_remove_dialog_title
    }
    override fun getConfirmationTitle(): Int {
        return R.string.settings_hue
    }
    override fun getConfirmationMessage(): Int {
        return R.string.settings_hue_dialog_msg
    }
    override fun getDialogIcon(): Int {
        return R.drawable.smart_bulb_icon
    }
    override fun getDisconnectMessage(): Int {
        return R.string.settings_hue_disconnect
    }
    override fun getNotConnected(): Int {
        return R.string.settings_hue_info_not_connected
    }
    override fun getIsConnected(): Int {
        return R.string.settings_hue_info_connected
    }
    override fun getConnect(): Int {
        return R.string.settings_hue_connect
    }
    override fun getLearnMoreURL(): String {
        return KushHelper.instance.getUrls()?.getGoogleAssistantKB()!!
    }

    /**
     * Re-reads the configured state after the base validation so the buttons match it.
     */
    override fun validateIntegration() {
        super.validateIntegration()
        updateUI(isOAuthConfigured())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Slides in from the right; onBackPressed plays the mirrored animation on the way out.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)

        val nextButton = findViewById<AppCompatButton>(R.id.nextButton)
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.d(TAG, "next")
                val cameFromWorksWith = intent?.getBooleanExtra(CAME_FROM_WORKS_WITH, false)
                // Only an explicit true takes the second branch: a missing extra gives the default
                // false and a null intent gives null, and both navigate with the space guid, which
                // may itself be null.
                if(cameFromWorksWith == null || cameFromWorksWith != true) {
                    HueSettingsItem.HueNavigation(this@HueSettingsActivity, intent?.getStringExtra("extra_space_guid"))
                } else {
                    HueSettingsItem.HueNavigation(this@HueSettingsActivity)
                }

            }
        })

        val updateBulbsButton = findViewById<AppCompatTextView>(R.id.updateBulbs)
        updateBulbsButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                Log.d(TAG, "next")

                // The progress dialog opens before the request and is dismissed in both callbacks.
                val dialog = DialogUtils.showProgressDialog(this@HueSettingsActivity, R.string.hue_updated)

                // Asks the server to sync the hue lines and applies each returned NoonBulbChange
                // to the local model before the confirmation dialog is shown.
                KushHelper.instance.syncExternalLines("hue", object : Callback<List<NoonBulbChange>> {
                    override fun onResponse(call: Call<List<NoonBulbChange>>?, response: Response<List<NoonBulbChange>>?) {
                        Log.d(TAG, "syncExternalLines succeed")
                        // A null response or body skips the loop.
                        var changes = response?.body()

                        changes?.forEach {
                            NoonModelService.instance.alterSmartBulbLine(it)
                        }

                        dialog?.dismiss()

                        this@HueSettingsActivity.runOnUiThread(object : Runnable {
                            override fun run() {
                                DialogUtils.showMessageDialog(this@HueSettingsActivity, R.string.scenes_updated, R.string.scenes_hue_updated_names, R.drawable.room_living_on)
                            }
                        })
                    }

                    override fun onFailure(call: Call<List<NoonBulbChange>>?, t: Throwable?) {
                        Log.e(TAG, "syncExternalLines fail")
                        dialog?.dismiss()
                        DialogUtils.showServiceErrorDialog(this@HueSettingsActivity)
                    }
                })
            }
        })


    }

    /**
     * Reverses the entry animation: this screen slides out to the right as the previous one slides
     * in from the left.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        this@HueSettingsActivity.finish()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    /**
     * When configured, the next button is enabled at full opacity with the add-bulbs label and the
     * update link is shown; otherwise the button is made unclickable at 0.3 opacity and the link
     * is removed from layout, while the button text is left as it was.
     */
    override fun updateUI(oauthConfigured: Boolean) {
        super.updateUI(oauthConfigured)

        // Posted to the UI thread so network callbacks can call it.
        this@HueSettingsActivity.runOnUiThread(object : Runnable {
            override fun run() {
                if (oauthConfigured) {
                    findViewById<AppCompatButton>(R.id.nextButton)!!.isClickable = true
                    findViewById<AppCompatButton>(R.id.nextButton)!!.alpha = 1.0f
                    findViewById<AppCompatButton>(R.id.nextButton)!!.text = resources.getText(R.string.settings_hue_add_hue_bulbs)

                    findViewById<AppCompatTextView>(R.id.updateBulbs)!!.isClickable = true
                    findViewById<AppCompatTextView>(R.id.updateBulbs)!!.visibility = View.VISIBLE
                } else {

                    findViewById<AppCompatButton>(R.id.nextButton)!!.isClickable = false
                    findViewById<AppCompatButton>(R.id.nextButton)!!.alpha = 0.3f

                    findViewById<AppCompatTextView>(R.id.updateBulbs)!!.isClickable = false
                    findViewById<AppCompatTextView>(R.id.updateBulbs)!!.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Asks KushHelper for the HUE integration's state rather than using the base class's check.
     */
    override fun isOAuthConfigured(): Boolean {
        return KushHelper.instance.isOAuthConfigured(integration)
    }

    override fun getConnectedText(): String {
        return getString(R.string.connected_hue)
    }

    /**
     * Deletes the OAuth resource by id; only a successful response resets the UI to unconfigured
     * and shows the disconnect toast, while an error status or a failed call is just logged and
     * the screen keeps its state.
     */
    override fun removeID(id: String) {
        KushHelper.instance.deleteOAuthResource(id, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    this@HueSettingsActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            this@HueSettingsActivity.updateUI(false)
                            this@HueSettingsActivity.showToast(getDisconnectMessage())
                        }
                    })
                } else {
                    Log.e(TAG, "Unable to delete OAuth client (onResponse)")
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                Log.e(TAG, "Unable to delete OAuth client (onFailure)")
            }
        })
    }

    /**
     * Instead of launching an app, fetches the Hue link URL from the server and opens it with an
     * ACTION_VIEW intent, which lets the system pick a handler such as a browser.
     */
    override fun startOAuthApp() {
        Log.d(TAG, "launch web page")

        KushHelper.instance.getHueUrl(object : Callback<NoonHueUrl> {
            override fun onResponse(call: Call<NoonHueUrl>?, response: Response<NoonHueUrl>?) {
                val url = response?.body()
                Log.d(TAG, "hue url = ${url}")
                this@HueSettingsActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        val uri = Uri.parse(url!!.url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    }
                })
            }

            override fun onFailure(call: Call<NoonHueUrl>?, t: Throwable?) {
                // A failed fetch is logged, nothing is opened and the service error dialog is shown.
                Log.d(TAG, "error fetching")
                runOnUiThread { DialogUtils.showServiceErrorDialog(this@HueSettingsActivity) }
            }
        })
    }

    /**
     * Refreshes the buttons from the live configured state.
     */
    override fun showConnected() {
        updateUI(isOAuthConfigured())
    }

    /**
     * Writes the supplied info text straight into the infoText view.
     */
    override fun addLearnMore(infoData: String) {
        findViewById<AppCompatTextView>(R.id.infoText)!!.text = infoData
    }

}
