/*
 * Shows the settings screen for the current home structure. onCreate reads the shared model from
 * NoonModelService, collects each lease's structure, picks the current structure, connects every
 * row to its own screen, and subscribes to pushed messages. Renaming and icon defaulting send an
 * alter request through KushHelper, and the local model changes only inside the response callback.
 * When a message names a removed structure, handleViperUpdate deletes it locally, switches to
 * another structure or creates a default one, then looks for an outgoing transfer invitation for
 * that structure to build the "home transferred" dialog. Work that must run in order on the main
 * thread is posted through mHandler.
 */
package co.evbedex.alaska.settings

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog

import co.evbedex.alaska.R
import co.evbedex.alaska.home.SelectHomeIconActivity
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonUser
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobe.wifiTransfer.WifiIntroActivity
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.settings.homeControl.NightLightSettingsActivity
import co.evbedex.alaska.settings.homeControl.VacationModeSettingsActivity
import co.evbedex.alaska.settings.homeTransfer.TransferIntroActivity
import co.evbedex.alaska.settings.schedule.schedule_list.ScheduleListSettingsActivity
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocationUtils
import co.evbedex.alaska.utils.Tag

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_all_settings.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Inherits setHeaderTitle and the base setup behaviour from SetupBaseActivity; the lateinit fields
 * below are set in onCreate, so nothing may read them before it runs.
 */
@Deprecated("Activity is now a drawer layout on the GridViewActivity.")
class AllSettingsActivity : SetupBaseActivity() {

    companion object {
        /**
         * Log tag for this activity, internal so code elsewhere in the module can log under it.
         */
        internal val TAG = Tag.make(AllSettingsActivity::class.java)
    }

    /**
     * Disposed in onDestroy when it holds a value; internal so code outside the class in this
     * module can assign it.
     */
    internal var viperSubscription: Disposable? = null

    /**
     * Kept so showStructureTransferedModel can return early while a dialog from an earlier message
     * is still showing.
     */
    private var mStructureTransferredDialog: AlertDialog? = null

    /**
     * Created in onCreate on the main thread, so every block posted to it runs on the main looper
     * in the order it was posted.
     */
    internal lateinit var mHandler: Handler
    /**
     * The structure this screen edits; when it is null the name label is blank and requests send a
     * null guid.
     */
    internal var mStructure: NoonStructure? = null
    internal lateinit var mLocationUtils: LocationUtils

