/*
 * Shows the ownership-transfer intro screen for the current home: its name, icon, user count and,
 * when one exists, a control for a pending transfer invitation. The edit icon, the title and the
 * home cell each open EnterEmailActivity and finish this screen. On create and on every resume,
 * the activity picks the first outgoing "transfer" invitation in "sent" state for the current
 * structure and asks KushHelper for its status. Network callbacks post view changes through the
 * main-thread handler. Cancelling deletes the invitation through KushHelper and, on success, marks
 * it "cancelled" in NoonModelService's model.
 */
package co.evbedex.alaska.settings.homeTransfer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonFetchInvitationInformationResponse
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.Tag

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransferIntroActivity : SetupBaseActivity() {
    /**
     * A Handler built without a Looper binds to the thread constructing the activity, which is the
     * main thread, so Retrofit callbacks use it to touch views.
     */
    var handler: Handler = Handler()
    private lateinit var mTransferHomeCell: ConstraintLayout

    companion object {
        /**
         * State strings compared against invitation.state; SENT is also the filter in
         * findPendingOutgoingInvitation. They are var, so comparisons use whatever value they
         * currently hold.
         */
        private val TAG = Tag.make(TransferIntroActivity::class.java)
        var ACCEPTED : String = "accepted"
        var CANCELLED : String = "cancelled"
        var REJECTED : String = "rejected"
        var SENT : String = "sent"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With saved state the whole task is closed instead of rebuilt; super.onCreate still runs
        // first because Android requires it before the activity can finish.
        if (savedInstanceState != null) {
            // Recreated after permissions were revoked; close instead of setting up again.
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_transfer_intro)
        subscribeToViperMsg()
        setNavigationToExitIcon()
        setHeaderTitle("CHANGE OWNER")

        setHomeIcon()
        // All three entry points go to the same screen and call finish(), so Back does not return
        // here.
        findViewById<ImageView>(R.id.edit_home).setOnClickListener {
            val sendInvitation = Intent(this, EnterEmailActivity::class.java)
            startActivity(sendInvitation)
            finish()
        }

        findViewById<TextView>(R.id.transfer_home_title).setOnClickListener {
            val sendInvitation = Intent(this, EnterEmailActivity::class.java)
            startActivity(sendInvitation)
            finish()
        }

        mTransferHomeCell = findViewById(R.id.constraintLayout2)
        mTransferHomeCell.setOnClickListener()
        {
            val sendInvitation = Intent(this, EnterEmailActivity::class.java)
            startActivity(sendInvitation)
            finish()
        }
        // Falls back to the default name string when there is no current structure or its name is
        // null.
        findViewById<TextView>(R.id.home_name).text = NoonModelService.instance.getCurrentStructure()?.name ?: resources.getString(R.string.default_home_name)

        // queryInviteForEmail accepts null and then does nothing, so a home with no pending
        // transfer shows the layout's default cancel view.
        queryInviteForEmail(findPendingOutgoingInvitation())
        // A null user list counts as 1, giving "There are currently 1 users"; a list of 3 gives
        // "There are currently 3 users".
        findViewById<TextView>(R.id.transfer_status).text = "There are currently " + (NoonModelService.instance.leaseAccessUsers?.size ?: 1) + " users"
    }

    override fun onResume() {
        super.onResume()

        KushHelper.instance.userEmail
        if (intent.getStringExtra("EXTRA_SENT_EMAIL") != null &&
            intent.getStringExtra("EXTRA_INVITE_TYPE") == "transfer") {
            intent.getStringExtra("EXTRA_SENT_EMAIL")
        }
        // Count and invitation query are repeated here so they refresh after returning from
        // another screen; on first launch onCreate and onResume both run, so two status requests
        // go out.
        findViewById<TextView>(R.id.transfer_status).text = "There are currently " + (NoonModelService.instance.leaseAccessUsers?.size ?: 1) + " users"

        queryInviteForEmail(findPendingOutgoingInvitation())
    }


    override fun onNewIntent(intent: Intent?) {
        // Replacing the stored intent makes the getIntent reads in onResume see the extras of the
        // latest launch when this instance is reused.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    /**
     * Reached only through the cancel_invitation listener set in debug builds. A non-successful
     * response is ignored and a transport failure is only logged, so the local model changes only
     * after the server confirms.
     */
    internal fun cancelPendingInvitation(invitation: NoonOutgoingInvitation) {

        KushHelper.instance.deleteStructureTransferInvitation(invitation.guid, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    Log.d(TAG, "onResponse: success cancelling out going invitation.")

                    // The callback may not run on the main thread, so view changes are posted to
                    // the handler.
                    handler?.post(
                        Runnable {
                            if (BuildUtils.isDebug()) {
                                findViewById<TextView>(R.id.cancel_invitation).visibility = View.VISIBLE
                            }
                            else {
                                findViewById<TextView>(R.id.cancel_invitation).visibility = View.GONE
                                findViewById<TextView>(R.id.cancel_invitation).setOnClickListener {}
                            }

                            // Passes the same literal that CANCELLED holds, keeping the stored
                            // state in step with the comparisons in this class.
                            NoonModelService.instance.alterOutgoingInvitation(invitation.guid, "cancelled", null)
                        }
                    )
                }

            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "onFailure: unable to cancel invitation " + t.message)
            }
        })

    }

    /**
     * Compares the structure's icon string against each HomeType's type; a missing structure or a
     * null icon uses DEFAULT, and a non-null icon that matches none leaves the layout's image
     * unchanged.
     */
    private fun setHomeIcon() {

        val currentStructure = NoonModelService.instance.getCurrentStructure()
        if (currentStructure?.icon == null) {
            findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.DEFAULT.iconListOn)

        } else {
            // The null check above guarantees currentStructure is non-null here.
            val iconName = currentStructure!!.icon

            if (iconName == HomeType.DEFAULT.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.DEFAULT.iconListOn)

            } else if (iconName == HomeType.HOUSE_2.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.HOUSE_2.iconListOn)

            } else if (iconName == HomeType.HOUSE_3.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.HOUSE_3.iconListOn)

            } else if (iconName == HomeType.HOUSE_4.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.HOUSE_4.iconListOn)

            } else if (iconName == HomeType.TOWNHOUSE_1.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.TOWNHOUSE_1.iconListOn)

            } else if (iconName == HomeType.TOWNHOUSE_2.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.TOWNHOUSE_2.iconListOn)

            } else if (iconName == HomeType.MULTIFAMILY_1.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.MULTIFAMILY_1.iconListOn)

            } else if (iconName == HomeType.MULTIFAMILY_2.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.MULTIFAMILY_2.iconListOn)

            } else if (iconName == HomeType.OTHER_1.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.OTHER_1.iconListOn)

            } else if (iconName == HomeType.OTHER_2.type) {
                findViewById<ImageView>(R.id.home_icon).setImageResource(HomeType.OTHER_2.iconListOn)

            }
        }
    }

    /**
     * Returns the first match in list order, or null when the list is null, empty or has no match.
     */
    private fun findPendingOutgoingInvitation(): NoonOutgoingInvitation? {
        var latest: NoonOutgoingInvitation? = null
        if (NoonModelService.instance.model.user?.getOutgoingInvitations() != null && !NoonModelService.instance.model.user.getOutgoingInvitations().isEmpty()) {

            // If there is no current structure, structureGuid is null and only invitations whose
            // structure or structure guid is null can match.
            val structureGuid = NoonModelService.instance.getCurrentStructure(this)?.guid
            NoonModelService.instance.model.user.getOutgoingInvitations().firstOrNull {
                it?.structure?.guid == structureGuid && (it?.state == SENT && it?.type == "transfer")
            }?.also { latest = it }
        }
        return latest
    }

    /**
     * The response only decides whether anything happens, through a non-null recipient; the UI
     * branch is chosen from the local invitation's state, read when the posted runnable runs.
     */
    private fun queryInviteForEmail(latest : NoonOutgoingInvitation?){

        if (latest != null) {
            val guid = latest.guid
            // Without a guid no request can be made, so the view is left as it is.
            if (guid != null) {
                KushHelper.instance.getStructureTransferInvitationStatus(
                    guid,
                    object :
                        Callback<NoonFetchInvitationInformationResponse> {

                        override fun onResponse(
                            call: Call<NoonFetchInvitationInformationResponse>,
                            response: Response<NoonFetchInvitationInformationResponse>
                        ) {
                            if (response.isSuccessful)
                            {
                                Log.d(TAG, "onResponse: Successfully retrieved info.")
                                // A successful response whose body or recipient is null changes
                                // nothing.
                                if (response.body()?.recipient != null) {
                                    handler.post(
                                        Runnable {
                                            val state = latest.state
                                            // Callers pass invitations already filtered on SENT,
                                            // so this branch is the one expected unless the state
                                            // changed before the runnable ran.
                                            if (state == SENT) {
                                                if (BuildUtils.isDebug()) {
                                                    findViewById<TextView>(R.id.cancel_invitation).visibility = View.VISIBLE
                                                    // Debug builds show the control and wire it to
                                                    // cancelPendingInvitation; release builds hide it
                                                    // and replace the listener with an empty one.
                                                    findViewById<TextView>(R.id.cancel_invitation).setOnClickListener {

                                                        cancelPendingInvitation(latest)
                                                    }
                                                }
                                                else {
                                                    findViewById<TextView>(R.id.cancel_invitation).visibility = View.GONE
                                                    findViewById<TextView>(R.id.cancel_invitation).setOnClickListener {}
                                                }
                                            }
                                            else if (state == CANCELLED)
                                            {
                                                findViewById<TextView>(R.id.cancel_invitation).visibility = View.GONE

                                            }
                                            else if (state == REJECTED)
                                            {
                                                findViewById<TextView>(R.id.cancel_invitation).visibility = View.GONE

                                            }
                                            else if (state == ACCEPTED)
                                            {
                                                findViewById<TextView>(R.id.cancel_invitation).visibility = View.GONE

                                            }
                                        }
                                    )
                                }
                            }
                        }

                        override fun onFailure(call: Call<NoonFetchInvitationInformationResponse>, t: Throwable) {
                            // Failures are only logged, so the cancel view keeps its previous
                            // visibility.
                            Log.e(TAG, "onFailure: Unable to retrieve invite information. " + t.message)
                        }
                    })
            }
        }

    }
}
