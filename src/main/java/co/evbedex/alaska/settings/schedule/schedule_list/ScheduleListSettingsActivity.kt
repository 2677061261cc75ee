/*
 * Lists a structure's scene schedules in a sorted RecyclerView and lets the user open, add, toggle
 * or delete them, plus open a scheduling help URL. onCreate builds a ScheduleListPresenter over a
 * ScheduleListInteractor and asks it to load schedules and observe the model. The presenter drives
 * this activity through the ScheduleListContract.View methods: list setup and refresh, dialogs and
 * navigation. User actions go back to the presenter. Rows are ordered by the private compareTo
 * extensions, so the same order holds after the initial build and after every refresh.
 */
package co.evbedex.alaska.settings.schedule.schedule_list

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonSceneSchedule
import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.settings.BaseSettingsListAdapter
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.settings.SettingsItemViewHolder
import co.evbedex.alaska.settings.schedule.TimeType
import co.evbedex.alaska.settings.schedule.schedule.ScheduleSettingsActivity
import co.evbedex.alaska.settings.schedule.schedule_select_room.ScheduleSelectRoomSettingsActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.NoonDaysOfWeekUtils
import co.evbedex.alaska.utils.NoonScheduleUtils
import kotlin.math.abs

/**
 * Activity that handles display of available NoonSceneSchedule to edit
 */
class ScheduleListSettingsActivity : SetupBaseActivity(), ScheduleListContract.View {
    /**
     * Set only in onCreate, so it stays null when onCreate exits early on a restored instance;
     * every use is therefore a safe call.
     */
    private var presenter: ScheduleListContract.Presenter? = null
    private var mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the process was recreated, so the whole task is closed instead
        // of rebuilding this screen. super.onCreate must still run before returning, because
        // Android throws if an activity's onCreate skips it.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        // The layout must be set before setupUI and the adapter run, since both look up views with
        // findViewById.
        setContentView(R.layout.activity_schedule_list_settings)

        // The exit icon is used only when the caller set EXTRA_FROM_HOME to true; the default is
        // false.
        if (intent.getBooleanExtra("EXTRA_FROM_HOME", false)) {
            setNavigationToExitIcon()
        }

        this.presenter = ScheduleListPresenter(this, ScheduleListInteractor(applicationContext))
        setupUI()

