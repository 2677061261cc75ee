/*
 * Shows a settings screen for linking an external integration through OAuth, and lets the user
 * connect or disconnect it. Subclasses provide the layout, the strings, the icons, the companion
 * app's package, its deep link, its store URI and the Integration being managed. When the screen
 * is created, the UI is drawn from the OAuth state KushHelper already holds. Each onResume then
 * refreshes the clients on a background thread, redraws the UI and shows a confirmation dialog
 * only when the integration has just become connected. Disconnecting deletes every client ID of
 * the integration through KushHelper's callback API.
 */
package co.evbedex.alaska.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView

import co.evbedex.alaska.R
import co.evbedex.alaska.home.IncompleteUtils
import co.evbedex.alaska.kush.Integration
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Subclasses supply every resource ID and URI through the abstract getters, and updateUI expects
 * the layout to contain connectAlexa and infoText views.
 */
abstract class OAuthSettingsActivity : SetupBaseActivity() {
    private val TAG = Tag.make(javaClass)

    abstract fun getLayout(): Int
    abstract fun getHeaderTitle(): Int
    abstract fun getOAuthPackageName(): String
    abstract fun getOAuthDeepLink(): String
    abstract fun getOAuthPlaystoreURI(): String
    abstract fun getConfirmationTitle(): Int
    abstract fun getConfirmationMessage(): Int
    abstract fun getDisconnectMessage(): Int
    abstract fun getDialogIcon(): Int
    abstract fun getNotConnected(): Int
    abstract fun getIsConnected(): Int
    abstract fun getConnect(): Int
    abstract fun getOAuthRemoveTitle(): Int
    abstract fun getOAuthRemoveMessage(): Int
    abstract fun getOAuthRemoveIcon(): Int
    abstract fun getLearnMoreURL(): String?
    abstract val integration: Integration

