/*
 * Lets the user choose a bulb type for one lighting line and sends a changed choice to the service
 * when they leave the screen. onCreate finds the line and device from intent extras, stores the
 * current type as both old and new, and draws the rows. Tapping a plain row, or a variant in the
 * LED/CFL list dialog, only changes newBulbType and redraws the rows. On back, if the type changed
 * and the device reports "dimmable", updateBulbTypeKush sends the change and starts the guid
 * matcher, whose callbacks reapply the active scene and leave. The single dialog field holds
 * whichever progress, list or error dialog is showing.
 */
package co.evbedex.alaska.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterLineRequest
import co.evbedex.alaska.model.NoonAlterLineResponse
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.BulbType
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.telemetry.TelemetryUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.MatchingGuidsHelper
import co.evbedex.alaska.utils.ModelUtils

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BulbTypeSettingsActivity : SetupBaseActivity(), MatchingGuidsHelper.Callback {

    /**
     * Set only after onCreate finds the line; it is read later for the request guid and for
     * telemetry.
     */
    private var line: NoonLine? = null
    /**
     * Stays at the type the line had on open; onBackPressed compares it with newBulbType to decide
     * whether to send anything.
     */
    private lateinit var oldBulbType: BulbType
    /**
     * The pending selection. Row clicks and the variant dialog write it, and every redraw reads
     * it.
     */
    private lateinit var newBulbType: BulbType

    /**
     * Shared by the progress, variant-list and error dialogs, so each step dismisses the current
     * one before it stores the next.
     */
    private var dialog: Dialog? = null

    private var device: NoonDevice? = null

    /**
     * Built with the space guid. It only starts listening in updateBulbTypeKush, and it is stopped
     * in onDestroy.
     */
    private var matchingScenesGuidHelper: MatchingGuidsHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)

        setContentView(R.layout.activity_bulb_type_settings)

        setHeaderTitle(R.string.settings_bulb_type_header_title)

        subscribeToViperMsg()

        val lineGuid = intent.getStringExtra(EXTRA_LINE_GUID)
        val spaceGuid = intent.getStringExtra(EXTRA_SPACE_GUID)

        // The line is searched for inside the space named by the extras, not across the whole
        // model.
        val space = ModelUtils.findSpace(spaceGuid)
        val line = ModelUtils.findLine(lineGuid, space)

        // With no line, the activity finishes and returns before the lateinit bulb types or any
        // views are set up.
        if (line == null) {
            finish()
            return
        }
        this.line = line
        this.oldBulbType = BulbType.findBulbType(line.bulbType)
        this.newBulbType = oldBulbType

        matchingScenesGuidHelper = MatchingGuidsHelper(this, spaceGuid)

        updateBulbList()
        setupBulbLabels()

        // Read with a literal key, unlike the two companion keys, and looked up in the full model
        // rather than in the space.
        val deviceGuid = intent.getStringExtra("EXTRA_DEVICE_GUID")
        val device = ModelUtils.findDevice(deviceGuid, NoonModelService.getInstance().model)!!
        this.device = device
        Log.d(TAG, "onCreate: device " + this.device)
    }

    override fun onDestroy() {
        super.onDestroy()

        matchingScenesGuidHelper?.stopListening()
    }

    override fun onBackPressed() {
        // The safe cast gives null when dimming is not a String, and a null receiver compares
        // false. For example, "Dimmable" gives true and a missing capability gives false.
        val isLineDimmable = (device?.base?.capabilities?.dimming as? String).equals("dimmable", ignoreCase = true)

        // Both conditions must hold before a request is sent. Otherwise the screen closes, and a
        // changed selection is dropped without being saved.
        if (oldBulbType != newBulbType && isLineDimmable) {
            updateBulbTypeKush()
        } else {
            super.onBackPressed()
            finish()
            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
        }
    }

    fun goToDimmingTypeUrl(view: View) {
        val urls = KushHelper.getInstance().urls
        // When no urls are loaded, the tap does nothing.
        urls?.let {
            val dimmingKB = urls.dimmingKB
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dimmingKB)))
        }
    }

    private fun updateBulbTypeKush() {

        // The progress dialog is kept in the dialog field so the network and guid-match callbacks
        // can dismiss it.
        dialog = DialogUtils.showProgressDialog(this, R.string.settings_bulb_type_updating_dialog_msg)

        val request = NoonAlterLineRequest()
        request.bulbType = newBulbType.bulbId

        // Listening starts before the alter request goes out.
        matchingScenesGuidHelper?.startListening()

        val guid = this.line?.guid
        KushHelper.getInstance().alterLine(guid, request, object : Callback<NoonAlterLineResponse> {
            override fun onResponse(call: Call<NoonAlterLineResponse>?, response: Response<NoonAlterLineResponse>?) {
                // update local model
                NoonModelService.getInstance().alterLineBulbType(line!!.guid!!, request.bulbType)

                sendMobileTelemetry(SetupEvent.Status.Success(), null)
                runOnUiThread {
                    dialog?.dismiss()
                    // Calling the base class directly skips this class's onBackPressed, so the
                    // changed-type check does not send the request again.
                    super@BulbTypeSettingsActivity.onBackPressed()
                }
            }

            override fun onFailure(call: Call<NoonAlterLineResponse>?, t: Throwable?) {
                runOnUiThread {
                    sendMobileTelemetry(SetupEvent.Status.Failure(), "failure: could not update bulbtype")
                    dialog?.dismiss()
                    // Confirming the error dialog finishes the activity without the usual exit
                    // animation.
                    dialog = DialogUtils.showServiceErrorDialog(this@BulbTypeSettingsActivity, Runnable { finish() })
                }
            }
        })
    }

    private fun setupBulbLabels() {
        setBulbLabelClickListeners()
        setBulbLabelBackgrounds()
    }

    private fun setBulbLabelClickListeners() {
        val typicalLabel = findViewById<SettingsItemView>(R.id.typicalBulbsLabel)
        // Each key string must match a branch in displayBulbTypeInfoDialog.
        typicalLabel.setOnClickListener { displayBulbTypeInfoDialog("typical") }

        val lowVoltageLabel = findViewById<SettingsItemView>(R.id.lowVoltageBulbsLabel)
        lowVoltageLabel.setOnClickListener { displayBulbTypeInfoDialog("lowVoltage") }

        val otherBulbsLabel = findViewById<SettingsItemView>(R.id.nonDimmableBulbsLabel)
        otherBulbsLabel.setOnClickListener { displayBulbTypeInfoDialog("nonDimmable") }
    }

    private fun setBulbLabelBackgrounds() {
        val typicalLabel = findViewById<SettingsItemView>(R.id.typicalBulbsLabel)
        typicalLabel.setBackgroundColor(LocoColor.FIXTURE_ICON_BACKGROUND.color)
        val lowVoltageLabel = findViewById<SettingsItemView>(R.id.lowVoltageBulbsLabel)
        lowVoltageLabel.setBackgroundColor(LocoColor.FIXTURE_ICON_BACKGROUND.color)
        val otherBulbsLabel = findViewById<SettingsItemView>(R.id.nonDimmableBulbsLabel)
        otherBulbsLabel.setBackgroundColor(LocoColor.FIXTURE_ICON_BACKGROUND.color)
    }

    private fun displayBulbTypeInfoDialog(bulbCategory: String) {
        // Any key other than the three listed shows nothing.
        when (bulbCategory) {
            "lowVoltage" -> DialogUtils.showMessageDialog(
                    this,
                    R.string.low_voltage_bulbs,
                    R.string.low_voltage_bulbs_blurb,
                    R.drawable.info_low_voltage_bulbs)
            "typical" -> DialogUtils.showMessageDialog(
                    this,
                    R.string.typical_dimmable_bulbs,
                    R.string.typical_dimmable_bulbs_blurb,
                    R.drawable.info_typical_bulbs)
            "nonDimmable" -> DialogUtils.showMessageDialog(
                    this,
                    R.string.other_bulbs,
                    R.string.other_bulbs_blurb,
                    R.drawable.info_other_bulbs)
        }
    }

    /**
     * Redraws every bulb row from newBulbType. Each SettingsItemView child carries its bulb id in
     * its tag. Rows tagged "ignore" and children of other view types are skipped.
     */
    private fun updateBulbList() {
        val container = findViewById<LinearLayout>(R.id.bulbTypeContainer)
        val childCount = container.childCount
        for (i in 0 until childCount) {
            val v = findViewById<LinearLayout>(R.id.bulbTypeContainer).getChildAt(i)
            if (v is SettingsItemView) {
                val bulbId: String = v.tag as String
                if (bulbId != "ignore") {
                    val checked = bulbId == newBulbType.bulbId
                    val mIconRight = v.mIconRight
                    // Works like a radio group: only the row whose tag equals newBulbType.bulbId
                    // shows its right icon. Rows tagged "led" or "cfl" then have this visibility
                    // overwritten by setupForMultiSelectBulbs.
                    mIconRight.visibility = if (checked) View.VISIBLE else View.INVISIBLE
                    if (bulbId == "led" || bulbId == "cfl"){
                        setupForMultiSelectBulbs(v, bulbId)
                    }else{
                        // Listeners are set again on each redraw, which replaces the earlier ones.
                        v.setOnClickListener {
                            newBulbType = BulbType.findBulbType(bulbId)
                            updateBulbList()
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns an "led" or "cfl" row into a group row. The checkmark and the description appear only
     * when newBulbType is one of the group's variants, and tapping the row opens a dialog listing
     * those variants.
     */
    private fun setupForMultiSelectBulbs(childView: SettingsItemView, bulbId: String){
        val list: List<BulbType>
        val dialogTitle: Int
        if (bulbId == "led") {
            dialogTitle = R.string.settings_bulb_type_dialog_list_title_led
            list = listOf<BulbType>(BulbType.LED_MODERATE, BulbType.LED_NARROW, BulbType.LED_TYPICAL, BulbType.LED_WIDE)
        } else {
            dialogTitle = R.string.settings_bulb_type_dialog_list_title_cfl
            list = listOf<BulbType>(BulbType.CFL_TYPICAL, BulbType.CFL_NARROW)
        }
        val mIconRight = childView.mIconRight
        mIconRight.visibility = if (list.contains(newBulbType)) View.VISIBLE else View.GONE
        val description = childView.mDescription
        description.visibility = if (list.contains(newBulbType)) View.VISIBLE else View.GONE
        // The text is set to the current selection's name even when the description is hidden.
        description.setText(newBulbType.nameSettingsResId)
        childView.setOnClickListener {
            // The dialog content is inflated anew on each tap, so the list reflects newBulbType at
            // that moment.
            val content = LayoutInflater.from(this).inflate(R.layout.dialog_recycler, null)
            val title = content.findViewById<TextView>(R.id.dialog_title)
            title.setText(dialogTitle)
            val recyclerView = content.findViewById<RecyclerView>(R.id.list)
            recyclerView.layoutManager = LinearLayoutManager(this@BulbTypeSettingsActivity, RecyclerView.VERTICAL, false)
            recyclerView.adapter = BulbTypeAdapter(list)
            this.dialog = AlertDialog.Builder(this, R.style.dialog)
                    .setView(content)
                    .create()
            dialog?.window?.setWindowAnimations(R.style.DialogWindowAnimation)
            // However the list dialog closes, the rows are redrawn, so the group row shows the
            // variant that was picked.
            dialog?.setOnDismissListener(DialogInterface.OnDismissListener {
                updateBulbList()
            })
            dialog?.show()
        }

    }

    /**
     * Sends the space's active scene and its lightsOn state back to the service. A null lightsOn
     * is sent as true.
     */
    private fun reapplyScene() {
        // Re-applies the space's active scene
        val space = ModelUtils.findSpace(intent.getStringExtra(EXTRA_SPACE_GUID))
        val scene = space?.activeScene

        if (scene != null) {
            KushHelper.getInstance().setScene(space.guid, scene.guid, space.lightsOn ?: true,
                    object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            // update local model
                            NoonModelService.getInstance().alterLightsOn(space.guid, space.lightsOn ?: true)
                            NoonModelService.getInstance().alterSpaceActiveScene(space.guid, scene.guid)
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            // A failure is only logged; the screen flow does not wait for this
                            // call.
                            Log.e(TAG, "onFailure: reapplyScene failed. " + t.message)
                        }
                    })
        }
    }

    /**
     * Each of the three matcher outcomes reapplies the scene and closes the progress dialog before
     * leaving or showing a message.
     */
    override fun onGuidsMatch() {
        reapplyScene()
        dialog?.dismiss()
        super.onBackPressed()
    }

    override fun onGuidsMatchTimeout() {
        reapplyScene()
        dialog?.dismiss()
        // The warning's action runs the base back handling, so the screen still closes after the
        // timeout.
        dialog = DialogUtils.showMessageDialog(this, R.string.settings_bulb_type_dimming_type_error_title,
                R.string.settings_bulb_type_dimming_type_error_message, R.drawable.dialog_warning,
                Runnable { super@BulbTypeSettingsActivity.onBackPressed() })
    }

    override fun onListeningToGuidsError() {
        reapplyScene()
        dialog?.dismiss()
        dialog = DialogUtils.showServiceErrorDialog(this,
                Runnable { super@BulbTypeSettingsActivity.onBackPressed() })
    }

    private fun sendMobileTelemetry(status: SetupEvent.Status, errMsg: String?) {
        // For a line with a multiway master, the telemetry uses the master's device. This
        // overwrites the device field that onBackPressed reads for its dimming check.
        if (line?.multiwayMaster?.guid != null) {
            device = ModelUtils.findDevice(line?.multiwayMaster?.guid, NoonModelService.getInstance().model)!!
        }
        // Uses the transaction id held by the shared SetupModel.
        val transactionId = SetupModel.getInstance().transactionId
        val eventRequest = TelemetryUtils.createSetupEventRequest(transactionId,
                device,
                SetupEvent.Operation.CollectData(),
                status,
                SetupEvent.EventType.BulbCalibration(),
                errMsg,
                line?.guid)
        KushHelper.getInstance().sendTelemetryData(eventRequest)
    }

    inner class BulbViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.text)
        val radioButton: RadioButton = itemView.findViewById(R.id.radio_button)
    }

    /**
     * Lists one group's bulb variants in the dialog opened from a group row. Each item's radio
     * button reflects newBulbType.
     */
    inner class BulbTypeAdapter constructor(val bulbs: List<BulbType>) : RecyclerView.Adapter<BulbViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BulbViewHolder {
            val itemView = LayoutInflater.from(this@BulbTypeSettingsActivity).inflate(R.layout.list_item_dialog_bulb_type, null, true)
            return BulbViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: BulbViewHolder, position: Int) {
            val bulb = bulbs[position]
            holder.text.setText(bulb.nameSettingsResId)
            // Only the variant equal to the pending selection is checked.
            holder.radioButton.isChecked = bulb == newBulbType
            // Both the whole item and its radio button lead to the same update.
            holder.itemView.setOnClickListener { v -> updateBulbType(v, bulb) }
            holder.radioButton.setOnClickListener { v -> updateBulbType(v, bulb) }
        }

        private fun updateBulbType(v: View, bulbType: BulbType) {
            // After 150 ms, the new type is stored, the rows are redrawn and the list dialog is
            // dismissed. The dismiss listener then redraws the rows once more.
            v.postDelayed({
                newBulbType = bulbType
                updateBulbList()
                dialog?.dismiss()
            }, 150)

        }

        override fun getItemCount(): Int {
            return bulbs.size
        }
    }

    companion object {
        /**
         * Intent extra keys that callers use to pass the line and space guids.
         */
        @JvmField var EXTRA_LINE_GUID = "extra_line_guid"
        @JvmField var EXTRA_SPACE_GUID = "extra_space_guid"
    }
}
