/*
 * Drives the multiway summary step of setup: it builds the view model for the current room's space
 * and routes its outputs to navigation or to group creation. Creating a group first deletes the
 * lines the selected devices already share, then asks the server for a new line, mirrors each
 * change into the local model and finally opens the fixture identification intro. After each
 * server change, MatchingGuidsHelper is told to listen, and its match callback runs whatever
 * Runnable is stored in onLinesGuidsMatchSuccess, so each step must set that field before the
 * local model change that triggers a match. lineGuid is shared state: it starts as an intent extra
 * and is replaced by the new line's guid.
 */
package co.evbedex.alaska.oobe.ui

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.databinding.DataBindingUtil
import co.evbedex.alaska.R
import co.evbedex.alaska.databinding.ActivityMultiwaySummaryBinding
import co.evbedex.alaska.kush.CurrentSamplingHelper
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterSpaceRequest
import co.evbedex.alaska.model.NoonCreateLineRequest
import co.evbedex.alaska.model.NoonCreateLineResponse
import co.evbedex.alaska.model.NoonDeleteLineResponse
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.mvvm.BaseViewModelActivity
import co.evbedex.alaska.oobe.IdentifyFixturesIntroActivity
import co.evbedex.alaska.oobe.MultiwayPreparationActivity
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobe.viewmodels.MultiwaySummaryViewModel
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.telemetry.TelemetryUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.MatchingGuidsHelper
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements MatchingGuidsHelper.Callback so that the helper's match, timeout and error events
 * arrive here and advance the setup flow.
 */
class MultiwaySummaryActivity : BaseViewModelActivity<MultiwaySummaryViewModel>(), MatchingGuidsHelper.Callback {

    /**
     * Resolved once in onCreate from the current room; later lookups of devices and lines within
     * this space, the subspace request and current sampling all read it.
     */
    private var mCurrentSpace: NoonSpace? = null

    private var deviceGuid: String? = null
    /**
     * Forwarded to the preparation screen and to the intro screen; createMultiway overwrites it
     * with the guid of the line the server created.
     */
    private var lineGuid: String? = null
    /**
     * Filled only when navigating onward, from the new line's multiwayMaster; when it stays null,
     * the incoming deviceGuid is passed instead.
     */
    private var multiwayMasterGuid: String? = null

    private var progressDialog: Dialog? = null
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so matched steps are
     * posted back to the activity's main thread.
     */
    private val handler = Handler()

    // Used for checking when the line guids match
    private lateinit var matchingGuidsHelper: MatchingGuidsHelper
    /**
     * The next step to run once the helper reports matching line guids; each delete or create path
     * reassigns it, and a null value means no step is pending yet.
     */
    private var onLinesGuidsMatchSuccess: Runnable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHeaderTitle(R.string.multiway)
        // The MatchingGuidsHelper must exist before any view model output can start a create, so
        // it is set up before the extras are read and after binding.
        subscribeToViperMsg()
        val spaceGuid = SetupModel.getInstance().currentRoom.uuid
        mCurrentSpace = ModelUtils.findSpace(spaceGuid)
        // The view model only signals intents through Outputs; the activity performs every
        // navigation and network call itself.
        viewModel = MultiwaySummaryViewModel(spaceGuid).apply {
            outputs = object : MultiwaySummaryViewModel.Outputs {
                override fun goToMultiwayPreparation() {
                    startMultiwayPreparationActivity()
                }

                override fun completeMultiwaySetup() {
                    createMultiwayAndProceed(spaceGuid)
                }

                override fun showMaxExtensionsReachedDialog() {
                    displayMaxExtensionsReachedDialog()
                }
            }
        }
        DataBindingUtil.setContentView<ActivityMultiwaySummaryBinding>(this, R.layout.activity_multiway_summary).apply {
            this.viewModel = this@MultiwaySummaryActivity.viewModel
        }
        enableHomeButton(false)

        setupMatchingGuidsHelper(spaceGuid)

