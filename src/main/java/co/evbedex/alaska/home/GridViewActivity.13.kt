package co.evbedex.alaska.home

import android.os.Handler
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GridViewActivity : SetupBaseActivity() {

    private var mRemoveHomeFromSettings: Boolean = false

    private lateinit var mHandler: Handler
    private var current: NoonStructure? = null

    /**
     * Shows modal where user can rename their structure
     */
    private fun showStructureNameModal() {
        // Falls back to the default name when there is no current structure or it has no name.
        val homeName = current?.name ?: resources.getString(R.string.default_home_name)

        DialogUtils.showTextEntryDialog(this,
            R.string.rename_your_home, homeName, 18,
            object : DialogUtils.OnTextEntryCompleteListener {
                override fun OnTextEntryComplete(customName: String) {
                    // An empty entry keeps the existing name and sends nothing.
                    if (customName.isNotEmpty())
                        updateStructureName(customName)
                }
            })
    }

    /**
     * Updates current structure name in the UI and on the server
     *
     * @param structureName name of the house
     */
    private fun updateStructureName(structureName: String) {
        // Both labels show the new name at once, before the server answers.
        findViewById<TextView>(R.id.home_name).text = structureName
        findViewById<TextView>(R.id.structure_name).text = structureName

        val alterStructureRequest = NoonAlterStructureRequest()
        alterStructureRequest.name = structureName
        // Only the name changes; the other fields are left null.
        alterStructureRequest.nightLightSpaces = null
        alterStructureRequest.vacationSpaces = null
        alterStructureRequest.vacationOn = null
        alterStructureRequest.nightLightOn = null

        // Requires a current structure with a guid; the !! throws otherwise.
        KushHelper.getInstance().alterStructure(current!!.guid, alterStructureRequest,
            object : Callback<NoonStructure> {
                override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                    Logger.d(TAG, "onResponse: Successfully changed structure name or icon.")
                    // current is read again when the response arrives, not when the request was
                    // sent.
                    NoonModelService.getInstance().alterStructureName(current!!.guid, structureName)
                }

                override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                    Logger.e(TAG, "onFailure: Unable to change structure name or icon.")
                }
            })
    }

    /**
     * Shows modal that asks user if they really intend to delete their home
     */
    private fun showRemoveHomeModal() {
        DialogUtils.showConfirmationDialog(this,
            "Remove Home",
            "Are you sure you want to remove your home? All your switch info will be deleted.",
            R.drawable.dialog_warning,
            R.string.keep,
            R.string.settings_schedule_list_popup_menu_option_delete, null,
            object : Runnable {
                override fun run() {
                    // Set before deleteHome() so the flag is already true while the removal is in
                    // progress.
                    mRemoveHomeFromSettings = true
                    deleteHome()
                }
            })
    }

    /**
     * Deletes the current structure. If the user has more than one leased structure (through others
     * sharing with them), it will switch to another one of them. If this is their last structure, we'll
     * automatically make a new default one.
     */
    private fun deleteHome() {
        if (current == null) {
            return
        }

        // A structure without a guid cannot be deleted, so nothing is sent.
        val structureGuid: String = current!!.guid ?: return
        // The delete request is sent before the local switch or creation below, and neither waits
        // for its result.
        KushHelper.getInstance().deleteStructure(structureGuid,
            DeleteHomeCallback(this, structureGuid))

        // If there isn't another structure that the user is in, create a new default structure
        if (NoonModelService.getInstance().model.leases.size > 1) {
            val leases = NoonModelService.getInstance().model.leases
            val structures = leases?.map { lease -> lease?.structure } as ArrayList<NoonStructure?>
            if (structures.isNotEmpty()) {
                // Switch to the first structure that isn't the deleted one
                for (newStructure in structures) {
                    // Skips the structure being deleted; the first other one in lease order
                    // becomes current.
                    if (newStructure?.guid != structureGuid) {
                        NoonModelService.getInstance().setCurrentStructure(newStructure?.guid, applicationContext)
                        current = newStructure
                        // Posting defers the refresh until after deleteHome() returns, so
                        // onResume() redraws the screen for the newly chosen current structure.
                        mHandler.post { onResume() }
                        return
                    }
                }
            }
        } else {
            val request = NoonCreateNewStructureRequest()
            request.name = "My House"

            KushHelper.getInstance().createStructure(request, object: Callback<NoonStructure> {
                override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                    // Retrofit calls onResponse for error statuses too; the default structure is
                    // stored and made current only when the call succeeds and returns a body.
                    if (response.isSuccessful) {
                        val structure = response.body()
                        structure?.let {
                            NoonModelService.getInstance().createStructure(structure)
                            NoonModelService.getInstance().setCurrentStructure(structure.guid, this@GridViewActivity.applicationContext)
                        }
                    }
                }

                override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                    Logger.e(TAG, "onFailure: Unable to create new default structure.")
                }
            })
        }
    }

    /**
     * Kick off the call for getting all users of a structure.
     */
    private fun getAllUsersForStructure(structureGuid: String?) {
        if (structureGuid != null) {
            // Starts empty and is handed to the callback along with the guid.
            val usersAlreadyFound = ArrayList<String>()
            KushHelper.getInstance().getUsersForStructure(structureGuid,
                GetAllUsersCallback(structureGuid, usersAlreadyFound))
        }
    }

    /**
     * Make a call to retrieve all outgoing invitations for the current structure and store them
     * in the model.
     */
    private suspend fun getAllStructureOutgoingInvitations() {
        val outgoingInvitations = ArrayList<NoonOutgoingInvitation>()
        val accountInvitations = withContext(coroutineScope.coroutineContext) {
            KushHelper.getInstance().queryStructureOutgoingInvitationsAsync(current?.guid)
        }

        // A null result leaves the stored invitations untouched; an empty one stores an empty
        // list.
        accountInvitations?.let {
            for (invitation in accountInvitations) {
                // Stub structure carrying only the current guid, so each invitation points at the
                // structure it was queried for.
                val structure = NoonStructure()
                structure.guid = current?.guid
                val outgoingInvitation = NoonOutgoingInvitation()
                outgoingInvitation.state = invitation.state
                outgoingInvitation.type = invitation.type
                outgoingInvitation.guid = invitation.guid
                outgoingInvitation.structure = structure

                outgoingInvitations.add(outgoingInvitation)
            }

            NoonModelService.getInstance().setStructureOutgoingInvitations(outgoingInvitations)
        }
    }

    /**
     * Async call to retrieve the information for the current structure.
     */
    private suspend fun queryStructure() {
        withContext(Dispatchers.IO) {
            KushHelper.getInstance().queryStructure(current?.guid, QueryStructureCallback())
        }
    }

    /**
     * Async call to retrieve the basic information for our leases.
     */
    private suspend fun queryBasicLeases() {
        withContext(Dispatchers.IO) { queryBasicLeasesBlock(this@GridViewActivity) }
    }

    /*
     * GRID VIEW TILE METHODS.
     */
    private fun isGridViewEnabled(spaceGuid: String?): Boolean {
        val model = NoonModelService.getInstance().model
        val noonPreference = model?.preferences?.firstOrNull {
                noonPreference -> noonPreference?.key == "GRID_VIEW" }
        if (spaceGuid == null) {
            return false
        } else {
            // contains() is a substring check, so a value of "a1,b2" matches space guid "b2".
            noonPreference?.value?.let {
                return it.contains(spaceGuid)
            }
        }

        // Reached when the GRID_VIEW preference or its value is missing.
        return false
    }

    companion object {
        private val TAG = Tag.make(GridViewActivity::class.java)
    }
}
