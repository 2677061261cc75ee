/*
 * Lets the user switch night light mode for the current structure, pick which rooms take part, and
 * set its on and off times. The times live as 12-hour strings in two TextViews, and both the time
 * picker and the request builder parse them back into hour and minute through NightLightModeUtils,
 * so the displayed text is the working copy of the schedule. The shared structure field is
 * replaced from NoonModelService on resume and on each model emission, which redraws the times and
 * the room list. getNoonAlterStructureRequest writes the chosen state into
 * structure.nightLightMode and also returns it as a NoonAlterStructureRequest.
 */
package co.evbedex.alaska.settings.homeControl

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonNightLightMode
import co.evbedex.alaska.model.NoonScheduleOff
import co.evbedex.alaska.model.NoonScheduleOn
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.NightLightModeUtils

import co.evbedex.alaska.R

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class NightLightSettingsActivity : BaseHomeControlSettingsActivity() {
    /**
     * Kept so onDestroy can dispose of the model subscription and stop callbacks into a finished
     * activity.
     */
    private var modelSubscription: Disposable? = null

    /**
     * Assigned in onCreate before updateTextUI first runs; reading either TextView earlier throws
     * because they are lateinit.
     */
    private lateinit var timeOnText: TextView
    private lateinit var timeOffText: TextView

    override fun getHomeControlFeature(): Int {
        return HomeControlFeatures.NIGHT_LIGHT
    }

    override fun isFeatureEnabled(): Boolean {
        // A structure with no night light mode counts as disabled.
        return structure.nightLightMode?.enabled ?: false
    }

    override fun getEnabledSpaces(): List<String> {
        // These guids are what NightLightRoomAdapter.updateData checks to mark each room's toggle
        // as on or off.
        return structure.nightLightMode?.spaces?.map { it.guid } ?: emptyList()
    }

    override fun getRoomAdapter(): WholeHomeRoomAdapter {
        val spaces = ModelUtils.getCurrentSpaces()
        return NightLightRoomAdapter(this, spaces)
    }

    override fun getNoonAlterStructureRequest(
        enableFeature: Boolean,
        spaceGuids: List<String>
    ): NoonAlterStructureRequest {
        val nightLightModeModel = structure.nightLightMode
        // An existing mode with a non-null enabled flag is changed in place; a missing mode, or
        // one whose enabled is null, is replaced by a fresh NoonNightLightMode, so the spaces and
        // schedules set below are filled in on whichever object ends up on the structure.
        if (nightLightModeModel?.enabled != null) {
            nightLightModeModel.enabled = enableFeature
        } else {
            val nightLightMode = NoonNightLightMode().apply {
                this.enabled = enableFeature
            }
            structure.nightLightMode = nightLightMode
        }

        // look up the guid spaces to get the full noon spaces
        val newSpaces = ArrayList<NoonSpace>()
        // Guids that findSpace cannot resolve are skipped, so the stored spaces list can be
        // shorter than spaceGuids, while the returned request still carries every guid given.
        for (spaceGuid in spaceGuids) {
            ModelUtils.findSpace(spaceGuid)?.let {
                newSpaces.add(it)
            }
        }
        structure.nightLightMode.spaces = newSpaces

        // The schedule is read back from the on-screen text, so a time picked in the dialog is
        // included even if it has not been sent anywhere yet.
        val timeOnTextValue = timeOnText.text.toString()
        val timeOffTextValue = timeOffText.text.toString()
        val timeOnRequest = NightLightModeUtils.getNoonScheduleRequestFrom(timeOnTextValue)
        val timeOffRequest = NightLightModeUtils.getNoonScheduleRequestFrom(timeOffTextValue)

        structure.nightLightMode.scheduleOn =
                NoonScheduleOn(timeOnRequest.hour, timeOnRequest.minute)
        structure.nightLightMode.scheduleOff =
                NoonScheduleOff(timeOffRequest.hour, timeOffRequest.minute)

        return NoonAlterStructureRequest().apply {
            this.nightLightOn = enableFeature
            this.nightLightSpaces = spaceGuids
            this.nightLightTimeOn = timeOnRequest
            this.nightLightTimeOff = timeOffRequest
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null state means the activity is being recreated; super.onCreate is still called,
        // since Android requires it, and then finishAffinity closes this task instead of building
        // the screen.
        if (savedInstanceState != null) {
            Log.e(SetupBaseActivity.TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState);
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)

        // Enable the viper msg
        subscribeToViperMsg()

        // takeIf yields null when the extra is false or absent, so the exit icon is set only when
        // the caller passes true.
        intent.getBooleanExtra("EXTRA_FROM_HOME", false).takeIf { it }?.apply { setNavigationToExitIcon() }

        // Each setting row is a SettingsItemView, and its time is shown in the child view
        // right_text.
        timeOnText = findViewById<SettingsItemView>(co.evbedex.alaska.R.id.turnOn).findViewById<TextView>(R.id.right_text)
        timeOffText = findViewById<SettingsItemView>(co.evbedex.alaska.R.id.turnOff).findViewById<TextView>(R.id.right_text)

        updateTextUI(structure)
        // The header title is changed while the picker is open; showTimePicker sets it back to the
        // night light title when a time is set or the dialog is dismissed.
        findViewById<SettingsItemView>(co.evbedex.alaska.R.id.turnOn).setOnClickListener {
            showTimePicker(timeOnText)
            setHeaderTitle(co.evbedex.alaska.R.string.home_control_settings_night_light_turn_on_title)
        }
        findViewById<SettingsItemView>(co.evbedex.alaska.R.id.turnOff).setOnClickListener {
            showTimePicker(timeOffText)
            setHeaderTitle(co.evbedex.alaska.R.string.home_control_settings_night_light_turn_off_title)
        }

        subscribeModelObserver()
    }

    override fun onResume() {
        super.onResume()
        val currentStructure = NoonModelService.instance.currentStructure
        // With no current structure there is nothing to edit, so the screen is left instead of
        // showing stale data.
        if (currentStructure == null) {
            onBackPressed()
        } else {
            structure = currentStructure
            // updateRoomListUI casts the adapter to NightLightRoomAdapter, which holds because
            // getRoomAdapter always returns one.
            updateRoomListUI()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        modelSubscription?.dispose()
    }

    private fun subscribeModelObserver() {
        NoonModelService.instance.noonModelObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonModel> {
                    override fun onComplete() {}
                    override fun onSubscribe(d: Disposable) {
                        modelSubscription = d
                    }

                    override fun onNext(noonModel: NoonModel) {
                        // The emitted model is not used directly; the current structure is fetched
                        // again, and a null result keeps the old structure and leaves the UI as it
                        // is.
                        val currentStructure = NoonModelService.instance.currentStructure
                        if (currentStructure != null) {
                            structure = currentStructure
                            runOnUiThread {
                                updateTextUI(currentStructure)
                                updateRoomListUI()
                            }
                        }
                    }

                    // Errors are swallowed, so after one the screen simply stops receiving model
                    // updates.
                    override fun onError(e: Throwable) {}
                })
    }

    private fun updateTextUI(structure: NoonStructure) {
        // With no night light mode, the two texts keep whatever they showed before; a missing hour
        // or minute falls back to 11:00 PM for on and 7:00 AM for off.
        structure.nightLightMode?.let { nightLightMode ->
            val timeOnText = nightLightMode.scheduleOn?.hour?.let { hour ->
                nightLightMode.scheduleOn?.minute?.let { minute ->
                    NightLightModeUtils.format12HourTime(hour.toInt(), minute.toInt())
                }
            } ?: "11:00 PM"
            this.timeOnText.text = timeOnText

            val timeOffText = nightLightMode.scheduleOff?.hour?.let { hour ->
                nightLightMode.scheduleOff?.minute?.let { minute ->
                    NightLightModeUtils.format12HourTime(hour.toInt(), minute.toInt())
                }
            } ?: "7:00 AM"
            this.timeOffText.text = timeOffText
        }
    }

    private fun updateRoomListUI() {
        // The adapter's rows are rebuilt from the current spaces and getEnabledSpaces, then
        // notifyDataSetChanged redraws the whole list, since updateData does not notify by itself.
        val spaces = ModelUtils.getCurrentSpaces()
        (findViewById<RecyclerView>(co.evbedex.alaska.R.id.recyclerView).adapter as NightLightRoomAdapter).updateData(spaces)
        (findViewById<RecyclerView>(co.evbedex.alaska.R.id.recyclerView).adapter as NightLightRoomAdapter).notifyDataSetChanged()
    }

    private fun showTimePicker(textToUpdate: TextView) {
        val timeText = textToUpdate.text.toString()
        // The dialog opens at the time currently shown, parsed from its text; the final false asks
        // for a 12-hour clock to match the displayed format.
        val timeOfDayHelper = NightLightModeUtils.getNoonScheduleRequestFrom(timeText)
        val dialog = TimePickerDialog(this@NightLightSettingsActivity,
                        TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                            setHeaderTitle(co.evbedex.alaska.R.string.home_control_settings_night_light)
                            val hourMinuteText = NightLightModeUtils.format12HourTime(hourOfDay, minute)
                            textToUpdate.text = hourMinuteText
                            // After the edited text changes, both times are parsed again so
                            // setNightLightHours always gets the on and off pair together, not
                            // just the one that changed.
                            val timeOnString = NightLightModeUtils.getNoonScheduleRequestFrom(timeOnText.text.toString())
                            val timeOffString = NightLightModeUtils.getNoonScheduleRequestFrom(timeOffText.text.toString())
                            NightLightModeUtils.setNightLightHours(structure, timeOnString, timeOffString)
                        }, timeOfDayHelper.hour.toInt(), timeOfDayHelper.minute.toInt(), false)
        // Dismissal also covers cancelling the dialog, so the header is restored either way.
        dialog.setOnDismissListener {
            setHeaderTitle(co.evbedex.alaska.R.string.home_control_settings_night_light)
        }
        dialog.show()
    }

    override fun getInjectedLayout(): Int = co.evbedex.alaska.R.layout.inflated_night_light_settings

    inner class NightLightRoomAdapter(context: Context, spaces: List<NoonSpace>)
        : WholeHomeRoomAdapter(context, spaces) {
        /**
         * Each row shows whether night light is active for that room and opens its scene editor
         * when tapped.
         */
        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val toggleSpace = toggleSpaces[position]
            holder.activeStatus
                    .setText(if (toggleSpace.toggleOn) co.evbedex.alaska.R.string.home_control_settings_room_active_on else co.evbedex.alaska.R.string.home_control_settings_room_active_off)
            holder.activeStatus.visibility = View.VISIBLE
            holder.itemView.setOnClickListener {
                editNightLightScene(toggleSpace.space.guid)
            }
        }

        fun editNightLightScene(spaceGuid: String) {
            val intent = Intent(context, NightLightSceneActivity::class.java)
            // The scene screen gets the room by guid under the key extra_space.
            intent.putExtra("extra_space", spaceGuid)
            startActivity(intent)
        }

        /**
         * Rows are rebuilt from scratch, so rooms no longer present disappear; callers must notify
         * the adapter afterwards.
         */
        fun updateData(spaces: List<NoonSpace>) {
            toggleSpaces.clear()
            for (space in spaces) {
                val enabled = getEnabledSpaces().contains(space.guid)
                toggleSpaces.add(ToggleSpace(space, enabled, true))
            }
        }
    }
}