    /**
     * Subclasses can override this to show something other than the user's email as the connected
     * label.
     */
    open fun getConnectedText(): String? = KushHelper.getInstance().userEmail

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the activity is being recreated, so the whole task is closed
        // instead; super.onCreate still runs first because Android requires it.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(getLayout())
        setHeaderTitle(getHeaderTitle())
        // This first draw uses the cached state; onResume then runs validateIntegration, which
        // refreshes it.
        updateUI(isOAuthConfigured())
    }

    open fun updateUI(oauthConfigured: Boolean) {
        // The UI work is posted to the main thread because validateIntegration calls this method
        // from a worker thread.
        runOnUiThread {
            val infoData: String
            if (oauthConfigured) {
                val connectedText = getConnectedText()
                findViewById<SettingsItemView>(R.id.connectAlexa).setText(connectedText)
                // The row's own click listener is removed so that, once connected, tapping the row
                // no longer launches OAuth; only the right icon reacts.
                findViewById<SettingsItemView>(R.id.connectAlexa).setOnClickListener(null)
                findViewById<SettingsItemView>(R.id.connectAlexa).mIconRight.visibility = View.VISIBLE
                findViewById<SettingsItemView>(R.id.connectAlexa).mIconRight.setOnClickListener { v -> deleteOAuthClient() }
                infoData = getString(getIsConnected())
            } else {
                findViewById<SettingsItemView>(R.id.connectAlexa).setText(getConnect())
                findViewById<SettingsItemView>(R.id.connectAlexa).mIconRight.visibility = View.GONE
                findViewById<SettingsItemView>(R.id.connectAlexa).setOnClickListener { v -> startOAuthApp() }
                infoData = getString(getNotConnected())
            }

            addLearnMore(infoData)
        }
    }

    open fun addLearnMore(infoData: String) {
        val infoExtra = getString(R.string.settings_oauth_extra)
        // The span covers only the extra text after the newline; for example, infoData "Connected"
        // (9) and infoExtra "Learn more" (10) give a length of 20, so the span is 10 to 20.
        val learnMore = "$infoData\n$infoExtra"
        findViewById<AppCompatTextView>(R.id.infoText).setText(learnMore)
        findViewById<AppCompatTextView>(R.id.infoText).onClickSpan(learnMore.length - infoExtra.length, learnMore.length) {
            Log.d(TAG, "link clicked")
            // When the URL is null, a tap on the link does nothing.
            getLearnMoreURL()?.let {
                Intent(Intent.ACTION_VIEW, Uri.parse(it)).let {
                    startActivity(it)
                }
            }
        }
    }

    /**
     * LinkMovementMethod is required for the ClickableSpan to receive taps. The view's current
     * text is wrapped, so this must be called after setText.
     */
    fun TextView.onClickSpan(start: Int, end: Int, clickHandler: () -> Unit) {
        movementMethod = LinkMovementMethod.getInstance()
        linksClickable = true
        val clickable = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                clickHandler()
            }
        }
        val spannableString = SpannableString(text)
        spannableString.setSpan(clickable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text = spannableString
    }

    override fun onResume() {
        super.onResume()

        validateIntegration()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
        // This plays the reverse of the slide used in onCreate.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    open fun startOAuthApp() {
        // A null launch intent means the companion app is not installed, so the store page is
        // opened instead.
        if (packageManager.getLaunchIntentForPackage(getOAuthPackageName()) == null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getOAuthPlaystoreURI())))
        } else {
            startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_VIEW, Uri.parse(getOAuthDeepLink())), ""))
        }
    }

    open fun isOAuthConfigured(): Boolean = KushHelper.getInstance().isOAuthConfigured(integration)

    open fun validateIntegration() {
        // A new thread is used so that the synchronous client retrieval does not block the UI
        // thread.
        Thread {
            val oauthPrevConfigured = isOAuthConfigured()
            KushHelper.getInstance().retrieveOAuthClientsSync()
            val oauthConfigured = isOAuthConfigured()
            updateUI(oauthConfigured)
            // The dialog appears only on a change from not configured to configured; a screen that
            // was already connected shows nothing when it resumes.
            if (!oauthPrevConfigured && oauthConfigured) {
                runOnUiThread(Runnable { this.showConnected() })
            }
        }.start()
    }

    open fun showConnected() {
        // by default, show the first scene of the first complete space that has scenes
        // override this method if should behave differently
        val scenes = ModelUtils.getCurrentSpaces()
        // The first space that is not incomplete and has at least one scene is chosen; if none
        // qualifies, this stays null.
        var defaultSpace: NoonSpace? = null
        var defaultSceneName: String?
        var defaultSpaceName: String

        if (scenes != null) {
            for (space in scenes) {
                if (IncompleteUtils.isIncomplete(space)) continue
                val enabledScenes = space.scenes
                if (enabledScenes.size > 0) {
                    defaultSpace = space
                    break
                }
            }
        }
        if (defaultSpace != null) {
            defaultSceneName = defaultSpace.scenes.firstOrNull()?.name
            defaultSpaceName = defaultSpace.name
        } else {
            // no proper scenes/spaces?
            defaultSceneName = getString(R.string.settings_alexa_dialog_msg_default_scene_name)
            defaultSpaceName = getString(R.string.settings_alexa_dialog_msg_default_space_name)
        }

        // The message is formatted with the scene name first and then the space name. A negative
        // button of 0 and a null action make this a single OK dialog.
        DialogUtils.showConfirmationDialog(this, getConfirmationTitle(),
                getString(getConfirmationMessage(), defaultSceneName, defaultSpaceName),
                getDialogIcon(), R.string.ok, 0, null)
    }

    private fun deleteOAuthClient() {
        DialogUtils.showConfirmationDialog(this, getOAuthRemoveTitle(),
                getOAuthRemoveMessage(), getOAuthRemoveIcon(),
                R.string.settings_alexa_remove_dialog_positive_btn,
                R.string.settings_alexa_remove_dialog_negative_btn, null, Runnable {
            // Each ID is deleted separately, so every successful deletion updates the UI and shows
            // its own toast.
            for (oAuthClientID in integration.getIDs()) {
                removeID(oAuthClientID)
            }
        })
    }

    open fun removeID(oAuthClientID: String) {
        KushHelper.getInstance().deleteOAuthClient(oAuthClientID, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Failures are only logged, so the screen keeps showing the connected state until
                // the next refresh.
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

    fun showToast(text: Int) {
        // This is posted to the main thread so that it can be called from any thread.
        runOnUiThread { Toast.makeText(this@OAuthSettingsActivity, text, Toast.LENGTH_SHORT).show() }
    }
}
