/*
 * Screen for connecting and managing the LIFX integration, built on the OAuth settings base class,
 * which calls the overrides here for its text, icons, links and connection state. Connection state
 * comes from KushHelper's OAuth check and is pushed into updateUI from validateIntegration and
 * showConnected, which enables or greys out the two buttons. Once connected, the next button hands
 * off to LifxSettingsItem.LifxNavigation and the update button syncs bulb changes from the server
 * into the shared model. Connecting opens a server-supplied URL in a browser; removing a resource
 * deletes it on the server and resets the UI on success.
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
import co.evbedex.alaska.model.NoonLifxUrl
import co.evbedex.alaska.settings.OAuthSettingsActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Tag
import kotlinx.android.synthetic.main.activity_settings_lifx.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LifxSettingsActivity : OAuthSettingsActivity() {

    private val googleAppPackageName = "com.google.android.apps.googleassistant"
    val TAG = Tag.make(javaClass)
    override val integration: Integration
        get() = Integration.LIFX

    override fun getOAuthPackageName(): String {
        return googleAppPackageName
    }

    override fun getOAuthPlaystoreURI(): String {
        return "market://details?id=" + googleAppPackageName
    }

    override fun getLearnMoreURL(): String {
        // Requires KushHelper's urls and their googleAssistantKB to be loaded; if either is null,
        // the !! throws a NullPointerException.
        return KushHelper.getInstance().urls?.googleAssistantKB!!
    }

    override fun validateIntegration() {
        super.validateIntegration()
        // Runs after the base validation so the buttons reflect the configuration state at that
        // moment.
        updateUI(isOAuthConfigured())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Slide-in pair is mirrored by the reverse pair in onBackPressed.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        nextButton.setOnClickListener {
            Log.d(TAG, "next")
            val intent = intent
            // A missing intent gives null, which the check below treats the same as false.
            val lifxSelected = intent?.getBooleanExtra(CAME_FROM_WORKS_WITH,false)

            // When reached from the works-with list, no guid is passed, so LifxNavigation chooses
            // the space itself; otherwise the extra_space_guid extra is forwarded, which may be
            // null.
            if(lifxSelected == true)
                LifxSettingsItem.LifxNavigation(this)
            else
                LifxSettingsItem.LifxNavigation(this, this.intent?.getStringExtra("extra_space_guid"))
        }

        updateBulbs.setOnClickListener {
            Log.d(TAG, "next")
            val dialog = DialogUtils.showProgressDialog(this, R.string.lifx_updated)
            // Each NoonBulbChange in the response body is applied to the model in turn; an empty
            // or missing body changes nothing, but the success dialog is still shown.
            KushHelper.getInstance().syncExternalLines("lifx", object : Callback<List<NoonBulbChange>> {
                override fun onResponse(call: Call<List<NoonBulbChange>>?, response: Response<List<NoonBulbChange>>?) {
                    Log.d(TAG, "syncExternalLines succeed")
                    //set names
                    response?.body()?.let {hues ->
                        hues.forEach { hue ->
                            NoonModelService.getInstance().alterSmartBulbLine(hue)
                        }
                    }
                    // The progress dialog is closed before the result dialog is posted to the UI
                    // thread.
                    dialog?.dismiss()
                    runOnUiThread {
                        DialogUtils.showMessageDialog(this@LifxSettingsActivity,
                                R.string.scenes_updated,
                                R.string.scenes_lifx_updated_names,
                                R.drawable.room_living_on)
                    }
                }

                override fun onFailure(call: Call<List<NoonBulbChange>>?, t: Throwable?) {
                    Log.e(TAG, "syncExternalLines fail")
                    dialog?.dismiss()
                    DialogUtils.showServiceErrorDialog(this@LifxSettingsActivity)
                }
            })
        }
    }

    /**
     * finish() after super, then the reverse animation so the screen slides out the way it came
     * in.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }


    /**
     * Connected: next is clickable at full opacity with the add-bulbs label and the update button
     * is visible. Not connected: next is dimmed to 0.3 and unclickable, keeping whatever label it
     * had, and the update button is GONE so it takes no layout space.
     */
    override fun updateUI(connected: Boolean) {
        super.updateUI(connected)
        runOnUiThread {
            if (connected) {
                nextButton!!.setClickable(true)
                nextButton.setAlpha(1f)
                nextButton.setText(resources.getText(R.string.settings_lifx_add_lifx_bulbs))
                updateBulbs!!.setClickable(true)
                updateBulbs.setVisibility(View.VISIBLE)
            } else {
                nextButton!!.setClickable(false)
                nextButton.setAlpha(.3f)
                updateBulbs!!.setClickable(false)
                updateBulbs.setVisibility(View.GONE)
            }
        }
    }

    override fun isOAuthConfigured(): Boolean {
        return KushHelper.getInstance().isOAuthConfigured(integration)
    }

    override fun getConnectedText(): String? {
        return getString(R.string.connected_lifx)
    }

    /**
     * Only a successful HTTP response flips the UI to disconnected and shows the disconnect toast;
     * an error status or a network failure is only logged, leaving the screen as connected.
     */
    override fun removeID(id: String) {
        KushHelper.getInstance().deleteOAuthResource(id, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    runOnUiThread {
                        updateUI(false)
                        showToast(getDisconnectMessage())
                    }
                } else {
                    Log.e(TAG, "Unable to delete OAuth client (onResponse)")
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                Log.e(TAG, "Unable to delete OAuth client (onFailure)")
            }
        })
    }

    override fun startOAuthApp() {
        Log.d(TAG, "launch web page")
        // The LIFX authorization URL comes from the server rather than being built locally; on
        // success it is opened with ACTION_VIEW.
        KushHelper.getInstance().getLifxUrl(object : Callback<NoonLifxUrl> {
            override fun onResponse(call: Call<NoonLifxUrl>?, response: Response<NoonLifxUrl>?) {
                val url = response?.body()
                Log.d(TAG, "lifx url = $url")
                runOnUiThread {
                    // Requires a non-null response body; a null body makes the !! throw inside the
                    // UI-thread block.
                    val uri = Uri.parse(url!!.url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            }

            override fun onFailure(call: Call<NoonLifxUrl>?, t: Throwable?) {
                // A failure is logged, no browser opens and the service error dialog is shown.
                Log.d(TAG, "error fetching")
                runOnUiThread { DialogUtils.showServiceErrorDialog(this@LifxSettingsActivity) }
            }
        })
    }

    override fun showConnected() {
        updateUI(isOAuthConfigured())
    }

    override fun addLearnMore(infoData: String) {
        infoText.setText(infoData)
    }

    override fun getConfirmationMessage(): Int {
        return R.string.settings_lifx_dialog_msg
    }

    override fun getConfirmationTitle(): Int {
        return R.string.settings_lifx
    }

    override fun getConnect(): Int {
        return R.string.settings_lifx_connect
    }

    override fun getDialogIcon(): Int {
        return R.drawable.smart_bulb_icon
    }

    override fun getDisconnectMessage(): Int {
        return R.string.settings_lifx_disconnect

    }

    override fun getHeaderTitle(): Int {
        return R.string.settings_lifx
    }

    override fun getIsConnected(): Int {
        return R.string.settings_lifx_info_connected
    }

    override fun getLayout(): Int {
        return R.layout.activity_settings_lifx
    }

    override fun getNotConnected(): Int {
        return R.string.settings_lifx_info_not_connected
    }

    override fun getOAuthDeepLink(): String {
        return "https://assistant.google.com/services/a/uid/00000045c16aa0ae?hl=en-US"
    }

    override fun getOAuthRemoveIcon(): Int {
        return R.drawable.smart_bulb_icon
    }

    override fun getOAuthRemoveMessage(): Int {
        return R.string.settings_lifx_remove_dialog_msg;
    }

    override fun getOAuthRemoveTitle(): Int {
        return R.string.settings_lifx_remove_dialog_title
    }

    companion object {
        /**
         * Intent extra key read by the next button to decide whether a space guid is forwarded.
         */
        const val CAME_FROM_WORKS_WITH = "came_from_works_with"
    }
}
