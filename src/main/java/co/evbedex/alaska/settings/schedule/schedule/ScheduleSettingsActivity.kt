/*
 * Edits one scene schedule's on and off times, enabled switch, days of week, name and target
 * scene, acting as the view side of ScheduleContract. onCreate reads the schedule and space guids
 * from the intent and builds a SchedulePresenter. The presenter then pushes state back through the
 * overridden methods, such as setScheduleTimes, setupSceneList and setScheduleName. Time edits go
 * out to ScheduleTimeSettingsActivity with startActivityForResult and come back through
 * onActivityResult into timeOnSchedule and timeOffSchedule. On save, getSceneScheduleRequest
 * builds a NoonSceneScheduleRequest from the current widgets and those two fields and hands it to
 * the presenter.
 */
package co.evbedex.alaska.settings.schedule.schedule

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSceneSchedule
import co.evbedex.alaska.model.NoonSceneScheduleRequest
import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.settings.BaseSettingsListAdapter
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.settings.SettingsItemViewHolder
import co.evbedex.alaska.settings.schedule.TimeType
import co.evbedex.alaska.settings.schedule.schedule_time.ScheduleTimeSettingsActivity
import co.evbedex.alaska.ui.DaysOfWeekView
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.NoonScheduleUtils

class ScheduleSettingsActivity : SetupBaseActivity(), ScheduleContract.View {
    /**
     * extraNoonSchedule is the one key used both to send a schedule to the time screen and to read
     * the edited schedule back from its result intent.
     */
    companion object {
        @JvmField
        var extraNoonSchedule = "extraNoonSchedule"
    }

    private lateinit var presenter: ScheduleContract.Presenter