        // Missing extras leave both fields null; later steps tolerate a null deviceGuid and fall
        // back from the multiway master.
        deviceGuid = intent?.getStringExtra("EXTRA_DEVICE_GUID")
        lineGuid = intent?.getStringExtra("EXTRA_LINE_GUID")
    }

    private fun setupMatchingGuidsHelper(spaceGuid: String)
    {
        // Configured to compare line guids, since every step in this flow adds or removes lines.
        matchingGuidsHelper = MatchingGuidsHelper(this, spaceGuid)

        with (matchingGuidsHelper)
        {
            guidType = MatchingGuidsHelper.GuidType.LINES_GUID
        }
    }

    private fun displayMaxExtensionsReachedDialog() {
        DialogUtils.showMessageDialog(
            this,
            R.string.device_add_max_reached_title,
            R.string.device_add_max_reached
        )
    }

    /**
     * Passes the current line guid forward so the preparation screen can keep editing the same
     * line.
     */
    fun startMultiwayPreparationActivity() {
        Log.d(Tag.qaTAG, "Tapped on R.id.addDeviceButton")
        val intent = Intent(this, MultiwayPreparationActivity::class.java)
        intent.putExtra("EXTRA_LINE_GUID", lineGuid)
        startActivity(intent)

    }

    /**
     * Looks up each selected device in the full model and compares their line guids. Example:
     * lines [A, A] give one distinct value, so the screen returns through super.onBackPressed,
     * which skips this class's empty override, and no request is sent; [A, B, null] has 3 distinct
     * values for 3 devices, so a new line is created directly; [A, A, B] has 2 distinct values for
     * 3 devices, so existing lines are deleted first.
     */
    @VisibleForTesting
    fun createMultiwayAndProceed(spaceGuid: String, isSimulated: Boolean = false) {
        val devices = SetupModel.getInstance().devicesInMultiway.map { guid ->
            ModelUtils.findDevice(guid, NoonModelService.getInstance().model)
        }
        val existingMultiwayLines = devices.map { it?.line?.guid }.distinct()

        if (existingMultiwayLines.size == 1) {
            super.onBackPressed()
            return
        } else {
            showProgressDialog()
        }

        // A repeated guid counts here, including two devices with a null line, because distinct
        // collapses equal values.
        val devicesHaveExistingMultiway = devices.map { it?.line?.guid }.distinct().size != devices.size
        if (devicesHaveExistingMultiway) {
            Log.d(SetupBaseActivity.TAG, "devicesHaveExistingMultiway TRUE")
            deleteMultiwayAndCreateNewMultiwayAfter(devices, spaceGuid, isSimulated)
        } else {
            Log.d(SetupBaseActivity.TAG, "devicesHaveExistingMultiway FALSE")
            createMultiway(
                ModelUtils.getNextMultiwayDisplayName(this, spaceGuid),
                spaceGuid,
                isSimulated
            )
        }
    }

    /**
     * Deletes the line shared by most of the devices, then hands over to
     * deletePreconfiguredMultiway to clear the rest. Example: [A, A, B] groups to A:2 and B:1, so
     * A is deleted first, and A's display name is reused for the new group if line A is found in
     * the space. Otherwise the next generated multiway name is used.
     */
    private fun deleteMultiwayAndCreateNewMultiwayAfter(
        devices: List<NoonDevice?>,
        spaceGuid: String,
        isSimulated: Boolean
    ) {
        val linesInMultiwayOldFormat = devices.map { device ->
            device?.line?.guid
        }
        // maxBy returns the first group with the largest size, and groupBy keeps first-occurrence
        // order, so a tie such as [A, B] picks A.
        val dominantLineGuid =
            linesInMultiwayOldFormat.groupBy { it }.maxBy { it.value.size }?.key
        var displayNameToReuse: String? = ModelUtils.findLine(dominantLineGuid, spaceGuid)?.displayName
        if (displayNameToReuse == null) {
            displayNameToReuse = ModelUtils.getNextMultiwayDisplayName(this, spaceGuid)
        }

        // Listening starts before the request so the match caused by the local deletion below is
        // not missed.
        matchingGuidsHelper.startListening()
        KushHelper.getInstance()
            .deleteLine(dominantLineGuid, object : Callback<NoonDeleteLineResponse> {
                override fun onResponse(
                    call: Call<NoonDeleteLineResponse>?,
                    response: Response<NoonDeleteLineResponse>?
                ) {
                    // Assigned before the local model deletion, because that deletion is what lets
                    // the helper report a match.
                    onLinesGuidsMatchSuccess = Runnable {
                        deletePreconfiguredMultiway(dominantLineGuid, displayNameToReuse, spaceGuid)
                    }

                    NoonModelService.getInstance().deleteLine(spaceGuid, dominantLineGuid!!)
                }

                override fun onFailure(
                    call: Call<NoonDeleteLineResponse>?,
                    t: Throwable?
                ) {
                    showErrorDialog()
                }
            })
    }

    /**
     * Re-reads the selected devices from mCurrentSpace, dropping any guid that no longer resolves,
     * and checks which lines remain. With one distinct line left, the new group is created right
     * away. Otherwise every remaining line except the one just deleted is removed before creation.
     */
    private fun deletePreconfiguredMultiway(
        lineAlreadyDeleted: String?,
        displayNameToReuse: String?,
        spaceGuid: String
    ) {
        val devicesInMultiway = SetupModel.getInstance().devicesInMultiway?.mapNotNull {
            ModelUtils.findDevice(it, this.mCurrentSpace)
        } ?: ArrayList()
        val linesInMultiway = devicesInMultiway.map { fixture -> fixture.line?.guid }.distinct()
        if (linesInMultiway.size == 1) {
            createMultiway(displayNameToReuse, spaceGuid)
        } else {
            linesInMultiway.firstOrNull { it != lineAlreadyDeleted }
            // Sends one delete per remaining line other than the one already deleted. Only the
            // last response assigns the create runnable.
            var pendingDeletes = linesInMultiway.count { !it.equals(lineAlreadyDeleted) }
            linesInMultiway.forEach {
                if (!it.equals(lineAlreadyDeleted)) {
                    matchingGuidsHelper.startListening()
                    KushHelper.getInstance()
                        .deleteLine(it, object : Callback<NoonDeleteLineResponse> {
                            override fun onResponse(
                                call: Call<NoonDeleteLineResponse>?,
                                response: Response<NoonDeleteLineResponse>?
                            ) {
                                // Example: remaining lines [A, B, C] with A already deleted start
                                // the count at 2; the first response leaves 1 and clears the
                                // runnable, and the second reaches 0 and stores the create step.
                                pendingDeletes--
                                onLinesGuidsMatchSuccess = if (pendingDeletes > 0) null else Runnable {
                                    createMultiway(
                                        displayNameToReuse,
                                        spaceGuid
                                    )
                                }
                                NoonModelService.getInstance().deleteLine(spaceGuid, it!!)
                            }

                            override fun onFailure(
                                call: Call<NoonDeleteLineResponse>?,
                                t: Throwable?
                            ) {
                                showErrorDialog()
                            }

                        })
                }
            }
        }
    }

    /**
     * Sends a create request containing all selected devices for the space, then mirrors the
     * result locally: it stores the new line, links it into the current subspace and records
     * success telemetry. Each returned device is then detached from its old line and attached to
     * the new one. The runnable is set before the request, so a guid match moves on to the intro
     * screen; a simulated create moves on directly from the response.
     */
    @VisibleForTesting
    fun createMultiway(displayName: String?, spaceGuid: String, isSimulated: Boolean = false) {
        val createLineRequest = NoonCreateLineRequest().apply {
            this.devices = SetupModel.getInstance().devicesInMultiway
            this.space = spaceGuid
            this.isSimulated = isSimulated
            // A null name, which can come from a dominant line without a display name, falls back
            // to the next generated multiway name.
            this.displayName = displayName ?: ModelUtils.getNextMultiwayDisplayName(this@MultiwaySummaryActivity, spaceGuid)
        }
        matchingGuidsHelper.startListening()
        onLinesGuidsMatchSuccess = Runnable {
            startNextActivity()
        }
        KushHelper.getInstance()
            .createLine(
                createLineRequest,
                object : Callback<NoonCreateLineResponse> {
                    override fun onResponse(
                        call: Call<NoonCreateLineResponse>?,
                        response: Response<NoonCreateLineResponse>?
                    ) {
                        // The flow now holds a freshly created line, so the model no longer marks
                        // this as editing an existing one.
                        SetupModel.getInstance().isEditingExistingLine = false
                        lineGuid = response?.body()?.guid
                        Log.d(SetupBaseActivity.TAG, "createMultiway - onResponse: lineGuid =  $lineGuid")
                        val devices = response?.body()?.devices as ArrayList<String>
                        val noonLine = NoonLine().apply {
                            guid = lineGuid
                            this.displayName = response?.body()?.displayName
                        }
                        // Must run before the subspace step, which looks the new line up in
                        // mCurrentSpace.
                        NoonModelService.getInstance().createLine(noonLine, spaceGuid)

                        addLineToSubspaceIfSubspaceExists(lineGuid, spaceGuid)

                        sendSetupEventTelemetryMultiway(SetupEvent.Status.Success(), response?.body()?.guid)
                        devices.forEach { deviceGuid ->
                            val device = ModelUtils.findDeviceInCurrentStructure(deviceGuid)
                            // Removes each device's previous line from the local model before
                            // pointing the device at the new line; the nine null arguments leave
                            // the device's other properties unchanged in this call.
                            if (device?.line != null && device.line?.guid != null) {
                                NoonModelService.getInstance()
                                    .deleteLine(spaceGuid, device.line?.guid!!)
                            }
                            if (device != null) {
                                NoonModelService.getInstance()
                                    .alterDevice(
                                        device,
                                        noonLine,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                    )
                            }
                        }
                        if (isSimulated) {
                            startNextActivity()
                        }
                    }

                    // Even on failure, the dialog's action continues to the intro screen, using
                    // whatever lineGuid is currently stored.
                    override fun onFailure(call: Call<NoonCreateLineResponse>?, t: Throwable?) {
                        runOnUiThread {
                            DialogUtils.showServiceErrorDialog(
                                this@MultiwaySummaryActivity,
                                Runnable { startNextActivity() })
                        }
                    }
                }
            )
    }

    /**
     * Acts only when SetupModel names a current subspace that exists in the space and the new line
     * is found locally. Otherwise nothing is sent. The request lists the subspace's existing lines
     * minus the devices' old lines, plus the new one. Example: subspace [A, B, D], old lines [A,
     * B] and new line N give [D, N].
     */
    private fun addLineToSubspaceIfSubspaceExists(lineGuidToAddToSubspace: String?, spaceGuid: String) {
        if (lineGuidToAddToSubspace == null) {
            return
        }

        val currentSubspaceGuid = SetupModel.getInstance().currentSubspace
        if (currentSubspaceGuid != null) {
            val currentSubspace = ModelUtils.findSubspace(
                ModelUtils.findSpace(spaceGuid),
                currentSubspaceGuid
            )

            if (currentSubspace != null) {
                val lineAddedToSubspace = ModelUtils.findLine(lineGuidToAddToSubspace, this.mCurrentSpace)

                val devices = SetupModel.getInstance().devicesInMultiway
                // Resolves each device's line through the whole model, then keeps it only if that
                // line is in the current space; lines outside the space become null and are not
                // subtracted.
                val linesInMultiwayOldFormat = devices.map { guid ->
                    ModelUtils.findDevice(guid, NoonModelService.getInstance().model)
                }.map { device ->
                    ModelUtils.findLine(device?.line?.guid, this.mCurrentSpace?.guid)?.guid
                }

                if (lineAddedToSubspace != null) {
                    val alterSpaceRequest = NoonAlterSpaceRequest()

                    alterSpaceRequest.lines =
                        if (null == currentSubspace.lines || currentSubspace.lines.isEmpty()) {
                            ArrayList()
                        } else {
                            currentSubspace.lines.map { it.guid }
                        }
                    alterSpaceRequest.lines =
                        alterSpaceRequest.lines.minus(linesInMultiwayOldFormat)
                    alterSpaceRequest.lines.add(lineGuidToAddToSubspace)

                    KushHelper.getInstance().alterSpace(
                        currentSubspaceGuid,
                        alterSpaceRequest,
                        object : Callback<NoonSpace> {
                            override fun onResponse(
                                call: Call<NoonSpace>,
                                response: Response<NoonSpace>
                            ) {
                                // The local model is updated only after the server accepts the new
                                // subspace line list; on failure the error is only logged and the
                                // flow continues.
                                linesInMultiwayOldFormat.filterNotNull().forEach { fixtureGuidToRemoveFromSubspace ->
                                    NoonModelService.getInstance().deleteLine(spaceGuid, fixtureGuidToRemoveFromSubspace)
                                }
                                NoonModelService.getInstance().alterSubspaceAddLine(
                                    NoonModelService.getInstance().getCurrentStructure()!!.guid,
                                    spaceGuid,
                                    currentSubspace.guid,
                                    lineAddedToSubspace
                                )

                            }

                            override fun onFailure(
                                call: Call<NoonSpace>,
                                t: Throwable
                            ) {
                                Log.e(
                                    SetupBaseActivity.TAG,
                                    "onFailure: Unable to alter subspace"
                                )
                            }
                        })
                }
            }
        }
    }

    private fun showErrorDialog() {
        // runOnUiThread runs the block immediately when already on the main thread and posts it
        // otherwise; the dialog's action always continues to the next screen.
        runOnUiThread {
            DialogUtils.showServiceErrorDialog(
                this,
                Runnable { startNextActivity() })
        }
    }

    private fun showProgressDialog() {
        runOnUiThread {
            // Kept in a field so startIdentifyFixtureIntroActivity can dismiss it when the flow
            // leaves this screen.
            progressDialog = DialogUtils.showProgressDialog(
                this,
                R.string.creating_mutiway_group_progress
            )
        }
    }

    private fun startNextActivity() {
        startIdentifyFixtureIntroActivity()
    }

    /**
     * Reads the new line from the full model to find its multiway master, dismisses any progress
     * dialog and starts current sampling for this space and line unless sampling is already
     * running. It then opens the intro screen with FLAG_ACTIVITY_CLEAR_TOP, passing the line guid
     * and the master's guid, or the incoming device guid when the line has no master, and finishes
     * this activity.
     */
    private fun startIdentifyFixtureIntroActivity() {
        multiwayMasterGuid = ModelUtils.findLine(lineGuid, NoonModelService.getInstance().model)?.multiwayMaster?.guid
        Log.d(SetupBaseActivity.TAG, "MultiwayMaster: line should contain multiwayMaster guid " + ModelUtils.findLine(lineGuid, mCurrentSpace))
        Log.d(SetupBaseActivity.TAG, "MultiwayMaster: line should contain multiwayMaster guid " + multiwayMasterGuid)

        progressDialog?.dismiss()

        if (!CurrentSamplingHelper.getInstance().currentSamplingStarted) {
            CurrentSamplingHelper.getInstance().setSpace(mCurrentSpace)
            CurrentSamplingHelper.getInstance()
                .setLine(ModelUtils.findLine(lineGuid, NoonModelService.getInstance().model))
            CurrentSamplingHelper.getInstance().startCurrentSampling()
        }

        Intent(this, IdentifyFixturesIntroActivity::class.java).apply { }.run {
            this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.putExtra("EXTRA_LINE_GUID", lineGuid)
            if (multiwayMasterGuid != null) {
                this.putExtra("EXTRA_DEVICE_GUID", multiwayMasterGuid)
            } else {
                this.putExtra("EXTRA_DEVICE_GUID", deviceGuid)
            }
            startActivity(this)
        }

        finish()
    }



    /**
     * Runs whichever step was stored last; the same callback serves the delete, the follow-up
     * deletes and the create path, so the order of assignments decides what happens.
     */
    override fun onGuidsMatch()
    {
        handler.post(onLinesGuidsMatchSuccess)
    }

    /**
     * Timeout and listening errors both send telemetry without a line guid and then offer a dialog
     * that still continues to the intro screen.
     */
    override fun onGuidsMatchTimeout()
    {
        sendSetupEventTelemetryMultiway(SetupEvent.Status.Success(), null)
        DialogUtils.showServiceErrorDialog(this, Runnable { startNextActivity() })
    }

    override fun onListeningToGuidsError()
    {
        sendSetupEventTelemetryMultiway(SetupEvent.Status.Success(), null)
        DialogUtils.showServiceErrorDialog(this, Runnable { startNextActivity() })
    }

    private fun sendSetupEventTelemetryMultiway(status: SetupEvent.Status, multiwayLineGuid: String?) {
        // Attaches the first device of type "sativa" in the current room's space to the event;
        // when none exists, null is passed.
        val sativaDeviceForRequest = ModelUtils.findSpace(SetupModel.getInstance().currentRoom.uuid)?.devices?.firstOrNull { it.type == "sativa" }
        val request = TelemetryUtils.createSetupEventRequest(
            SetupModel.getInstance().transactionId,
            sativaDeviceForRequest,
            SetupEvent.Operation.MultiwayGroup(),
            status,
            SetupEvent.EventType.Lines(),
            null,
            multiwayLineGuid
        )

        KushHelper.getInstance().sendTelemetryData(request)
    }

    /**
     * Back navigation is disabled on this step; the only way back is the super call in
     * createMultiwayAndProceed.
     */
    override fun onBackPressed() {
        // Prevent back press
    }

    override fun onLongbackPressed() {
        // Prevent long back press
    }
}
