/*
 * Builds the callbacks and the Rx observer that AllSettingsActivity hands to its network calls and
 * its Viper stream. Each factory closes over the activity and works directly on its fields:
 * mStructure, structures, mHandler and mLocationUtils. Work that changes the model, the structure
 * list or the screen is posted through activity.mHandler. Most failures and error codes are only
 * logged. The invitation query is the exception: it still shows its message, without an email.
 */
package co.evbedex.alaska.settings

import android.util.Log
import android.view.View

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonChange
import co.evbedex.alaska.model.NoonFetchInvitationInformationResponse
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.NoonFieldConstants

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The devices row has no screen of its own yet. */
internal val devicesClickListener = View.OnClickListener { }

/** Outside debug builds the developer row is hidden and does nothing. */
internal val devClickListener = View.OnClickListener { }

/**
 * Structure delete request: a successful response drops the structure locally, makes another one
 * current (or creates a new default one when none is left), re-arms the geofence and closes the screen.
 */
internal fun deleteHomeCallback(activity: AllSettingsActivity): Callback<ResponseBody> = object : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // mStructure is read when the response arrives, not when the request was made. If it is
        // null by then, the response is ignored, even a successful one.
        val deleted = activity.mStructure ?: return
        if (!response.isSuccessful) {
            Log.e(AllSettingsActivity.TAG, "deleteHome: structure not deleted, code " + response.code())
            return
        }
        // All the steps below run as one posted block, so the model, the list and the current
        // structure change together and finish comes last.
        activity.mHandler.post {
            NoonModelService.getInstance().deleteStructure(deleted.guid)
            NoonModelService.getInstance().updateStructurePositions(activity.applicationContext)
            // Entries are matched by guid, so every entry with the deleted guid leaves the list,
            // not just the mStructure instance.
            activity.structures.removeAll { it.guid == deleted.guid }
            // The first remaining structure becomes current; for example, with [A, B, C] and B
            // deleted, A is chosen.
            if (activity.structures.isNotEmpty()) {
                activity.updateCurrentStructure(activity.structures[0])
            } else {
                // When no structure is left, createNewStructure is called instead of choosing one.
                activity.createNewStructure()
            }
            // The fence is reset only when location is enabled. It is removed before setGeoFence
            // runs, so the set call starts with no fence.
            if (activity.mLocationUtils.isLocationEnabled) {
                activity.mLocationUtils.removeFence()
                activity.mLocationUtils.setGeoFence()
            }
            activity.finish()
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.e(AllSettingsActivity.TAG, "deleteHome: unable to delete structure. " + t.message)
    }
}

/** A structure created on the server is added to the model and made current. */
internal fun createNewStructureCallback(activity: AllSettingsActivity): Callback<NoonStructure> = object : Callback<NoonStructure> {
    override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
        val structure = response.body()
        // A success code with a missing body counts as a failure, and nothing changes.
        if (!response.isSuccessful || structure == null) {
            Log.e(AllSettingsActivity.TAG, "createNewStructure: no structure created, code " + response.code())
            return
        }
        activity.mHandler.post {
            // The model gets the structure before it is added to the activity's list and made
            // current.
            NoonModelService.getInstance().createStructure(structure)
            activity.structures.add(structure)
            activity.updateCurrentStructure(structure)
        }
    }

    override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
        Log.e(AllSettingsActivity.TAG, "createNewStructure: unable to create structure. " + t.message)
    }
}

/** Viper messages: a structure reported deleted is handed to handleViperUpdate. */
internal fun viperMessageObserver(activity: AllSettingsActivity): Observer<NoonChange> = object : Observer<NoonChange> {
    override fun onSubscribe(d: Disposable) {
        // The disposable is kept on the activity so that the activity can end the subscription.
        activity.viperSubscription = d
    }

    override fun onNext(change: NoonChange) {
        // Changes that arrive while the activity is finishing are dropped.
        if (activity.isFinishing) return
        val fields = change.fields ?: return
        for (field in fields) {
            // Only a STRUCTURE_DELETED field whose value is exactly true counts. A change holding
            // several such fields calls handleViperUpdate once per field.
            if (field.name == NoonFieldConstants.STRUCTURE_DELETED && field.value == true) {
                activity.handleViperUpdate(change.guid)
            }
        }
    }

    override fun onError(e: Throwable) {
        Log.e(AllSettingsActivity.TAG, "viper error: " + e.message)
    }

    override fun onComplete() {
        Log.d(AllSettingsActivity.TAG, "viper complete")
    }
}

/**
 * Invitation status of the transfer that removed the structure: tells the user to whom the home
 * went, then removes the finished invitation.
 */
internal fun queryInviteForEmailCallback(activity: AllSettingsActivity, invitation: NoonOutgoingInvitation): Callback<NoonFetchInvitationInformationResponse> =
        object : Callback<NoonFetchInvitationInformationResponse> {
            override fun onResponse(call: Call<NoonFetchInvitationInformationResponse>, response: Response<NoonFetchInvitationInformationResponse>) {
                // An error code or a missing body gives a null email; the message is still shown,
                // without a recipient.
                val email = if (response.isSuccessful) response.body()?.recipient else null
                activity.mHandler.post { activity.showStructureTransferedModel(email) }
                // The invitation is removed on any response code, and only when it has a guid.
                // This step runs right away, outside the posted block.
                invitation.guid?.let { activity.removeOutgoingInvitation(it) }
            }

            override fun onFailure(call: Call<NoonFetchInvitationInformationResponse>, t: Throwable) {
                Log.e(AllSettingsActivity.TAG, "queryInviteForEmail: unable to retrieve invite. " + t.message)
                // On failure the message is shown with no email, and the invitation is not
                // removed.
                activity.mHandler.post { activity.showStructureTransferedModel(null) }
            }
        }

/** The deleted invitation also leaves the local model. */
internal fun removeOutgoingInvitationCallback(activity: AllSettingsActivity, inviteGuid: String): Callback<ResponseBody> = object : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            // Only a success code removes the invitation from the local model; on an error code
            // the local copy stays.
            activity.mHandler.post { NoonModelService.getInstance().deleteOutgoingInvitation(inviteGuid) }
        } else {
            Log.e(AllSettingsActivity.TAG, "removeOutgoingInvitation: not removed, code " + response.code())
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.e(AllSettingsActivity.TAG, "removeOutgoingInvitation: unable to remove invite. " + t.message)
    }
}
