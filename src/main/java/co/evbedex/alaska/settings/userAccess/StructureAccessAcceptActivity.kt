/*
 * Shows an incoming invitation for owner access to a structure and lets the user accept or reject
 * it through KushHelper. onCreate reads the token and invitation guid from the intent, sets
 * latestIncomingInvitation when ModelUtils finds that guid, and reloads the user from the server
 * when the local invitation list is null or empty. Both buttons send a
 * NoonAcceptOrRejectStructureTransferRequest whose guid comes from the incomingInvitationGuid
 * getter, which can itself set latestIncomingInvitation. A successful accept fetches the whole
 * model and writes leases, preferences, current structure and user into NoonModelService before
 * removing the invitation locally, while a successful reject only removes it locally.
 */
package co.evbedex.alaska.settings.userAccess

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Button
import android.widget.TextView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAcceptOrRejectStructureTransferRequest
import co.evbedex.alaska.model.NoonIncomingInvitation
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StructureAccessAcceptActivity : SetupBaseActivity() {

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so posted blocks run on the UI thread.
     */
    val mHandler = Handler()

    /**
     * Compared with each invitation's token in incomingInvitationGuid, so a matching "sent"
     * invitation wins over queue order.
     */
    private var token: String? = null
    private var type: String? = null
    private var invitations: List<NoonIncomingInvitation>? = null

    private lateinit var mNotMeButton: TextView
    internal lateinit var mCompleteTransferButton: Button
    /**
     * Set in onCreate or by the incomingInvitationGuid getter; only the getter checks
     * isInitialized, and both response callbacks read it directly.
     */
    internal lateinit var latestIncomingInvitation: NoonIncomingInvitation


    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the activity is being recreated, so the whole task is closed
        // instead of rebuilt; super.onCreate still has to run before returning.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_tranfer_accept_transfer)

        setHeaderTitle("USER ACCESS")
        enableHomeButton(false)
        token = intent.getStringExtra("EXTRA_TOKEN")
        type = intent.getStringExtra("EXTRA_INVITATION_TYPE")
        val invitationGuid = intent.getStringExtra("EXTRA_INCOMING_INVITATION_GUID")
        val headerSubText: TextView = findViewById(R.id.header_sub_text)
        headerSubText.text = "You’ve received an invitation for owner\n" +
                "access to a NOON Lighting System!"
        // The lookup runs twice, and the second result is assumed to match the first.
        if (ModelUtils.findIncomingInvite(invitationGuid) != null) {
            latestIncomingInvitation = ModelUtils.findIncomingInvite(invitationGuid)!!
        }
        // The query runs only when a user exists and its invitation list is null or empty; an
        // existing non-empty list is used as is.
        if (NoonModelService.instance.model.user != null) {
            if (NoonModelService.instance.model.user?.incomingInvitations != null) {
                if (NoonModelService.instance.model.user?.incomingInvitations!!.isEmpty()) {
                    queryInvitations()
                }
            } else {
                queryInvitations()
            }
        }
        mNotMeButton = findViewById(R.id.not_me)
        mCompleteTransferButton = findViewById(R.id.complete_transfer_button)


        // Reject sends at once and leaves the button enabled, so repeated taps can send repeated
        // requests.
        mNotMeButton.setOnClickListener {
            rejectStructureTransferRequest()
        }

        mCompleteTransferButton.setOnClickListener {
            // Disabled before sending so a second tap cannot send a second accept; only the
            // failure path enables it again.
            mCompleteTransferButton.isEnabled = false
            mCompleteTransferButton.isClickable = false
            acceptStructureTransferRequest()
        }
    }

    /**
     * Only the stored intent changes; token and the invitation guid were read in onCreate and keep
     * their first values.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent) // keep getIntent() returning the latest intent
        Log.d(TAG, "onNewIntent")
    }

    /**
     * queryUserInfo returns the user directly, so onCreate waits for it; a null result is still
     * passed to alterUser and leaves invitations null.
     */
    private fun queryInvitations() {
        /* Update properties */
        val user = KushHelper.instance.queryUserInfo()
        NoonModelService.instance.alterUser(user)
        invitations = user?.incomingInvitations
    }

    internal fun returnToHomeScreen() {
        finish()
    }

    private fun acceptStructureTransferRequest() {
        val actionRequest = NoonAcceptOrRejectStructureTransferRequest()
        actionRequest.action = "accept"
        // The guid is resolved when the tap happens, which may also set latestIncomingInvitation.
        actionRequest.invitation = incomingInvitationGuid
        KushHelper.instance.acceptOrRejectStructureTransferRequest(actionRequest, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // An unsuccessful status does nothing here, so the button stays disabled and the
                // activity stays open.
                if (response.isSuccessful) {
                    Log.d(TAG, "onResponse: success.")
                    /* Get model and construct. */
                    mHandler.post {
                        KushHelper.instance.fetchModel(object : Callback<NoonModel> {
                            override fun onResponse(call: Call<NoonModel>, response: Response<NoonModel>) {
                                if (response.isSuccessful) {
                                    // Only logged; setCurrentStructure below then receives a null
                                    // guid.
                                    if (latestIncomingInvitation.structure == null || latestIncomingInvitation.structure?.guid == null) {
                                        Log.e(TAG, "onResponse: structure from invite is null and may cause a structure to be wrong.")
                                    }
                                    val model = response.body()
                                    // These casts to non-null ArrayList types throw if the body or
                                    // either list is null, so the following steps assume a
                                    // complete model.
                                    NoonModelService.instance.alterLeases(model?.leases as ArrayList<NoonLease>)
                                    NoonModelService.instance.alterPreferences(model?.preferences as ArrayList<NoonPreference>)
                                    // The structure is switched before the invitation is deleted
                                    // and the activity finishes.
                                    NoonModelService.instance.setCurrentStructure(latestIncomingInvitation.structure?.guid, this@StructureAccessAcceptActivity)
                                    NoonModelService.instance.alterUser(model?.user, null, null, null, null, null)
                                    NoonModelService.instance.deleteIncomingInvitation(latestIncomingInvitation)
                                    finish()
                                }
                            }

                            // Closes the whole task even though the server has already accepted
                            // the invitation.
                            override fun onFailure(call: Call<NoonModel>, t: Throwable) {
                                Log.e(TAG, "onFailure: unable to fetch model. " + t.message)
                                finishAffinity()
                            }
                        })
                    }

                }
            }

            // Unlike a failed model fetch, a failed request closes only this activity.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "onFailure: unable to accept transfer request. " + t.message)
                mHandler.post {
                    mCompleteTransferButton.isEnabled = true
                    mCompleteTransferButton.isClickable = true
                    finish()
                }

            }
        })

    }

    /**
     * Resolution order: an invitation already stored wins; otherwise only invitations for the
     * current structure are scanned. A token match in the "sent" state is stored and returned at
     * once. Otherwise the first structure match is stored and its state decides: "sent"
     * gives its guid, the other three known states give null, and an unknown state moves on to the
     * next invitation.
     */
    private val incomingInvitationGuid: String?
        get() {
            if (::latestIncomingInvitation.isInitialized) {
                return latestIncomingInvitation.guid
            }
            if (NoonModelService.instance.model.user?.incomingInvitations != null) {
                if (NoonModelService.instance.model.user!!.incomingInvitations?.isEmpty() == false) {
                    val incomingInvitations = NoonModelService.instance.model.user?.incomingInvitations
                    if (incomingInvitations != null && incomingInvitations.isNotEmpty()) {
                        for (invitation in incomingInvitations) {
                            if (invitation != null) {
                                // If both guids are null they compare equal, so invitations
                                // without a structure guid match when no current structure is set.
                                if (invitation.structure?.guid == NoonModelService.instance.getCurrentStructure(this)?.guid) {
                                    if (invitation.token == token && invitation.state == SENT) {
                                        /* We prioritize token check. */
                                        latestIncomingInvitation = invitation
                                        return invitation.guid
                                    }
                                    latestIncomingInvitation = invitation
                                    // The when has no else branch, so an unknown state falls
                                    // through to the next invitation while
                                    // latestIncomingInvitation keeps the one just checked.
                                    // Example: for [A "pending", B "sent"] with no token match, A
                                    // is stored and skipped, then B is stored and its guid
                                    // returned. For [A "accepted"] the first call returns null but
                                    // stores A, so a later call returns A's guid through the
                                    // isInitialized check.
                                    when (latestIncomingInvitation.state) {
                                        SENT -> {
                                            /* Since a token wasn't evented in, start with the first invitation in the queue. */
                                            return latestIncomingInvitation.guid
                                        }
                                        CANCELLED -> {
                                            return null
                                        }
                                        ACCEPTED -> {
                                            return null
                                        }
                                        REJECTED -> {
                                            return null
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null
        }

    /**
     * Mirrors accept, but on success the model is not fetched again; only the local invitation
     * list changes.
     */
    private fun rejectStructureTransferRequest() {
        val actionRequest = NoonAcceptOrRejectStructureTransferRequest()
        actionRequest.action = "reject"
        actionRequest.invitation = incomingInvitationGuid
        KushHelper.instance.acceptOrRejectStructureTransferRequest(actionRequest, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    Log.d(TAG, "onResponse: success.")
                    // The !! throws if the user was cleared while the request was running.
                    if (NoonModelService.instance.model.user!!.incomingInvitations != null) {
                        if (NoonModelService.instance.model.user!!.incomingInvitations?.isEmpty() == false) {
                            val incomingInvitations = NoonModelService.instance.model.user?.incomingInvitations
                            if (incomingInvitations != null && incomingInvitations.isNotEmpty()) {
                                for (invitation in incomingInvitations) {
                                    // Matched by the guid of latestIncomingInvitation, which the
                                    // getter set when building the request; the loop stops at the
                                    // first match.
                                    if (invitation?.guid == latestIncomingInvitation.guid) {
                                        NoonModelService.instance.deleteIncomingInvitation(invitation!!)
                                        break
                                    }
                                }
                            }
                        }
                    }
                    // On success the activity finishes after a 150 ms delay; the failure path
                    // below finishes at once.
                    mHandler.postDelayed({ returnToHomeScreen() }, 150)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "onFailure: unable to reject transfer request. " + t.message)
                // The invitation is still pending on the server, so it stays in the local model.
                returnToHomeScreen()
            }
        })
    }

    companion object {
        private val TAG = Tag.make(StructureAccessAcceptActivity::class.java)

        private const val TOKEN = "Token"
        private const val EMAIL = "Email"
        /**
         * Compared with invitation.state using Kotlin string equality, so the server's state text
         * must match exactly, including case.
         */
        private val SENT = "sent"
        private val CANCELLED = "cancelled"
        private val ACCEPTED = "accepted"
        private val REJECTED = "rejected"

        val ALASKA_PREFS = "ALASKA_PREFS"
        val CURRENT_STRUCTURE = "CurrentStructure"
    }

}
