package co.evbedex.alaska.home

import android.content.Intent
import android.os.Handler
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonIncomingInvitation
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.OobeIntroActivity
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobe.homeTransfer.HomeTransferAcceptTransferActivity
import co.evbedex.alaska.oobe.homeTransfer.HomeTransferCompletedActivity
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.settings.homeTransfer.TransferHomeEmailConflictActivity
import co.evbedex.alaska.settings.userAccess.StructureAccessAcceptActivity
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

class GridViewActivity: SetupBaseActivity() {
    var mCurrentSpace: NoonSpace? = null
    var current: NoonStructure? = null
    var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null

    private var mIsSceneView = false
    private var mIsLineView = false
    private var hasSentToInvitationsActivity = false
    private var hasDismissedTransferModal = false
    private var hasCheckedForIntroFlow = false

    lateinit var mHandler: Handler

    companion object {
        private val TAG = Tag.make(GridViewActivity::class.java)
    }

    private fun handleInvitations() {
        val user = NoonModelService.instance.model.user ?: return
        val email = getEmail()
        val intentEmail = intent?.getStringExtra("EXTRA_EMAIL")
        val intentToken = intent?.getStringExtra("EXTRA_TOKEN")
        val accessRemoved = (intent?.getStringExtra("EXTRA_ACCESS_REMOVED") as Any?) != false

        // May be null
        val incomingInvitations = user.incomingInvitations
        val outgoingInvitations = NoonModelService.instance.model.user.outgoingInvitations

        // MARK: Get Outgoing Accepted transfer
        // Latest one in Accepted State + Transfer Type with a structure guid
        val acceptedOutgoingTransferInvitation: NoonOutgoingInvitation? = outgoingInvitations?.lastOrNull { invite ->
            invite?.state == "accepted" && invite?.type == "transfer" && invite?.structure?.guid != null
        }

        // MARK: Get Incoming Sent Access Invitation
        // Latest one in Sent state + Access Type with a structure guid
        val sentAccessInvitation: NoonIncomingInvitation? = incomingInvitations?.lastOrNull { invite ->
            invite?.state == "sent" && invite?.type == "access" && invite?.structure?.guid != null
        }

        // MARK: Get Incoming Sent Transfer Invitation
        // Latest one in Sent state + Transfer Type with a structure guid
        val sentTransferInvitation: NoonIncomingInvitation? = incomingInvitations?.lastOrNull { invite ->
            invite?.state == "sent" && invite?.type == "transfer" && invite?.structure?.guid != null
        }

        Logger.d(TAG, "Latest outgoing invitation: guid = ${acceptedOutgoingTransferInvitation?.guid} " +
                "| state = ${acceptedOutgoingTransferInvitation?.state} " +
                "| type = ${acceptedOutgoingTransferInvitation?.type}")
        Logger.d(TAG, "Latest Incoming invitation: guid = ${sentAccessInvitation?.guid} " +
                "| state = ${sentAccessInvitation?.state} " +
                "| type = ${sentAccessInvitation?.type}")
        Logger.d(TAG, "Latest Transfer Incoming invitation: guid = ${sentTransferInvitation?.guid} " +
                "| state = ${sentTransferInvitation?.state} " +
                "| type = ${sentTransferInvitation?.type}")
        Logger.d(TAG, "Stored email = $email && email from potential email link = $intentEmail")
        Logger.d(TAG, "Access removed = $accessRemoved")

        // stored email != intent email => TransferHomeEmailConflictActivity
        if (email != null && email.trim().isNotEmpty() && intentEmail != null && intentEmail.trim().isNotEmpty() && !intentEmail.equals(email, false)) {
            // Reached only when both emails are non-blank and differ with case counted. A blank or
            // missing email on either side skips the conflict screen and falls through to the
            // invitation checks.
            hasSentToInvitationsActivity = true
            val intent = Intent(this, TransferHomeEmailConflictActivity::class.java)
            intent.putExtra("EXTRA_EMAIL", intentEmail)
            intent.putExtra("EXTRA_TOKEN", intentToken)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            return
        }

        when {
            // Accepted Transfer & Access not removed => HomeTransferCompletedActivity
            acceptedOutgoingTransferInvitation?.state == "accepted"
                    && !accessRemoved -> {
                // Branches are tried in order, so a completed outgoing transfer outranks an
                // incoming transfer invitation, which outranks an incoming access invitation. At
                // most one screen starts per call.
                if (!hasDismissedTransferModal) {
                    // When the modal was already dismissed, the flag stays false, so the intro
                    // check at the end can still run.
                    hasSentToInvitationsActivity = true
                    val intent = Intent(this, HomeTransferCompletedActivity::class.java)
                    intent.putExtra("EXTRA_INVITATION_GUID", acceptedOutgoingTransferInvitation?.guid)
                    intent.putExtra("EXTRA_INVITATION_TYPE", acceptedOutgoingTransferInvitation?.type)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(intent)
                }
            }
            // Sent Transfer Invitation => HomeTransferAcceptTransferActivity
            sentTransferInvitation?.state == "sent" -> {
                hasSentToInvitationsActivity = true
                val intent = Intent(this, HomeTransferAcceptTransferActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("EXTRA_TOKEN", intentToken)
                intent.putExtra("EXTRA_EMAIL", intentEmail)
                intent.putExtra("EXTRA_INCOMING_INVITATION_GUID", sentTransferInvitation?.guid)
                intent.putExtra("EXTRA_INVITATION_TYPE", sentTransferInvitation?.type)
                startActivity(intent)
            }
            // Sent Access Invitation => StructureAccessAcceptActivity
            sentAccessInvitation?.state == "sent" -> {
                hasSentToInvitationsActivity = true
                val intent = Intent(this, StructureAccessAcceptActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("EXTRA_TOKEN", intentToken)
                intent.putExtra("EXTRA_EMAIL", intentEmail)
                intent.putExtra("EXTRA_INCOMING_INVITATION_GUID", sentAccessInvitation?.guid)
                intent.putExtra("EXTRA_INVITATION_TYPE", sentAccessInvitation?.type)
                startActivity(intent)
            }
        }

        // Else can check for intro flow
        if (!hasSentToInvitationsActivity) {
            // The flag is never reset, so once any invitation screen has been started, later calls
            // skip the intro check as well.
            checkStructureForOobeFlow()
        }
    }

    // Re-queries the user info, stores it in the model and handles the invitations
    fun handleInvitationsSync() {
        // The model must hold the fresh user before the invitation checks read it back from
        // NoonModelService.
        val user = KushHelper.instance.queryUserInfo()
        NoonModelService.instance.alterUser(user)
        handleInvitations()
    }

    private fun checkStructureForOobeFlow() {
        // Only check for the intro flow once
        if (hasCheckedForIntroFlow) {
            // The flag is set only when the intro is actually started. A structure that has spaces
            // is therefore checked again on every call.
            return
        }

        // Whether the intro was reached because access was removed
        val accessRemoved = intent.getStringExtra("EXTRA_INTRO") == "AccessRemoved"

        // The intro starts only when the structure is missing or has no spaces, and the intro was
        // not reached through access removal.
        if (current?.spaces != null && current?.spaces?.size!! > 0) {
            // The structure has spaces, do not show the intro flow
        } else if (accessRemoved) {
            // Access was removed, do not show the intro flow
        } else {
            // Start the intro flow, keeping any stored Wi-Fi credentials
            if (SetupModel.getInstance().wiFiPassword != null) {
                // initInstance resets the setup state. The SSID and password are read first and
                // written back so the stored Wi-Fi credentials survive. The SSID is kept only when
                // a password exists.
                val wifiPassword = SetupModel.getInstance().wiFiPassword
                val wifiSsid = SetupModel.getInstance().wiFiSsid
                SetupModel.initInstance()
                SetupModel.getInstance().wiFiPassword = wifiPassword
                SetupModel.getInstance().wiFiSsid = wifiSsid
            } else {
                SetupModel.initInstance()
            }

            SetupModel.getInstance().setEditingExistingRoom(false)
            SetupModel.getInstance().setAddingDirector(true)

            hasCheckedForIntroFlow = true
            val introIntent = Intent(this, OobeIntroActivity::class.java)
            introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            introIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(introIntent)
        }
    }

    private fun getEmail(): String? {
        // Mode 0 is MODE_PRIVATE. Returns null when no account email has been stored.
        return getSharedPreferences("ALASKA_PREFS", 0).getString("ACCOUNT_LAST_AUTHENTICATED", null)
    }

    // Moves the home location saved under the old keys to keys by structure guid
    private fun updateOldGeofences() {
        // Update from old storage
        val oldLat = getSharedPreferences("HOME_LOCATION_LAT", 0).getString("lat", null)
        val oldLon = getSharedPreferences("HOME_LOCATION_LON", 0).getString("lon", null)

        // Home location saved by structure guid
        val newLat = getSharedPreferences("HOME_LOCATION_LAT", 0).getString(current?.guid, null)
        val newLon = getSharedPreferences("HOME_LOCATION_LON", 0).getString(current?.guid, null)

        // Copies only when both old values exist and neither value is stored under the guid yet,
        // so a value already stored under the guid is never overwritten. The old keys are left in
        // place.
        if (oldLat != null && oldLon != null && newLat == null && newLon == null) {
            getSharedPreferences("HOME_LOCATION_LAT", 0).edit().putString(current?.guid, oldLat).apply()
            getSharedPreferences("HOME_LOCATION_LON", 0).edit().putString(current?.guid, oldLon).apply()
        }
    }

    private fun checkWholeHomeScenes() {
        // Needs at least one space. The scene list only has to be non-null and may be empty.
        if (current?.spaces != null && current?.scenes != null &&
                current?.spaces!!.isNotEmpty()) {
            startService(Intent(this, BackgroundWholeHomeSceneService::class.java))
        }
    }

    private fun handleOffline(offline: Boolean) {
        if (offline) {
            // The offline banner appears only in scene view and hides itself after 2000 ms. Coming
            // back online hides it in every view.
            if (mIsSceneView) {
                findViewById<OfflineStatus>(R.id.offline).setSpace(mCurrentSpace)
                findViewById<OfflineStatus>(R.id.offline).show()
                mHandler.postDelayed(Runnable {
                    findViewById<OfflineStatus>(R.id.offline).hide()
                }, 2000)
            }
        } else if (!offline) {
            findViewById<OfflineStatus>(R.id.offline).hide()
        }
    }

    private fun handleTuneButton(space: NoonSpace?) {
        // A null space or a null lightsOn leaves the button unselected.
        val shouldSelect = space?.lightsOn ?: false
        val button = findViewById<TuneButton>(R.id.tune_scene)
        button.setSelected(shouldSelect)
    }

    private fun handleSpaceMessage(spaces: List<NoonSpace?>?) {
        // Check if current space still exists, otherwise set to null

        mCurrentSpace = if (mCurrentSpace != null) {
            // A null result means the focused space is no longer in the list, which clears the
            // focus below.
            ModelUtils.findSpace(mCurrentSpace, spaces)
        } else {
            null
        }

        // Re-check to see if our space is still the focused one
        if (mCurrentSpace == null) {

            // Space doesn't exist anymore
            if (mIsSceneView) {
                hideSelectedSpaceScenes()
                spacesPagerAdapter?.notifyDataSetChanged()
            } else if (mIsLineView) {
                // In line view the scenes and lines are reset for the now-null space before the
                // scene panel is hidden.
                showHideScenesAndLines(mCurrentSpace)
                hideSelectedSpaceScenes()
                spacesPagerAdapter?.notifyDataSetChanged()
            }
        } else {

            // The space still exists, we can handle tune button
            handleTuneButton(mCurrentSpace)
        }
    }
}