    /**
     * Read from the intent in onCreate and passed to the presenter; it is null when the extra is
     * absent.
     */
    private var scheduleGuid: String? = null
    private var spaceGuid: String? = null
    /**
     * Set by setScheduleTimes or by a TIME_ON result. When its TimeType is NO_TIME, the schedule
     * counts as off-only: the scene list is hidden, and the request carries no scene and no
     * fallback name.
     */
    private var timeOnSchedule: NoonSchedule? = null
    private var timeOffSchedule: NoonSchedule? = null
    /**
     * Kept so dismissProgressDialog can close the same dialog instance that displayProgressDialog
     * opened.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the system is recreating the activity, so it finishes the whole
        // task instead of restoring state. super.onCreate still runs first, because the framework
        // requires it before the early return.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }
        super.onCreate(savedInstanceState)

        // Forward slide, mirrored by the reverse animation in onBackPressed.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.activity_schedule_settings)
        scheduleGuid = intent.getStringExtra("extra_scene_schedule_guid")
        spaceGuid = intent.getStringExtra("extra_space_guid")
        // The presenter must exist before setupUI, because setupUI calls presenter.loadSpace and
        // the click listeners call presenter methods.
        presenter = SchedulePresenter(this,
            ScheduleInteractor(applicationContext),
            scheduleGuid
        )
        setupUI(spaceGuid)
        // Subscribing here is paired with unsubscribing in onDestroy.
        presenter.subscribeModelObserver()
        subscribeToViperMsg()
    }

    private fun setupUI(spaceGuid: String?) {
        val scheduleEnabledSwitch = findViewById<SettingsItemView>(R.id.enabledCell).findViewById<SwitchCompat>(R.id.item_switch)
        // Default the switch to on.
        scheduleEnabledSwitch.isChecked = true
        // The switch default is set before this call, so any setScheduleEnabledSwitchState the
        // presenter makes afterwards overrides it.
        presenter.loadSpace(spaceGuid)
        setupListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check is needed because onCreate can return early on a recreated activity before
        // presenter is assigned.
        if (::presenter.isInitialized) presenter.unsubscribeModelObserver()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Reverse slide, so leaving looks opposite to the entry animation.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK with a schedule extra is applied. A cancelled or empty result keeps the
        // previous time.
        if (resultCode == Activity.RESULT_OK) {
            val schedule = data?.getParcelableExtra<NoonSchedule>(extraNoonSchedule) ?: return
            when {
                requestCode == ScheduleContract.Time.TIME_ON.requestCode -> {
                    timeOnSchedule = schedule
                    val timeTextView = findViewById<SettingsItemView>(R.id.onTime)
                        .findViewById<AppCompatTextView>(R.id.right_text)
                    updateTimeText(timeTextView, timeOnSchedule)
                    // Only the on time decides whether the schedule is off-only, so the off branch
                    // below does not refresh the scene list.
                    updateSceneListVisibility()
                }
                requestCode == ScheduleContract.Time.TIME_OFF.requestCode -> {
                    timeOffSchedule = schedule
                    val timeTextView = findViewById<SettingsItemView>(R.id.offTime)
                        .findViewById<AppCompatTextView>(R.id.right_text)
                    updateTimeText(timeTextView, timeOffSchedule)
                }
            }
        }
    }

    override fun updateSchedule(sceneSchedule: NoonSceneSchedule?) {
    }

    override fun setScheduleTimes(onScheduleTime: NoonSchedule?, offScheduleTime: NoonSchedule?) {
        timeOnSchedule = onScheduleTime
        timeOffSchedule = offScheduleTime
        // Visibility is refreshed here because a loaded schedule can have no on time, which makes
        // it off-only.
        updateSceneListVisibility()

        val onTimeTextView = findViewById<SettingsItemView>(R.id.onTime)
                .findViewById<AppCompatTextView>(R.id.right_text)
        updateTimeText(onTimeTextView, timeOnSchedule)
        val offTimeTextView = findViewById<SettingsItemView>(R.id.offTime)
                .findViewById<AppCompatTextView>(R.id.right_text)
        updateTimeText(offTimeTextView, timeOffSchedule)
        // Both right-hand labels are shown explicitly after their text is filled in.
        findViewById<SettingsItemView>(R.id.onTime).findViewById<AppCompatTextView>(R.id.right_text).visibility = View.VISIBLE
        findViewById<SettingsItemView>(R.id.offTime).findViewById<AppCompatTextView>(R.id.right_text).visibility = View.VISIBLE
    }

    override fun setScheduleEnabledSwitchState(isEnabled: Boolean) {
        val scheduleEnabledSwitch = findViewById<SettingsItemView>(R.id.enabledCell).findViewById<SwitchCompat>(R.id.item_switch)
        scheduleEnabledSwitch.isChecked = isEnabled
    }

    override fun showScheduleEnabledSwitch() {
        findViewById<SettingsItemView>(R.id.enabledCell).visibility = View.VISIBLE
    }

    override fun setScheduleDaysOfWeek(days: List<Long>) {
        findViewById<DaysOfWeekView>(R.id.daysOfWeek).updateSelectedDaysOfWeek(days)
    }

    override fun setupSceneList(space: NoonSpace?, currentSceneGuidForSchedule: String?) {
        // nightLight scenes are never offered. A null space or null scene list gives an empty
        // adapter.
        val scenes = space?.scenes?.filterNot {
            it.type == "nightLight"
        } ?: listOf()
        // The adapter gets the schedule's current scene guid so that row starts checked once it is
        // bound.
        val adapter = SceneListAdapter(currentSceneGuidForSchedule, this, scenes)
        findViewById<RecyclerView>(R.id.sceneList).adapter = adapter
        findViewById<RecyclerView>(R.id.sceneList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    override fun updateSceneList(space: NoonSpace?) {
        // Animates layout changes under rootView, then swaps the items in the existing adapter.
        // selectedIndex stays the same position instead of being reset.
        TransitionManager.beginDelayedTransition(findViewById(R.id.rootView))
        val adapter = findViewById<RecyclerView>(R.id.sceneList).adapter as? SceneListAdapter
        val scenes = space?.scenes?.filterNot {
            it.type == "nightLight"
        } ?: listOf()
        adapter?.updateList(scenes)
        adapter?.notifyDataSetChanged()
    }

    override fun updateSaveButtonState(enable: Boolean) {
        val saveButton = findViewById<Button>(R.id.saveButton)
        // Only the alpha changes, to 0.7 when disabled. The button stays clickable, so presses
        // still reach onSaveButtonPressed.
        saveButton.alpha = if (enable) 1f else .7f
    }

    override fun displayEditScheduleNameDialog(currentName: String) {
        val dialog = DialogUtils.showTextEntryDialog(this,
            R.string.settings_schedule_edit_schedule_name_dialog_title,
            R.string.settings_schedule_edit_schedule_name_dialog_hint,
            object : DialogUtils.OnTextEntryCompleteListener {
                override fun OnTextEntryComplete(textInput: String) {
                    presenter.onScheduleNameChanged(textInput)
                }
            })
        // The current name is prefilled and fully selected, so typing replaces it. The confirmed
        // text goes to presenter.onScheduleNameChanged.
        dialog.findViewById<EditText>(R.id.text_input)?.apply {
            setText(currentName)
            selectAll()
        }
        dialog.show()
    }

    override fun setScheduleName(name: String?) {
        // A null name leaves the name cell as it was.
        if (name != null) {
            findViewById<SettingsItemView>(R.id.scheduleName).setEditTextMode(false)
            findViewById<SettingsItemView>(R.id.scheduleName).setText(name)
        }
    }

    override fun displayProgressDialog() {
        // Wrapped in runOnUiThread, as are the dismiss, navigation and service-error calls, so the
        // presenter can call them from any thread.
        runOnUiThread {
            progressDialog = DialogUtils.showProgressDialog(this,
                R.string.settings_schedule_save_schedule_title)
        }
    }

    override fun dismissProgressDialog() {
        runOnUiThread {
            progressDialog?.dismiss()
        }
    }

    override fun displayInvalidTimesSetForScheduleError() {
        DialogUtils.showMessageDialog(this,
            R.string.settings_schedule_invalid_times_dialog_title,
            R.string.settings_schedule_invalid_times_dialog_msg,
            R.drawable.dialog_warning )
    }

    override fun displayIncompleteFieldsForScheduleError() {
        DialogUtils.showMessageDialog(this,
            R.string.settings_schedule_incomplete_fields_dialog_title,
            R.string.settings_schedule_incomplete_fields_dialog_msg,
            R.drawable.dialog_warning )
    }

    override fun navigateBackToScheduleList() {
        // The result is set before onBackPressed finishes the activity, so the caller receives
        // RESULT_OK.
        setResult(RESULT_OK)
        runOnUiThread {
            onBackPressed()
        }
    }

    override fun displaySavingScheduleServiceError() {
        runOnUiThread {
            DialogUtils.showServiceErrorDialog(this)
        }
    }

    override fun navigateToScheduleTimeSettings(requestCode: Int, schedule: NoonSchedule?) {
        val intent = Intent(applicationContext, ScheduleTimeSettingsActivity::class.java)
        // The request code is echoed back in onActivityResult, where it picks which field the
        // returned schedule replaces.
        val isTurnOn = requestCode == ScheduleContract.Time.TIME_ON.requestCode
        intent.putExtra(ScheduleTimeSettingsActivity.extraIsTurnOn, isTurnOn)
        // The extra comes from the stored field that matches the request code: TIME_ON sends
        // timeOnSchedule, and any other code sends timeOffSchedule.
        val scheduleToPass = if (isTurnOn) timeOnSchedule else timeOffSchedule
        intent.putExtra(extraNoonSchedule, scheduleToPass)
        startActivityForResult(intent, requestCode)
    }

    private fun setupListeners() {
        // Taps on the cell and on its inner edit text both start the same rename flow.
        findViewById<SettingsItemView>(R.id.scheduleName).apply {
            setOnClickListener {
                setScheduleName()
            }
            editText.setOnClickListener {
                setScheduleName()
            }
        }

        findViewById<SettingsItemView>(R.id.enabledCell).setOnClickListener {
            // Tapping anywhere on the enabled cell flips the switch. The saved value is read from
            // the switch when the request is built.
            val scheduleEnabledSwitch = findViewById<SettingsItemView>(R.id.enabledCell).findViewById<SwitchCompat>(R.id.item_switch)
            scheduleEnabledSwitch.isChecked = !scheduleEnabledSwitch.isChecked
        }

        findViewById<SettingsItemView>(R.id.onTime).setOnClickListener {
            // The stored time is passed along, and the presenter decides whether to open the time
            // screen.
            presenter.onScheduleTimeClickedFor(ScheduleContract.Time.TIME_ON, timeOnSchedule)
        }

        findViewById<SettingsItemView>(R.id.offTime).setOnClickListener {
            presenter.onScheduleTimeClickedFor(ScheduleContract.Time.TIME_OFF, timeOffSchedule)
        }

        findViewById<Button>(R.id.saveButton).apply {
            setOnClickListener {
                // The request is built at press time, so it reflects the widget state at that
                // moment.
                presenter.onSaveButtonPressed(getSceneScheduleRequest())
            }
        }
    }

    private fun setScheduleName() {
        // The current name is read from the title view of the name cell, which setScheduleName
        // fills in.
        val name = findViewById<SettingsItemView>(R.id.scheduleName).findViewById<AppCompatTextView>(R.id.title).text.toString()
        presenter.onScheduleNameClicked(name)
    }

    private fun updateTimeText(textViewToUpdate: TextView, schedule: NoonSchedule?) {
        // Builds the label by time type. For example, SUNSET with minute -15 gives operator "-"
        // and value 15 for the sunset delta string. Minute 30 gives "+" and 30. Minute 0 gives
        // plain sunset.
        val formattedString = when (TimeType.getTimeTypeFromSchedule(schedule)) {
            TimeType.TIME_OF_DAY -> NoonScheduleUtils.formatScheduleTime(applicationContext, schedule)
            TimeType.SUNRISE -> {
                // A zero offset shows just 'sunrise'
                if (schedule?.minute == 0L) {
                    resources.getString(R.string.settings_schedule_time_sunrise)
                } else {
                    // For sun-relative types, minute holds the signed offset. Its sign picks the
                    // operator and its absolute value is shown.
                    val delta = schedule!!.minute!!
                    val operatorString = if (delta > 0) "+" else "-"
                    resources.getString(R.string.settings_schedule_time_sunrise_delta,
                        operatorString, Math.abs(delta.toInt()))
                }
            }
            TimeType.SUNSET-> {
                // A zero offset shows just 'sunset'
                if (schedule?.minute == 0L) {
                    resources.getString(R.string.settings_schedule_time_sunset)
                } else {
                    val delta = schedule!!.minute!!
                    val operatorString = if (delta > 0) "+" else "-"
                    resources.getString(R.string.settings_schedule_time_sunset_delta,
                        operatorString, Math.abs(delta.toInt()))
                }
            }
            TimeType.NO_TIME -> resources.getString(R.string.settings_schedule_time_na)
        }
        textViewToUpdate.text = formattedString
    }

    private fun isOffOnlySchedule(): Boolean {
        // A schedule is off-only when it has no on time at all.
        return TimeType.getTimeTypeFromSchedule(timeOnSchedule) == TimeType.NO_TIME
    }

    private fun updateSceneListVisibility() {
        // Hides or shows the label and the list together, so they never disagree.
        val visibility = if (isOffOnlySchedule()) View.GONE else View.VISIBLE
        findViewById<SettingsItemView>(R.id.sceneListLabel).visibility = visibility
        findViewById<RecyclerView>(R.id.sceneList).visibility = visibility
    }

    private fun getSceneScheduleRequest(): NoonSceneScheduleRequest {
        val adapter = findViewById<RecyclerView>(R.id.sceneList).adapter as? SceneListAdapter

        val selectedDays = findViewById<DaysOfWeekView>(R.id.daysOfWeek).selectedDaysOfWeek

        var scheduleName: String? = findViewById<SettingsItemView>(R.id.scheduleName).findViewById<AppCompatTextView>(R.id.title).text.toString()

        // Fall back to the selected scene's name when the schedule name is blank
        if (scheduleName?.isBlank() == true) {
            // A blank name is sent as null for an off-only schedule. Otherwise the selected
            // scene's name is looked up through ModelUtils.findScene in this space. It stays null
            // when no scene is selected or the lookup fails.
            scheduleName = if (isOffOnlySchedule()) {
                null
            } else {
                adapter?.selectedScene?.guid?.let { ModelUtils.findScene(it, spaceGuid)?.name }
            }
        }

        return NoonSceneScheduleRequest().apply {
            enabled = findViewById<SettingsItemView>(R.id.enabledCell).findViewById<SwitchCompat>(R.id.item_switch).isChecked
            name = scheduleName
            // Fresh NoonSchedule objects are built field by field. A null stored time gives an
            // object whose four fields are all null.
            onTime = NoonSchedule().apply {
                hour = timeOnSchedule?.hour
                minute = timeOnSchedule?.minute
                type = timeOnSchedule?.type
                relativeTo = timeOnSchedule?.relativeTo
            }
            offTime = NoonSchedule().apply {
                hour = timeOffSchedule?.hour
                minute = timeOffSchedule?.minute
                type = timeOffSchedule?.type
                relativeTo = timeOffSchedule?.relativeTo
            }
            daysOfWeek = selectedDays
            space = spaceGuid
            // Off-only schedules send no scene, even if a row in the list is checked.
            scene = if (isOffOnlySchedule()) null else adapter?.selectedScene?.guid
        }
    }

    /**
     * A single-choice scene list with a checkmark on each row. It is an inner class so it can
     * reach the activity's rootView, and reorder and options are switched off.
     */
    inner class SceneListAdapter(
        private var initialSceneGuid: String?,
        activity: Activity,
        scenes: List<NoonScene>
    ) : BaseSettingsListAdapter<NoonScene>(
        activity,
        scenes,
        findViewById<LinearLayout>(R.id.rootView)
    ) {
        /**
         * A value of -1 means nothing is selected yet, and selectedScene then falls back to the
         * initial scene, if any. This is a position in mItems, not a scene guid.
         */
        private var selectedIndex = -1

        override fun onBindViewHolder(holder: SettingsItemViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            bindScene(holder, position)
        }

        @SuppressLint("RestrictedApi")
        private fun bindScene(holder: SettingsItemViewHolder, position: Int) {
            val scene = mItems[position]

            // initialSceneGuid is cleared after its first match, so later rebinds keep the user's
            // choice. The preset checkmark only appears once that row is bound.
            if (scene.guid == initialSceneGuid) {
                selectedIndex = position
                initialSceneGuid = null
            }

            holder.title.text = scene.name
            // Only the row at selectedIndex is checked. Every row's button is made visible.
            holder.checkableButton.isChecked = position == selectedIndex
            holder.checkableButton.visibility = View.VISIBLE
            // Tapping the button or the row both select that position.
            holder.checkableButton.setOnClickListener {
                updateSelectedIndex(position)
            }
            holder.setOnClickListener {
                updateSelectedIndex(position)
            }
        }

        fun updateSelectedIndex(position: Int) {
            // notifyDataSetChanged rebinds every row, so the old check clears. For example,
            // selectedIndex 2 then a tap on row 0 sets it to 0, and row 2 rebinds unchecked.
            selectedIndex = position
            notifyDataSetChanged()
        }

        /**
         * If selectedIndex is a valid position, that item is returned. Otherwise, while
         * initialSceneGuid is still unmatched because its row was never bound, the list is
         * searched by guid. So a preset third scene is returned even before it scrolls into view.
         */
        val selectedScene: NoonScene?
            get() = mItems.getOrNull(selectedIndex)
                ?: initialSceneGuid?.let { guid -> mItems.firstOrNull { it.guid == guid } }

        /**
         * Scene rows cannot be reordered.
         */
        override val isReorderEnabled: Boolean
            get() = false

        /**
         * Rows show no options control.
         */
        override fun isOptionsEnabled(): Boolean {
            return false
        }

    }

}