        // Pairs with unsubscribeModelObserver in onDestroy.
        presenter?.subscribeModelObserver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // On an early-exited onCreate the presenter is null, so nothing is unsubscribed.
        presenter?.unsubscribeModelObserver()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the rows from the current model each time the screen returns to the foreground,
        // for example after a schedule was edited in ScheduleSettingsActivity.
        updateScheduleList(NoonModelService.instance.currentStructure)
    }

    /**
     * Set the UI for the Schedule List page
     */
    private fun setupUI() {
        // Runs before the add button listener is attached.
        presenter?.loadSchedules()

        findViewById<SettingsItemView>(R.id.addSchedule).setOnClickListener {
            presenter?.onClickAddNewSchedule()
        }
    }

    /**
     * The adapter sorts the schedules in its init block, so the list is ordered from the first
     * draw.
     */
    override fun setupScheduleList(structure: NoonStructure?) {
        findViewById<RecyclerView>(R.id.scheduleList).adapter = ScheduleListAdapter(this, structure)
        findViewById<RecyclerView>(R.id.scheduleList).layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * Update schedule list
     * @param structure Latest NoonStructure
     */
    override fun updateScheduleList(structure: NoonStructure?) {
        // Posted to the UI thread so callers on other threads can trigger a refresh safely for the
        // views.
        runOnUiThread {
            (findViewById<RecyclerView>(R.id.scheduleList).adapter as? ScheduleListAdapter)?.let { adapter ->
                val scheduleList = structure?.sceneSchedules ?: emptyList()
                // If setupScheduleList has not run yet, the cast yields null and the refresh is
                // skipped. A null structure clears the list. updateList re-sorts, and
                // notifyDataSetChanged rebinds every row.
                adapter.updateList(scheduleList)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Show confirmation dialog before deleting a schedule
     */
    override fun showConfirmDeleteScheduleDialog(scheduleGuid: String, scheduleName: String?) {
        // Only the right action does anything: it forwards the guid to the presenter's delete. The
        // left action is null, so that button just closes the dialog.
        DialogUtils.showConfirmationDialog(this,
                /* title = */ R.string.settings_schedule_list_delete_schedule_confirmation_title,
                /* msg = */ getString(R.string.settings_schedule_list_delete_schedule_confirmation_msg),
                /* icon = */ R.drawable.dialog_warning,
                /* titleRightButton = */ R.string.settings_schedule_list_delete_schedule_confirmation_keep_button,
                /* titleLeftButton = */ R.string.settings_schedule_list_delete_schedule_confirmation_remove_button,
                /* actionLeft = */ null,
                /* actionRight = */ Runnable {
                    presenter?.onDeleteSchedule(scheduleGuid)
                }
        )
    }

    /**
     * Show confirmation dialog before deleting a schedule
     */
    override fun showConfirmDeleteScheduleDialog(scheduleGuid: String, scheduleName: String?, index: Int) {
        DialogUtils.showConfirmationDialog(this,
                /* title = */ R.string.settings_schedule_list_delete_schedule_confirmation_title,
                /* msg = */ getString(R.string.settings_schedule_list_delete_schedule_confirmation_msg),
                /* icon = */ R.drawable.dialog_warning,
                /* titleRightButton = */ R.string.settings_schedule_list_delete_schedule_confirmation_keep_button,
                /* titleLeftButton = */ R.string.settings_schedule_list_delete_schedule_confirmation_remove_button,
                /* actionLeft = */ null,
                /* actionRight = */ Runnable {
                    // Removes the schedule from the in-memory structure before telling the
                    // presenter, so the local model no longer holds it. The !! throws if there is
                    // no current structure or schedule list.
                    val currentStructure = NoonModelService.instance.currentStructure

                    for (schedule in currentStructure?.sceneSchedules!!) {
                        if (schedule.guid == scheduleGuid) {
                            currentStructure.sceneSchedules!!.remove(schedule)
                            // Stopping right after remove is required, because continuing a for
                            // loop over a list that was just changed would throw
                            // ConcurrentModificationException.
                            break
                        }
                    }
                    presenter?.onDeleteSchedule(scheduleGuid)
                    // index is the adapter position that was passed in from the popup menu.
                    findViewById<RecyclerView>(R.id.scheduleList).adapter?.notifyItemChanged(index)
                }
        )
    }

    override fun showServiceErrorDialog() {
        runOnUiThread {
            DialogUtils.showServiceErrorDialog(this)
        }
    }

    override fun showRoomRequiredToAddScheduleDialog() {
        DialogUtils.showMessageDialog(this,
                /* titleResId = */ R.string.settings_schedule_list_room_required_dialog_title,
                /* msgResId = */ R.string.settings_schedule_list_room_required_dialog_msg,
                /* iconResId = */ R.drawable.dialog_warning)
    }

    /**
     * ScheduleSettingsActivity reads the space and scene schedule guids from these two extra keys.
     */
    override fun navigateToSchedule(spaceGuid: String, scheduleGuid: String) {
        val intent = Intent(applicationContext, ScheduleSettingsActivity::class.java)
        intent.putExtra("extra_space_guid", spaceGuid)
        intent.putExtra("extra_scene_schedule_guid", scheduleGuid)
        startActivity(intent)
    }

    override fun toggleScheduleUI(scheduleGuid: String) {}

    /**
     * Opens the room picker as the first step of adding a schedule.
     */
    override fun navigateToScheduleRoomList() {
        startActivity(Intent(applicationContext, ScheduleSelectRoomSettingsActivity::class.java))
    }

    /**
     * Open the scheduling knowledge base URL, if one is set.
     */
    fun goToSchedulingKbUrl(view: View) {
        KushHelper.instance.urls?.let { urls ->
            urls.schedulingKB?.let { schedulingUrl ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(schedulingUrl)))
            }
        }
    }

    /**
     * @return Compare between two schedules based on their on and off times
     */
    private fun NoonSceneSchedule.compareTo(other: NoonSceneSchedule): Int {
        return when {
            onTime == null && other.onTime == null -> {
                offTime!!.compareTo(other.offTime!!)
            }
            offTime == null && other.offTime == null -> {
                onTime!!.compareTo(other.onTime!!)
            }
            onTime == null -> {
                // This schedule has only an offTime. The first branch failed, so the other must
                // have an onTime.
                offTime!!.compareTo(other.onTime!!)
            }
            offTime == null -> {
                // The other's offTime is used only when it has no onTime.
                onTime!!.compareTo(other.onTime ?: other.offTime!!)
            }
            other.onTime == null -> {
                onTime!!.compareTo(other.offTime!!)
            }
            other.offTime == null -> {
                onTime!!.compareTo(other.onTime!!)
            }
            else -> onTime!!.compareTo(other.onTime!!)
        }
    }

    /**
     * @return Compare between two NoonSchedule objects
     */
    private fun NoonSchedule.compareTo(other: NoonSchedule): Int {
        return when {

            type == TimeType.SUNRISE.scheduleType ||
                    type == TimeType.SUNSET.scheduleType ||
                    other.type == TimeType.SUNRISE.scheduleType ||
                    other.type == TimeType.SUNSET.scheduleType -> {
                compareToRelativeSchedule(other)
            }

            hour == null -> {
                0 // without an hour the schedules are treated as equal
            }

            other.hour == null -> {
                0 // Same as above
            }

            // Reached only when both hours are set, but minutes must also be non-null or the !!
            // throws.
            hour == other.hour -> { // Compare by minute
                when {
                    minute!! < other.minute!! -> -1
                    minute!! == other.minute!! -> 0
                    else -> 1
                }
            }

            else -> {
                when {
                    hour!! < other.hour!! -> -1
                    hour!! == other.hour!! -> 0
                    else -> 1
                }
            }
        }
    }

    /**
     * @return Compare to another scheduled relative to sunrise or sunset
     */
    private fun NoonSchedule.compareToRelativeSchedule(other: NoonSchedule): Int {
        return when (type) {
            TimeType.SUNRISE.scheduleType -> {
                when (other.type) {
                    TimeType.SUNRISE.scheduleType -> {
                        when {
                            minute!! < other.minute!! -> -1
                            minute!! == other.minute!! -> 0
                            else -> 1
                        }
                    }
                    else -> -1 // if this one is sunrise, it's always before every other type
                }
            }
            TimeType.SUNSET.scheduleType -> {
                when (other.type) {
                    // Sunset always sorts after a sunrise entry.
                    TimeType.SUNRISE.scheduleType -> 1
                    TimeType.SUNSET.scheduleType -> {
                        when {
                            minute!! < other.minute!! -> -1
                            minute!! == other.minute!! -> 0
                            else -> 1
                        }
                    }
                    else -> 1 // sunset sorts after any other type
                }
            }
            else -> 1 // this one is a time of day, so it sorts after the other
        }
    }

    /**
     * Class to handle display of a list of schedules in the ViewHolder
     * @param activity Activity
     */
    inner class ScheduleListAdapter(activity: Activity, structure: NoonStructure?) :
            BaseSettingsListAdapter<NoonSceneSchedule>(
                    activity,
                    structure?.sceneSchedules ?: emptyList(),
                    findViewById<LinearLayout>(R.id.rootView)) {

        /**
         * The base class receives the schedules unsorted, so they are reordered here once at
         * construction.
         */
        init {
            // Order schedules by the time they turn on or off
            mItems = mItems.sortedWith(Comparator { schedule, otherSchedule ->
                schedule.compareTo(otherSchedule)
            })
        }

        /**
         * Every row shows the options button, and drag reordering is off, since order comes from
         * times.
         */
        override fun isOptionsEnabled(): Boolean = true
        override val isReorderEnabled: Boolean get() = false

        /**
         * A null list is passed to the base class as null; otherwise the new items are sorted with
         * the same comparator as init.
         */
        override fun updateList(items: List<NoonSceneSchedule>?) {
            val newList = items?.sortedWith(Comparator { schedule, otherSchedule ->
                schedule.compareTo(otherSchedule)
            })
            super.updateList(newList)
        }

        /**
         * The base binding runs first, then the schedule-specific text, state and click handling
         * are applied on top of it.
         */
        override fun onBindViewHolder(holder: SettingsItemViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val schedule = mItems[position]
            setupHolderUI(holder, schedule)
            setupHolderClickListener(holder, schedule)
        }

        /**
         * Associate a View with its respective Model
         */
        private fun setupHolderUI(holder: SettingsItemViewHolder, schedule: NoonSceneSchedule?) {

            setHolderTitle(holder, schedule)
            setHolderDescription(holder, schedule)
            setHolderScheduleEnabledCheckmark(holder, schedule)

            // A null schedule counts as disabled, so its row is dimmed.
            val isScheduleEnabled = schedule?.enabled ?: false
            updateHolderScheduleEnabledUI(holder, isScheduleEnabled)
        }

        /**
         * Setup a listener when the holder is clicked
         */
        private fun setupHolderClickListener(holder: SettingsItemViewHolder, schedule: NoonSceneSchedule?) {
            // A click does nothing when the schedule or its guid is null. A schedule with a guid
            // but no space throws on space!!.
            holder.setOnClickListener {
                schedule?.let { scheduleObj ->
                    scheduleObj.guid?.let {
                        presenter?.onClickSchedule(scheduleObj.space!!.guid, scheduleObj.guid)
                    }
                }
            }
        }

        /**
         * Setup the Title of the holder
         */
        private fun setHolderTitle(holder: SettingsItemViewHolder, schedule: NoonSceneSchedule?) {
            val spaceGuid = schedule?.space?.guid
            // The space is looked up by guid so its current name is used.
            val space = ModelUtils.findSpace(spaceGuid)

            // Gives "Space | Schedule" when both names exist. Otherwise the schedule's own space
            // name is shown.
            val scheduleNameDefault = if (schedule?.name != null && space?.name != null) {
                "${space.name ?: ""} | ${schedule.name}"
            } else {
                schedule?.space?.name.toString()
            }

            holder.title.text = scheduleNameDefault

            // The options button is announced with the same text as the title for accessibility.
            holder.options.contentDescription = scheduleNameDefault
        }

        /**
         * Setup the on/off time and DaysOfWeek description of the holder
         */
        private fun setHolderDescription(holder: SettingsItemViewHolder, schedule: NoonSceneSchedule?) {
            // Each time is classified first, and that type picks how it is rendered.
            val onTimeType = TimeType.getTimeTypeFromSchedule(schedule?.onTime)
            val onTimeDescription = when (onTimeType) {
                TimeType.TIME_OF_DAY -> NoonScheduleUtils.formatScheduleTime(applicationContext, schedule?.onTime)

                TimeType.SUNRISE -> {
                    // A zero offset shows plain "sunrise". Any other offset shows a sign and its
                    // absolute value; for example, -30 gives "-" and 30.
                    if (schedule?.onTime?.minute == 0L) {
                        getString(R.string.settings_schedule_time_sunrise)
                    } else {
                        val minuteDelta = schedule!!.onTime!!.minute!!.toInt()
                        val plusOrMinus = if (minuteDelta > 0) "+" else "-"

                        resources.getString(
                                R.string.settings_schedule_time_sunrise_delta,
                                plusOrMinus,
                                abs(minuteDelta))
                    }
                }

                TimeType.SUNSET -> {
                    if (schedule?.onTime?.minute == 0L) {
                        getString(R.string.settings_schedule_time_sunset)
                    } else {
                        val minuteDelta = schedule!!.onTime!!.minute!!.toInt()
                        val plusOrMinus = if (minuteDelta > 0) "+" else "-"

                        resources.getString(
                                R.string.settings_schedule_time_sunset_delta,
                                plusOrMinus,
                                abs(minuteDelta))
                    }
                }

                TimeType.NO_TIME -> ""
            }

            val offTimeType = TimeType.getTimeTypeFromSchedule(schedule?.offTime)
            val offTimeDescription = when (offTimeType) {
                TimeType.TIME_OF_DAY -> NoonScheduleUtils.formatScheduleTime(applicationContext, schedule?.offTime)

                // Same formatting as the on time, applied to the off time.
                TimeType.SUNRISE -> {
                    if (schedule?.offTime?.minute == 0L) {
                        getString(R.string.settings_schedule_time_sunrise)
                    } else {
                        val minuteDelta = schedule!!.offTime!!.minute!!.toInt()
                        val plusOrMinus = if (minuteDelta > 0) "+" else "-"

                        resources.getString(
                                R.string.settings_schedule_time_sunrise_delta,
                                plusOrMinus,
                                abs(minuteDelta))
                    }
                }

                TimeType.SUNSET -> {
                    if (schedule?.offTime?.minute == 0L) {
                        getString(R.string.settings_schedule_time_sunset)
                    } else {
                        val minuteDelta = schedule!!.offTime!!.minute!!.toInt()
                        val plusOrMinus = if (minuteDelta > 0) "+" else "-"

                        resources.getString(
                                R.string.settings_schedule_time_sunset_delta,
                                plusOrMinus,
                                abs(minuteDelta))
                    }
                }

                TimeType.NO_TIME -> ""
            }

            val daysOfWeek = schedule?.daysOfWeek ?: emptyList()
            val daysOfWeekDescription = NoonDaysOfWeekUtils.getDescriptionForDaysOfWeek(applicationContext, daysOfWeek)

            // A schedule with only an off time reads as "turn off at", and one with only an on
            // time reads as "turn on at". Both cases append " | " and the days text; when both
            // times exist, a single format string combines all three parts.
            val description =
                    if (onTimeType == TimeType.NO_TIME) {
                        "${mActivity.getString(R.string.settings_schedule_list_viewholder_description_turn_off_at, offTimeDescription)} | $daysOfWeekDescription"
                    } else if (offTimeType == TimeType.NO_TIME) {
                        "${mActivity.getString(R.string.settings_schedule_list_viewholder_description_turn_on_at, onTimeDescription)} | $daysOfWeekDescription"
                    } else {
                        mActivity.getString(R.string.settings_schedule_list_viewholder_description, onTimeDescription, offTimeDescription, daysOfWeekDescription)
                    }

            holder.description.text = description
            holder.description.visibility = View.VISIBLE

            // The checkmark icon announces the full description.
            holder.iconRight.contentDescription = description
        }

        /**
         * Setup the Schedule Enabled UI of the holder (checkmark on the right side)
         */
        private fun setHolderScheduleEnabledCheckmark(holder: SettingsItemViewHolder, schedule: NoonSceneSchedule?) {
            holder.iconRight.setImageResource(R.drawable.active_scene_checkmark)
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row is enabled.
            holder.iconRight.visibility = if (schedule != null && schedule.enabled) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }

        /**
         * Update the Schedule Enabled UI of the holder
         */
        private fun updateHolderScheduleEnabledUI(holder: SettingsItemViewHolder, isScheduleEnabled: Boolean) {
            // Disabled rows get the header color background and half opacity.
            holder.itemView.setBackgroundColor(if (isScheduleEnabled) LocoColor.WHITE.color else LocoColor.HEADER_FONT.color)
            holder.itemView.alpha = if (isScheduleEnabled) 1f else 0.5f
        }

        /**
         * Provides a resource ID of a menu that should be displayed when user clicks settings icon
         */
        override fun getPopupMenuResId(position: Int): Int {
            val schedule = mItems[position]
            // An enabled schedule offers the toggle-off menu, and any other offers toggle-on, so
            // the menu always shows the opposite of the current state.
            return if (schedule != null && schedule.enabled) {
                R.menu.settings_schedule_toggle_off
            } else {
                R.menu.settings_schedule_toggle_on
            }
        }

        /**
         * Listen to click events on the settings menu (ellipsis)
         */
        override fun getOnMenuItemClickListener(holder: SettingsItemViewHolder?, position: Int): PopupMenu.OnMenuItemClickListener {
            return PopupMenu.OnMenuItemClickListener { item ->
                val schedule = mItems[position]
                when (item.itemId) {
                    R.id.toggle -> {
                        presenter?.onToggleSchedule(schedule.guid)
                    }
                    R.id.delete -> {
                        // The position is passed along so the confirm path can refresh that row.
                        presenter?.onConfirmDeleteSchedule(schedule.guid, position)
                    }
                }
                // Returning true marks the menu click as handled.
                true
            }
        }
    }
}