    /**
     * Filled once in onCreate from the model's leases, skipping leases with no structure; three
     * leases with one null structure give two entries, and the list is not refreshed afterwards.
     */
    internal var structures = ArrayList<NoonStructure>()
    /**
     * Reference taken once in onCreate, whereas handleViperUpdate reads the model again from the
     * service each time.
     */
    private var mModel: NoonModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_settings)
        setHeaderTitle(R.string.settings)

        // The model is read and mStructure and mHandler are set before initViewsAndListeners and
        // setHomeIcon, because both read mStructure and setHomeIcon may send a request.
        mModel = NoonModelService.getInstance().model
        mModel?.leases?.forEach {
            if (it.structure != null){
                structures.add(it.structure!!)
            }
        }
        mStructure = NoonModelService.getInstance().getCurrentStructure(this)
        mHandler = Handler()
        mLocationUtils = LocationUtils.getLocationUtilsInstance(this)

        initViewsAndListeners()
        setHomeIcon()

        subscribeToViperMessages()
    }

    override fun onBackPressed() {
        // Closes this activity and every activity below it in the task instead of returning to the
        // previous screen; the OK button of the transferred dialog also ends up here.
        finishAffinity()
    }
    override fun onResume() {
        super.onResume()
        // Reads mStructure's icon again each time the screen returns, for example from
        // SelectHomeIconActivity.
        setHomeIcon()
    }

    override fun onDestroy() {
        if (viperSubscription != null) { viperSubscription!!.dispose() }
        super.onDestroy()
    }

    private fun initViewsAndListeners() {
        // icon_wrapper opens icon selection without EXTRA_EDITING_STRUCTURE, while home_icon and
        // scene_icon_border pass it as true.
        icon_wrapper.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, SelectHomeIconActivity::class.java)
            startActivity(intent)
        }
        home_icon.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, SelectHomeIconActivity::class.java)
            intent.putExtra("EXTRA_EDITING_STRUCTURE", true)
            startActivity(intent)
        }
        scene_icon_border.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, SelectHomeIconActivity::class.java)
            intent.putExtra("EXTRA_EDITING_STRUCTURE", true)
            startActivity(intent)
        }

        // Set once here; later renames update the label from alterStructureName's response
        // callback.
        home_name.text = mStructure?.name
        home_name.setOnClickListener { showStructureNameModal() }
        edit_home_name.setOnClickListener { showStructureNameModal() }

        rooms.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, AllRoomsSettingsActivity::class.java)
            startActivity(intent)
        }

        devices.setOnClickListener(devicesClickListener)

        vacation_mode.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, VacationModeSettingsActivity::class.java)
            startActivity(intent)
        }
        nightlight.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, NightLightSettingsActivity::class.java)
            startActivity(intent)
        }

        schedule.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, ScheduleListSettingsActivity::class.java)
            startActivity(intent)
        }

        works_with.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, WorksWithActivity::class.java)
            startActivity(intent)
        }
        home_location.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, HomeLocationSettingsIntroActivity::class.java)
            startActivity(intent)
        }
        transfer_home.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, TransferIntroActivity::class.java)
            startActivity(intent)
        }
        update_wifi.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, WifiIntroActivity::class.java)
            // EXTRA_FROM_SETTINGS tells the wifi flow it was opened from settings.
            intent.putExtra("EXTRA_FROM_SETTINGS", true)
            startActivity(intent)
        }
        remove_home.setOnClickListener {
            showRemoveHomeModal()
        }

        account.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, AccountSettingsActivity::class.java)
            startActivity(intent)
        }
        privacy.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, PrivacySettingsActivity::class.java)
            startActivity(intent)
        }
        about.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, AboutSettingsActivity::class.java)
            startActivity(intent)
        }
        support.setOnClickListener {
            val intent = Intent(this@AllSettingsActivity, SupportSettingsActivity::class.java)
            startActivity(intent)
        }

        // Debug builds show the dev row, which opens DeveloperSettingsActivity; other builds hide
        // the row but still attach devClickListener.
        if (BuildUtils.isDebug()) {
            dev.visibility = View.VISIBLE
            dev.setOnClickListener {
                val intent = Intent(this@AllSettingsActivity, DeveloperSettingsActivity::class.java)
                startActivity(intent)
            }
        } else {
            dev.setOnClickListener(devClickListener)
            dev.visibility = View.GONE
        }
    }
    private fun showRemoveHomeModal() {
        // deleteHome runs only from the Runnable given as the last argument, so closing the dialog
        // any other way deletes nothing.
        DialogUtils.showConfirmationDialog(this,
                "Remove Home",
                "Are you sure you want to remove your home? All your switch info will be deleted.",
                R.drawable.dialog_warning,
                R.string.keep,
                R.string.settings_schedule_list_popup_menu_option_delete,
                null,
                Runnable { deleteHome() })
    }
    private fun deleteHome(){
        // The outcome is handled by deleteHomeCallback, which gets this activity so it can act on
        // the screen.
        KushHelper.getInstance().deleteStructure(mStructure?.guid, deleteHomeCallback(this))
    }
    internal fun updateCurrentStructure(structure: NoonStructure){
        mStructure = structure
        // Updates the field first so the guid is read from the new, non-null structure, then makes
        // the service treat it as current.
        NoonModelService.getInstance().setCurrentStructure(mStructure!!.guid, this)
    }
    private fun showStructureNameModal() {
        // Falls back to the default home name when there is no structure, so the dialog always has
        // starting text.
        val currentStructureName: String = mStructure?.name
                ?: resources.getString(R.string.default_home_name)

        DialogUtils.showTextEntryDialog(this,
                R.string.rename_your_home,
                currentStructureName,
                18,
                object : DialogUtils.OnTextEntryCompleteListener {
                override fun OnTextEntryComplete(customName: String) {
                    // Empty input is ignored, so the name can never be cleared; a name made only
                    // of spaces is still sent.
                    if (customName.isNotEmpty()) {
                        updateStructureName(customName)
                    }
                }})
    }
    /**
     * The label and the in-memory structure change only after the server accepts the new name,
     * so a failed request leaves the old name on screen.
     */
    private fun updateStructureName(structureName: String) {
        alterStructureName(structureName)
    }
    private fun alterStructureName(structureName: String) {
        // Only the name carries a value; the other four fields are set to null explicitly, in the
        // same way as in alterStructureIcon.
        val request = NoonAlterStructureRequest()
        request.name = structureName
        request.nightLightSpaces = null
        request.vacationSpaces = null
        request.vacationOn = null
        request.nightLightOn = null

        KushHelper.getInstance().alterStructure(mStructure?.guid, request, object : Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                Log.d(TAG, "onResponse: Successfully changed structure name or icon.")
                // runOnUiThread posts the label change to the main thread, or runs it at once if
                // the callback is already on it; the two model updates below run on the callback's
                // thread.
                runOnUiThread { home_name.text = structureName }
                mStructure?.name = structureName
                // Keeps the shared model in step, so other screens that read the service see the
                // new name.
                NoonModelService.getInstance().alterStructureName(mStructure!!.guid, structureName)
            }
            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                Log.e(TAG, "onFailure: Unable to change structure name or icon.")
            }
        })
    }

    private fun setHomeIcon() {
        // A null icon shows the default image and also sends the default type to the server; a
        // non-null icon that matches none of the branches below leaves the image as it was.
        if ( mStructure?.icon == null){
            home_icon.setImageResource(HomeType.DEFAULT.iconListOn)
            alterStructureIcon()

        } else {
            when (mStructure?.icon) {
                HomeType.DEFAULT.type -> { home_icon.setImageResource(HomeType.DEFAULT.iconListOn) }
                HomeType.HOUSE_2.type -> { home_icon.setImageResource(HomeType.HOUSE_2.iconListOn) }
                HomeType.HOUSE_3.type -> { home_icon.setImageResource(HomeType.HOUSE_3.iconListOn) }
                HomeType.HOUSE_4.type -> { home_icon.setImageResource(HomeType.HOUSE_4.iconListOn) }
                HomeType.TOWNHOUSE_1.type -> { home_icon.setImageResource(HomeType.TOWNHOUSE_1.iconListOn) }
                HomeType.TOWNHOUSE_2.type -> { home_icon.setImageResource(HomeType.TOWNHOUSE_2.iconListOn) }
                HomeType.MULTIFAMILY_1.type -> { home_icon.setImageResource(HomeType.MULTIFAMILY_1.iconListOn) }
                HomeType.MULTIFAMILY_2.type -> { home_icon.setImageResource(HomeType.MULTIFAMILY_2.iconListOn) }
                HomeType.OTHER_1.type -> { home_icon.setImageResource(HomeType.OTHER_1.iconListOn) }
                HomeType.OTHER_2.type -> { home_icon.setImageResource(HomeType.OTHER_2.iconListOn) }
            }
        }
    }
    /**
     * Called only from setHomeIcon when the icon is null. The local model is updated only for a
     * successful response, so after a failure nothing local changes and a later setHomeIcon that
     * still sees a null icon sends the request again.
     */
    private fun alterStructureIcon() {
        val request = NoonAlterStructureRequest()
        request.icon = HomeType.DEFAULT.type
        request.nightLightOn = null
        request.nightLightSpaces = null
        request.vacationOn = null
        request.vacationSpaces = null

        KushHelper.getInstance().alterStructure(mStructure?.guid, request, object : Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                if (response.isSuccessful){
                    Log.d(TAG, "alterStructureIcon: udpated structure icon when found as null.")
                    NoonModelService.getInstance().alterStructureIcon(mStructure!!.guid, request.icon)
                }
            }
            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                Log.e(TAG, "Unable to create structure. " + t.message)
            }
        })
    }
    /**
     * Creates a structure with the default name and icon; createNewStructureCallback gets this
     * activity so it can handle the result.
     */
    internal fun createNewStructure() {
        val request = NoonCreateNewStructureRequest()
        request.name = resources.getString(R.string.default_home_name)
        request.icon = HomeType.DEFAULT.type

        KushHelper.getInstance().createStructure(request, createNewStructureCallback(this))
    }

    //====================================================================================
    //                              VIPER MESSAGES
    //====================================================================================
    private fun subscribeToViperMessages(){
        // observeOn makes viperMessageObserver handle each message on the main thread; the !!
        // needs KushHelper to have built the observable before this screen opens.
        KushHelper.getInstance().viperObservable!!
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(viperMessageObserver(this))
    }
    /**
     * Steps run in this order: local delete, refresh of positions, then the lease count check.
     * After the delete, exactly one lease leads to a new default structure; with more, the first
     * lease whose structure guid differs from the removed one becomes current.
     */
    internal fun handleViperUpdate(structGuidToDelete: String?) {
        val model = NoonModelService.getInstance().model

        // Remove the structure from the local model
        if (structGuidToDelete != null) {
            NoonModelService.getInstance().deleteStructure(structGuidToDelete)
        }
        NoonModelService.getInstance().updateStructurePositions(this)

        if (model?.leases!!.size == 1) {
            createNewStructure()

        } else if (model.leases != null && model.leases.isNotEmpty()) {
            // Switch to the first remaining structure
            for (lease:NoonLease? in model.leases){
                if (lease != null && lease.structure != null) {
                    if (lease.structure?.guid != structGuidToDelete) {
                        // The switch is posted, but break stops the loop at the first match, so
                        // later leases are never considered.
                        mHandler.post {
                            setCurrentStructure(lease.structure!!)
                        }
                        break
                    }
                }
            }
        }

        // Posted after any switch post, so the handler runs the structure switch first and the
        // invitation lookup and dialog second.
        mHandler.post({
            val latestPendingInvitation = findPendingOutgoingInvitation(structGuidToDelete!!)
            queryInviteForEmail(latestPendingInvitation)
        })
    }
    /**
     * Returns the first outgoing invitation whose structure guid equals structureGuid, or null.
     * Null entries give a null guid, which never equals the non-null argument. Example: invites [A
     * for s1, B for s2] with s2 returns B.
     */
    private fun findPendingOutgoingInvitation(structureGuid: String): NoonOutgoingInvitation? {
        val user: NoonUser = NoonModelService.getInstance().model.user
        val invites: List<NoonOutgoingInvitation?>? = user.outgoingInvitations

        if (invites != null && invites.isNotEmpty()) {
            invites.forEach {
                val guid: String? = it?.structure?.guid
                if(guid == structureGuid){
                    return it
                }
            }
        }

        return null
    }
    private fun queryInviteForEmail(latest: NoonOutgoingInvitation?) {
        // With no invitation, or one without a guid, the generic transferred message is shown;
        // otherwise the status query's callback gets both the activity and the invitation.
        if (latest == null || latest.guid == null) {
            mHandler.post {
                showStructureTransferedModel(null)
            }

        } else {
            KushHelper.getInstance().getStructureTransferInvitationStatus(
                    latest.guid,
                    queryInviteForEmailCallback(this, latest))
        }
    }
    internal fun showStructureTransferedModel(email: String?) {
        // With an email the message is transfer_message_to, a space, then the address; with null
        // it is the generic transferred text.
        val cancelledMessage: String = if (email == null) {
            resources.getString(R.string.transfer_message_home_transferred)
        } else {
            resources.getString(R.string.transfer_message_to) + " " + email
        }

        // A second call while the dialog is visible returns here, so a newer email never replaces
        // the message already shown.
        if (mStructureTransferredDialog != null && mStructureTransferredDialog!!.isShowing) {
            return
        }

        mStructureTransferredDialog = DialogUtils.showMessageDialog(this,
                R.string.home_transferred,
                cancelledMessage,
                R.drawable.dialog_warning,
                R.string.ok, Runnable {
            mStructureTransferredDialog?.dismiss()
            // Runs onBackPressed after the dismiss, which closes the whole task through
            // finishAffinity.
            onBackPressed()
        })

        // show is called only while the activity is not finishing.
        if (!isFinishing) {
            mStructureTransferredDialog?.show()
        }
    }
    private fun setCurrentStructure(structure: NoonStructure?) {
        // A null structure passes a null guid to the service.
        NoonModelService.getInstance().setCurrentStructure(structure?.guid, this)
    }
    internal fun removeOutgoingInvitation(inviteGuid: String) {
        // removeOutgoingInvitationCallback gets the activity and the invitation guid to handle the
        // result.
        KushHelper.getInstance().deleteStructureTransferInvitation(
                inviteGuid,
                removeOutgoingInvitationCallback(this, inviteGuid))
    }
}
