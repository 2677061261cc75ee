/*
 * Supplies the Google Assistant values for the inherited OAuth settings flow: a layout, strings
 * and icons for its header and dialogs, the Assistant app's package name, a Play Store URI and a
 * service deep link. Each override returns a fixed value except the learn-more URL, which is read
 * from KushHelper.
 */
package co.evbedex.alaska.settings.worksWith

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.Integration
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.settings.OAuthSettingsActivity
import co.evbedex.alaska.utils.Tag

class GoogleAssistantSettingsActivity : OAuthSettingsActivity() {

    private val TAG = Tag.make(this::class.java)

    private val googleAppPackageName = "com.google.android.apps.googleassistant"

    override fun getLayout(): Int {
        return R.layout.activity_google_assistant_settings
    }
    override fun getHeaderTitle(): Int {
        return R.string.settings_google_home
    }

    override val integration: Integration
        get() {
            return Integration.GOOGLE_ASSISTANT
        }
    override fun getOAuthPackageName(): String {
        return googleAppPackageName
    }
    override fun getOAuthPlaystoreURI(): String {
        // The market: scheme URI is built from the package name, so the two stay in step.
        return "market://details?id=$googleAppPackageName"
    }
    override fun getOAuthDeepLink(): String {
        // A fixed https link to the Assistant service page, whose hl parameter is set to en-US.
        return "https://assistant.google.com/services/a/uid/00000045c16aa0ae?hl=en-US"
    }
    override fun getOAuthRemoveIcon(): Int {
        return R.drawable.ic_google_home
    }
    override fun getOAuthRemoveMessage(): Int {
        return R.string.settings_google_remove_dialog_msg
    }
    override fun getOAuthRemoveTitle(): Int {
        return R.string.settings_google_remove_dialog_title
    }
    override fun getConfirmationTitle(): Int {
        return R.string.settings_google_home
    }
    override fun getConfirmationMessage(): Int {
        return R.string.settings_google_dialog_msg
    }
    override fun getDialogIcon(): Int {
        return R.drawable.ic_google_home
    }
    override fun getDisconnectMessage(): Int {
        return R.string.settings_google_disconnect
    }
    override fun getNotConnected(): Int {
        return R.string.settings_google_info_not_connected
    }
    override fun getIsConnected(): Int {
        return R.string.settings_google_info_connected
    }
    override fun getConnect(): Int {
        return R.string.settings_google_connect
    }
    override fun getLearnMoreURL(): String {
        // Throws NullPointerException through !! when KushHelper has no URLs or no Google
        // Assistant entry.
        return KushHelper.instance.getUrls()?.getGoogleAssistantKB()!!
    }
}
