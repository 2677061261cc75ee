/*
 * Runs the screen where a user accepts or rejects an incoming invitation to transfer a structure.
 * onCreate resolves the invitation named in the launch intent and can refresh the user's
 * invitations in the background. Accepting posts an "accept" action, then fetches the model again,
 * applies it to the shared NoonModelService model and opens the Wi-Fi intro. Rejecting posts a
 * "reject" action, removes the invitation from the local model and closes the screen. Both paths
 * share latestIncomingInvitation, which the intent lookup or either invitation getter sets, and
 * read invitations from the shared model user.
 */
package co.evbedex.alaska.oobe.homeTransfer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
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
import co.evbedex.alaska.oobe.OobeIntroActivity
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobe.wifiTransfer.WifiIntroActivity
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeTransferAcceptTransferActivity : SetupBaseActivity() {
    /**
     * Launch token from the intent, compared with each invitation's token in
     * incomingInvitationGuid. It is read only in onCreate, so a later intent delivered through
     * onNewIntent does not change it.
     */
    private var token: String? = null
    private var type: String? = null
    /**
     * List from the last successful queryInvitations. It is also copied into the shared model
     * user, and the other methods read invitations only from there.
     */
    private var invitations: List<NoonIncomingInvitation>? = null
    /**
     * Set by the intent lookup in onCreate or by a match in either getter. The accept success path
     * reads it without an isInitialized check, so it must be set by then. Otherwise the callback
     * throws.
     */
    lateinit var latestIncomingInvitation: NoonIncomingInvitation
    lateinit var mCompleteTransferButton: Button
    private lateinit var mNotMeButton: TextView
    /**
     * Built with no looper argument when the activity is constructed, so its posted runnables run
     * on that thread's looper.
     */
    val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any saved state means the activity is being recreated. It is never restored: the whole
        // task is closed instead, as the log message says.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_tranfer_accept_transfer)

        setHeaderTitle("ACCEPT INVITATION")

        enableHomeButton(false)

        token = intent.getStringExtra("EXTRA_TOKEN")
        type = intent.getStringExtra("EXTRA_INVITATION_TYPE")

        // A missing extra becomes an empty guid. latestIncomingInvitation is set here only if the
        // lookup returns an invitation; otherwise the getters fall back to scanning the model.
        val guid = intent.getStringExtra("EXTRA_INCOMING_INVITATION_GUID") ?: ""
        intent.getStringExtra("EXTRA_EMAIL")

        if(ModelUtils.findIncomingInvite(guid) != null) {
            latestIncomingInvitation = ModelUtils.findIncomingInvite(guid)!!
        }

        // The model query runs only when a user exists and its invitation list is null or empty.
        // The user's invitations from it go into the shared model, where the getters below look.
        if(NoonModelService.instance.model.user != null) {
            if(NoonModelService.instance.model.user?.incomingInvitations != null) {
                if (NoonModelService.instance.model.user!!.incomingInvitations!!.isEmpty()) {
                    this.queryInvitations()
                }
            } else {
                this.queryInvitations()
            }
        }

        mNotMeButton = findViewById(R.id.not_me)
        mCompleteTransferButton = findViewById(R.id.complete_transfer_button)

        mNotMeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                rejectStructureTransferRequest()
            }
        })

        mCompleteTransferButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The button is turned off before the request goes out, so repeated taps cannot
                // send more accepts. Only the accept failure callback turns it back on.
                mCompleteTransferButton.setEnabled(false)
                mCompleteTransferButton.setClickable(false)
                acceptStructureTransferRequest()
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent, but the extras are read only in onCreate, so token and the
        // invitation lookup keep their first-launch values.
        setIntent(intent)
        Log.d(TAG, "onNewIntent")
    }

    private fun queryInvitations() {
        // The fetch is asynchronous and onCreate does not wait for it, so a tap can still read the
        // old, empty invitation list.
        KushHelper.getInstance().fetchModel(object : Callback<NoonModel> {
            override fun onResponse(
                call: Call<NoonModel>,
                response: Response<NoonModel>
            ) {
                if (response.isSuccessful) {
                    Log.d(TAG, "onResponse: success getting user.")

                    if (response.body() != null) {
                        invitations = if (response.body() != null) response.body()!!.user?.incomingInvitations else null
                        // A response whose user is null writes null here. If the shared model has
                        // no user, the safe call skips the assignment.
                        NoonModelService.instance.model.user?.incomingInvitations = invitations
                    }
                }
            }

            override fun onFailure(call: Call<NoonModel>, t: Throwable) {
                Log.e(TAG, "onFailure: unable to search for invitations. " + t.message)
            }
        })
    }

    private fun moveToOobeIntro() {
        val intent = Intent(this, OobeIntroActivity::class.java)
        startActivity(intent)
        finish()
    }

    fun moveToCompleteWifiTransfer() {
        // finish() removes this screen from the back stack, so Back from the Wi-Fi intro does not
        // return to it.
        val intent = Intent(this, WifiIntroActivity::class.java)
        startActivity(intent)
        finish()
    }

    fun returnToHomeScreen() {
        finish()
    }

    private fun acceptStructureTransferRequest() {
        val request = NoonAcceptOrRejectStructureTransferRequest()
        request.action = "accept"
        // The getter can return null when no sent invitation matches. The request is still sent,
        // with a null invitation.
        request.invitation = incomingInvitationGuid

        KushHelper.getInstance().acceptOrRejectStructureTransferRequest(
            request,
            object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // A reply that is not 2xx does nothing here: no log, no navigation, and the
                    // button stays disabled.
                    if (response.isSuccessful) {
                        Log.d(TAG, "onResponse: success.")

                        // The model refresh is queued on mHandler, so it starts only after the
                        // current callback returns.
                        mHandler.post(object : Runnable {
                            override fun run() {
                                KushHelper.getInstance().fetchModel(object : Callback<NoonModel> {
                                    override fun onResponse(
                                        call: Call<NoonModel>,
                                        response: Response<NoonModel>
                                    ) {
                                        if (response.isSuccessful) {
                                            // Both branches only log. Execution continues, and
                                            // setCurrentStructure below receives a null guid in
                                            // either case.
                                            if (latestIncomingInvitation.structure != null) {
                                                if (latestIncomingInvitation.structure!!.guid == null) {
                                                    Log.e(
                                                        TAG,
                                                        "onResponse: structure from invite is null and may cause a structure to be wrong."
                                                    )
                                                }
                                            } else {
                                                Log.e(
                                                    TAG,
                                                    "onResponse: structure from invite is null and may cause a structure to be wrong."
                                                )
                                            }

                                            // Assumes a body with non-null leases and preferences
                                            // whose runtime type is ArrayList. A null value or
                                            // another list type makes !! or the cast throw inside
                                            // the callback.
                                            val model = response.body()!!
                                            NoonModelService.instance.alterLeases(model.leases!! as ArrayList<NoonLease>)
                                            NoonModelService.instance.alterPreferences(model.preferences!! as ArrayList<NoonPreference>)
                                            // Makes the invitation's structure the current one
                                            // before the user and lines are updated from the same
                                            // fetched model.
                                            NoonModelService.instance.setCurrentStructure(
                                                latestIncomingInvitation.structure?.guid,
                                                this@HomeTransferAcceptTransferActivity
                                            )
                                            NoonModelService.instance.alterUser(
                                                model.user,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null
                                            )
                                            NoonModelService.instance.alterLinesInStructure(model)
                                            // Deletes the accepted invitation from the local model
                                            // only after the model has been applied, just before
                                            // leaving for the Wi-Fi intro.
                                            NoonModelService.instance.deleteIncomingInvitation(
                                                latestIncomingInvitation
                                            )
                                            moveToCompleteWifiTransfer()
                                        }
                                    }

                                    // The server has already accepted at this point. Only the
                                    // refresh failed, and the whole task is closed.
                                    override fun onFailure(call: Call<NoonModel>, t: Throwable) {
                                        Log.e(TAG, "onFailure: unable to fetch model. " + t.message)
                                        finishAffinity()
                                    }
                                })
                            }
                        })
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e(
                        TAG,
                        "onFailure: unable to accept transfer request. " + t.message
                    )
                    // Re-enables the button and then finishes on the handler's looper, so nothing
                    // on this screen stays visible after a failed accept.
                    mHandler.post(object : Runnable {
                        override fun run() {
                            mCompleteTransferButton.setEnabled(true)
                            mCompleteTransferButton.setClickable(true)
                            finish()
                        }
                    })
                }
            })
    }

    /**
     * Prefers the invitation resolved from the intent. Otherwise it scans the user's invitations
     * for one on the current structure. The first match in a known state decides: "sent" gives its
     * guid, the other three states give null. Every match, including a token match in state
     * "sent", is stored in latestIncomingInvitation.
     */
    private val incomingInvitationGuid: String?
        get() {
            if (::latestIncomingInvitation.isInitialized) {
                return latestIncomingInvitation.guid
            }

            // The !! throws if the shared model has no user. The nested checks only guard a null
            // or empty invitation list.
            if (NoonModelService.instance.model.user!!.incomingInvitations != null) {
                if (NoonModelService.instance.model.user!!.incomingInvitations!!.isNotEmpty()) {
                    val incomingInvitations =
                        if (NoonModelService.instance.model?.user != null) NoonModelService.instance.model.user!!.incomingInvitations else null

                    if (incomingInvitations == null || incomingInvitations.isEmpty()) return null

                    for (invitation in incomingInvitations) {
                        if (invitation != null) {
                            // Kotlin == treats two nulls as equal. For example, an invitation with
                            // no structure matches when there is no current structure either.
                            if (invitation.structure?.guid == NoonModelService.instance.getCurrentStructure(
                                    this
                                )?.guid
                            ) {
                                latestIncomingInvitation = invitation

                                if (invitation.token == token && invitation.state == SENT) {
                                    return invitation.guid
                                }

                                // A state outside the four constants, null included, matches no
                                // branch, so the loop moves on to the next matching invitation.
                                when (invitation.state) {
                                    SENT -> return invitation.guid

                                    REJECTED -> return null
                                    ACCEPTED -> return null
                                    CANCELLED -> return null
                                }
                            }
                        }
                    }
                }
            }
            return null
        }

    /**
     * Unlike incomingInvitationGuid, this getter does not stop at the first match. It keeps the
     * last invitation on the current structure and decides by that invitation's state alone.
     */
    private val incomingInvitation: NoonIncomingInvitation?
        get() {
            if (::latestIncomingInvitation.isInitialized) {
                return latestIncomingInvitation
            }

            if (NoonModelService.instance.model.user!!.incomingInvitations != null) {
                if (NoonModelService.instance.model.user!!.incomingInvitations!!.isNotEmpty()) {
                    val currentStructureGuid = NoonModelService.instance.getCurrentStructure(
                        this
                    )?.guid

                    val incomingInvitations =
                        NoonModelService.instance.model.user!!.incomingInvitations

                    var incomingInvitation: NoonIncomingInvitation? = null

                    // For example, with two matches in the order [sent, cancelled], the cancelled
                    // one is last. It becomes latestIncomingInvitation and the getter returns
                    // null.
                    for (invitation in incomingInvitations!!) {
                        if (invitation?.structure?.guid == currentStructureGuid) {
                            latestIncomingInvitation = invitation
                            incomingInvitation = invitation
                        }
                    }

                    // A null or unknown state matches no branch and falls through to the final
                    // return null.
                    when (incomingInvitation?.state) {
                        SENT -> return incomingInvitation
                        CANCELLED -> return null
                        REJECTED -> return null
                        ACCEPTED -> return null
                    }
                }
            }
            return null
        }

    private fun rejectStructureTransferRequest() {
        val _request = NoonAcceptOrRejectStructureTransferRequest()
        _request.action = "reject"
        // Uses the same guid resolution as accept, so a null guid is possible here too.
        _request.invitation = incomingInvitationGuid

        KushHelper.getInstance().acceptOrRejectStructureTransferRequest(
            _request,
            object : Callback<ResponseBody> {

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful) {
                        Log.d(TAG, "onResponse: success.")

                        if (NoonModelService.instance.model.user!!.incomingInvitations != null) {
                            if (NoonModelService.instance.model.user!!.incomingInvitations!!.isNotEmpty()) {
                                val incomingInvitations =
                                    if (NoonModelService.instance.model?.user != null) NoonModelService.instance.model.user!!.incomingInvitations else null

                                if (incomingInvitations != null && incomingInvitations.isNotEmpty()) {
                                    for (invitation in incomingInvitations) {
                                        // Removes only the invitation whose guid equals
                                        // latestIncomingInvitation. If that field was never set,
                                        // nothing is deleted. break stops after the first such
                                        // entry.
                                        if (::latestIncomingInvitation.isInitialized && invitation?.guid == latestIncomingInvitation.guid) {
                                            NoonModelService.instance.deleteIncomingInvitation(
                                                invitation
                                            )
                                            break
                                        }
                                    }
                                }
                            }
                        }

                        // Closes the screen 150 ms after success, through mHandler.
                        mHandler.postDelayed(object : Runnable {
                            override fun run() {
                                returnToHomeScreen()
                            }
                        }, 150)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e(
                        TAG,
                        "onFailure: unable to reject transfer request. " + t.message
                    )
                    // The invitation is still pending on the server, so it stays in the local
                    // model and the user can act on it again. The screen closes.
                    returnToHomeScreen()
                }
            })
    }

    companion object {
        internal val TAG = Tag.make(HomeTransferAcceptTransferActivity::class.java)
        /**
         * The getters compare invitation.state with these strings by equality in their when
         * blocks, so the match is exact and case-sensitive.
         */
        private var SENT = "sent"
        private var CANCELLED = "cancelled"
        private var ACCEPTED = "accepted"
        private var REJECTED = "rejected"
        private const val TOKEN = "Token"
        private const val EMAIL = "Email"
        val ALASKA_PREFS = "ALASKA_PREFS"
        val CURRENT_STRUCTURE = "CurrentStructure"
    }
}
