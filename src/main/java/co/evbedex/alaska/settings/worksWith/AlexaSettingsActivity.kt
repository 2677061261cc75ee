/*
 * Supplies the Alexa-specific values for the inherited OAuth settings flow: a layout, strings and
 * icons for its header and dialogs, the Alexa app's package name, a Play Store URI and a skill
 * deep link. The class keeps no state beyond constant strings, and each override returns a fixed
 * value except the learn-more URL, which is read from KushHelper.
 */
package co.evbedex.alaska.settings.worksWith

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.Integration
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.settings.OAuthSettingsActivity
import co.evbedex.alaska.utils.Tag

/**
 * Declared open, so a subclass may override any of these values.
 */
open class AlexaSettingsActivity : OAuthSettingsActivity() {

    private val TAG = Tag.make(this::class.java)

    private val alexaAppPackageName = "com.amazon.dee.app"
    private val alexaNoonSkillASIN = "B076FDWS6W"
    /**
     * The skill page URL embeds the ASIN through a string template, so changing the ASIN updates
     * the link.
     */
    private val alexaNoonSkillDeepLink = "https://alexa.amazon.com/?fragment=skills/dp/$alexaNoonSkillASIN"

    override fun getLayout(): Int {
        return R.layout.activity_alexa_settings
    }
    override fun getHeaderTitle(): Int {
        return R.string.settings_alexa
    }

    override val integration: Integration
        get() {
            return Integration.ALEXA
        }
    override fun getOAuthPackageName(): String {
        return alexaAppPackageName
    }
    override fun getOAuthPlaystoreURI(): String {
        return "market://details?id=$alexaAppPackageName"
    }
    override fun getOAuthDeepLink(): String {
        return alexaNoonSkillDeepLink
    }
    override fun getOAuthRemoveIcon(): Int {
        return R.drawable.alexa_settings_dialog_icon
    }
    override fun getOAuthRemoveMessage(): Int {
        return R.string.settings_alexa_remove_dialog_msg
    }
    override fun getOAuthRemoveTitle(): Int {
        return R.string.settings_alexa_remove_dialog_title
    }
    override fun getConfirmationTitle(): Int {
        return R.string.settings_alexa
    }
    override fun getConfirmationMessage(): Int {
        return R.string.settings_alexa_dialog_msg
    }
    override fun getDialogIcon(): Int {
        return R.drawable.alexa_settings_dialog_icon
    }
    override fun getDisconnectMessage(): Int {
        return R.string.settings_alexa_disconnect
    }
    override fun getNotConnected(): Int {
        return R.string.settings_alexa_info_not_connected
    }
    override fun getIsConnected(): Int {
        return R.string.settings_alexa_info_connected
    }
    override fun getConnect(): Int {
        return R.string.settings_alexa_connect
    }
    override fun getLearnMoreURL(): String {
        // Requires the URLs to be loaded in KushHelper: if getUrls() or the Alexa entry is null,
        // the !! throws a NullPointerException.
        return KushHelper.instance.getUrls()?.getAlexaKB()!!
    }
}
