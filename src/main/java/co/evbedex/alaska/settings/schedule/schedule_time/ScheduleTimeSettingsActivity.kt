/*
 * Lets the user pick when a schedule runs: a fixed time of day, an offset from sunrise or sunset,
 * or no time. The schedule arrives as a parcelable extra, is edited in place in noonSchedule, and
 * goes back to the caller as the activity result. Taps go to the presenter, which calls back into
 * the View methods here. onCreate asks it to load the spinners, then the schedule, then the
 * listeners. The check buttons, the time-of-day text and the two offset spinners are kept in step
 * with noonSchedule.type, relativeTo, hour and minute.
 */
package co.evbedex.alaska.settings.schedule.schedule_time

import android.annotation.SuppressLint
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.settings.AccountMapSettingActivity
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.settings.schedule.TimeType
import co.evbedex.alaska.settings.schedule.schedule.ScheduleSettingsActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.NoonScheduleUtils
import co.evbedex.alaska.utils.SimpleTransitionListener

import com.google.android.material.internal.CheckableImageButton

import kotlin.jvm.JvmField

class ScheduleTimeSettingsActivity : SetupBaseActivity(), ScheduleTimeContract.View {
    private lateinit var presenter: ScheduleTimeContract.Presenter
    private lateinit var mDone: TextView
    /**
     * Minute offsets for the sunrise/sunset spinners, indexed by spinner position. The spinner
     * string arrays are expected to line up with these five entries, so position 1 means -15
     * minutes.
     */
    private val relativeTimeDelta: List<Long> = listOf<Long>(-30, -15, 0, 15, 30)

    /**
     * Working copy of the schedule. Every selection writes into it, and navigateBackToSchedule
     * returns it.
     */
    private lateinit var noonSchedule: NoonSchedule
    private lateinit var relativeTimeStringArraySunrise: Array<String>
    private lateinit var relativeTimeStringArraySunset: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the activity is recreated from saved state, it finishes the whole task instead of
        // rebuilding its UI, so the lateinit fields are never set on that path.
        if (savedInstanceState != null) {
            Log.e(SetupBaseActivity.TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)

            finishAffinity()
        } else {
            super.onCreate(savedInstanceState)

            // Slide animation for entering. navigateBackToSchedule plays the reverse pair when
            // leaving.
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
            setContentView(R.layout.activity_schedule_time_settings_activity)

            setHeaderTitle()
            subscribeToViperMsg()

            mDone = findViewById(R.id.done)
            this.relativeTimeStringArraySunrise =
                resources.getStringArray(R.array.settings_schedule_relative_time_sunrise)
            this.relativeTimeStringArraySunset = resources.getStringArray(R.array.settings_schedule_relative_time_sunset)

            presenter = ScheduleTimePresenter(this, ScheduleTimeInteractor(applicationContext))
            // A missing or non-NoonSchedule extra falls back to a fresh NoonSchedule, so
            // noonSchedule is never null.
            noonSchedule = intent.getParcelableExtra<Parcelable>(ScheduleSettingsActivity.extraNoonSchedule) as? NoonSchedule
                ?: NoonSchedule()

            presenter.loadSpinners()
            presenter.loadSchedule(noonSchedule)
            presenter.loadListeners()
        }
    }

    override fun setAdapterForSpinners() {
        val adapterSunrise =
            ArrayAdapter<String>(applicationContext, android.R.layout.simple_spinner_dropdown_item, relativeTimeStringArraySunrise)
        val adapterSunset =
            ArrayAdapter<String>(applicationContext, android.R.layout.simple_spinner_dropdown_item, relativeTimeStringArraySunset)

        adapterSunrise.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        adapterSunset.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<AppCompatSpinner>(R.id.sunriseSpinner).adapter = adapterSunrise
        findViewById<AppCompatSpinner>(R.id.sunsetSpinner).adapter = adapterSunset

        // With a five-entry array, 5 / 2 = 2 selects the middle item, which maps to the 0-minute
        // offset in relativeTimeDelta. The sunrise array size is reused for the sunset spinner, so
        // both arrays must be the same length.
        val defaultSpinnerSelectionPosition = relativeTimeStringArraySunrise.size / 2
        findViewById<AppCompatSpinner>(R.id.sunriseSpinner).setSelection(defaultSpinnerSelectionPosition)
        findViewById<AppCompatSpinner>(R.id.sunsetSpinner).setSelection(defaultSpinnerSelectionPosition)
    }

    override fun updateUIWithSchedule(schedule: NoonSchedule) {
        // The check mark is set from the whole schedule before the type-specific branch. A type
        // other than "absolute" or "relative" only gets the check mark.
        setCheckedSelectionFor(TimeType.getTimeTypeFromSchedule(schedule))
        when (schedule.type) {
            "absolute" -> {
                // Copies the time into noonSchedule because formatScheduleTime below reads from
                // noonSchedule, not from schedule.
                noonSchedule.hour = schedule.hour
                noonSchedule.minute = schedule.minute

                val timeOfDayRightText =
                    NoonScheduleUtils.formatScheduleTime(applicationContext, noonSchedule)
                val timeOfDayText = findViewById<SettingsItemView>(R.id.timeOfDay)
                    .findViewById<AppCompatTextView>(R.id.right_text)
                timeOfDayText.text = timeOfDayRightText
            }

            "relative" -> {
                // The stored minute holds the offset for relative schedules. For example, 15 gives
                // index 3. A value not in the list, such as 20, gives -1 and falls back to the
                // middle (0-minute) entry.
                var pos = relativeTimeDelta.indexOf(schedule.minute)
                if (pos == -1) {
                    pos = relativeTimeStringArraySunrise.size / 2
                }

                // Both spinners get the same position, but only the one matching relativeTo is
                // made visible. The other keeps its current visibility.
                findViewById<AppCompatSpinner>(R.id.sunriseSpinner).setSelection(pos)
                findViewById<AppCompatSpinner>(R.id.sunsetSpinner).setSelection(pos)

                if (schedule.relativeTo == TimeType.SUNRISE.relativeTo) {
                    findViewById<AppCompatSpinner>(R.id.sunriseSpinner).visibility = View.VISIBLE
                } else if (schedule.relativeTo == TimeType.SUNSET.relativeTo) {
                    findViewById<AppCompatSpinner>(R.id.sunsetSpinner).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun setListeners() {
        setOnClickListeners()
        setCheckableButtonListeners()
        setSpinnerListeners()
    }

    /**
     * A negative stored hour or minute opens the picker at 0. The last argument false asks for a
     * 12-hour picker instead of a 24-hour one.
     */
    override fun showTimePickerDialog(currentTimeSelectionHour: Long, currentTimeSelectionMinute: Long) {
        val timePickerDialog = TimePickerDialog(
            this,
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                updateUIAndScheduleWith(TimeType.TIME_OF_DAY)
                // The order matters: the type is switched to time of day first, then the picked
                // hour and minute replace any relative offset, and the shown text is refreshed.
                updateScheduleTimes(hourOfDay.toLong(), minute.toLong())
                updateTimeOfDayText(hourOfDay.toLong(), minute.toLong())
                hideSpinners()
            },
            if (currentTimeSelectionHour < 0) 0 else currentTimeSelectionHour.toInt(),
            if (currentTimeSelectionMinute < 0) 0 else currentTimeSelectionMinute.toInt(),
            false
        )

        timePickerDialog.show()
    }

    /**
     * Fades the sunrise spinner in and the sunset spinner out. It then stores hour 0 and the
     * offset at the current sunrise position as the minute, e.g. position 0 gives minute -30.
     */
    override fun showSunriseSpinner() {
        animateSpinnerTransition(
            findViewById<AppCompatSpinner>(R.id.sunriseSpinner),
            findViewById<AppCompatSpinner>(R.id.sunsetSpinner)
        )

        updateUIAndScheduleWith(TimeType.SUNRISE)
        updateScheduleTimes(0, relativeTimeDelta[findViewById<AppCompatSpinner>(R.id.sunriseSpinner).selectedItemPosition])
    }

    /**
     * Mirror of showSunriseSpinner for sunset: same storage of hour 0 plus the offset at the
     * sunset spinner's current position.
     */
    override fun showSunsetSpinner() {
        animateSpinnerTransition(
            findViewById<AppCompatSpinner>(R.id.sunsetSpinner),
            findViewById<AppCompatSpinner>(R.id.sunriseSpinner)
        )

        updateUIAndScheduleWith(TimeType.SUNSET)
        updateScheduleTimes(0, relativeTimeDelta[findViewById<AppCompatSpinner>(R.id.sunsetSpinner).selectedItemPosition])
    }

    /**
     * Clearing hour and minute to null happens inside updateUIAndScheduleWith for NO_TIME.
     */
    override fun selectNoTime() {
        updateUIAndScheduleWith(TimeType.NO_TIME)
        hideSpinners()
    }

    override fun navigateToEnterZipCode() {
        // Asks for confirmation first. Only the confirm action opens the map settings screen,
        // tagged with this screen as its origin. Cancel passes null and does nothing here.
        DialogUtils.showConfirmationDialog(
            this,
            R.string.settings_schedule_time_settings_modal_header,
            R.string.settings_schedule_time_settings_modal_message,
            R.drawable.icon_location_enabled,
            R.string.enable,
            R.string.cancel, Runnable {
                startActivity(Intent(this, AccountMapSettingActivity::class.java).apply {
                    this.putExtra(EXTRA_ORIGIN_ACTIVITY, Schedule_Settings)
                })
            }, null
        ).show()
    }

    override fun navigateBackToSchedule() {
        // setResult must run before onBackPressed finishes the activity, or the caller would not
        // receive the edited schedule.
        val intent = Intent()
        intent.putExtra(ScheduleSettingsActivity.extraNoonSchedule, noonSchedule)
        setResult(Activity.RESULT_OK, intent)

        onBackPressed()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    private fun setHeaderTitle() {
        // The extra defaults to false, so a missing flag shows the turn-off header.
        val isTurningOn = intent.getBooleanExtra(extraIsTurnOn, false)
        setHeaderTitle(
            if (isTurningOn) R.string.settings_schedule_time_turn_on_header_title
            else R.string.settings_schedule_time_turn_off_header_title
        )
    }

    private fun setOnClickListeners() {
        findViewById<SettingsItemView>(R.id.timeOfDay).setOnClickListener {
            // Passes the current stored time so the presenter can open the picker at it.
            presenter.onTimeOfDaySelected(noonSchedule.hour, noonSchedule.minute)
        }

        findViewById<LinearLayout>(R.id.sunrise).setOnClickListener { presenter.onSunriseSelected(this) }
        findViewById<LinearLayout>(R.id.sunset).setOnClickListener { presenter.onSunsetSelected(this) }
        findViewById<SettingsItemView>(R.id.noTime).setOnClickListener { presenter.onNoTimeSelected() }

        mDone.setOnClickListener {
            presenter.onSaveButtonPressed()
        }
    }

    private fun setCheckableButtonListeners() {
        // Taps on each check button are forwarded to its row's click, so the button and the row
        // both take the same presenter path.
        findViewById<SettingsItemView>(R.id.timeOfDay).findViewById<CheckableImageButton>(R.id.checkable_button)
            .setOnClickListener {
                findViewById<SettingsItemView>(R.id.timeOfDay).performClick()
            }

        findViewById<CheckableImageButton>(R.id.sunriseCheckableButton).setOnClickListener {
            findViewById<LinearLayout>(R.id.sunrise).performClick()
        }

        findViewById<CheckableImageButton>(R.id.sunsetCheckableButton).setOnClickListener {
            findViewById<LinearLayout>(R.id.sunset).performClick()
        }

        findViewById<SettingsItemView>(R.id.noTime).findViewById<CheckableImageButton>(R.id.checkable_button)
            .setOnClickListener {
                findViewById<SettingsItemView>(R.id.noTime).performClick()
            }
    }

    private fun setSpinnerListeners() {
        // Each spinner change overwrites noonSchedule with hour 0 and the chosen offset as the
        // minute, whatever the current schedule type is.
        findViewById<AppCompatSpinner>(R.id.sunriseSpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    updateScheduleTimes(0, relativeTimeDelta[position])
                }
            }

        findViewById<AppCompatSpinner>(R.id.sunsetSpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    updateScheduleTimes(0, relativeTimeDelta[position])
                }
            }
    }

    /**
     * Nullable so that callers can also clear the time. Only the two fields are written; type and
     * relativeTo are left alone.
     */
    private fun updateScheduleTimes(hour: Long?, minute: Long?) {
        noonSchedule.hour = hour
        noonSchedule.minute = minute
    }

    private fun updateTimeOfDayText(hourOfDay: Long, minute: Long) {
        val timeOfDayRightText = NoonScheduleUtils.formatScheduleTime(applicationContext, hourOfDay, minute)
        findViewById<SettingsItemView>(R.id.timeOfDay).findViewById<AppCompatTextView>(R.id.right_text).text =
            timeOfDayRightText
    }

    /**
     * Clears all four check buttons before setting one, because setCheckedSelectionFor only turns
     * buttons on. It then sets type and relativeTo to match.
     */
    private fun updateUIAndScheduleWith(timeType: TimeType) {
        clearCheckableButtonSelection()
        setCheckedSelectionFor(timeType)
        updateScheduleTypeAndRelativeToValuesWith(timeType)
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler. It does nothing
     * when the URL set or the link in it is null.
     */
    fun goToSchedulingKb(view: View) {
        KushHelper.instance.urls?.schedulingKB?.let {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }

    @SuppressLint("RestrictedApi")
    private fun clearCheckableButtonSelection() {
        findViewById<SettingsItemView>(R.id.timeOfDay).findViewById<CheckableImageButton>(R.id.checkable_button)
            .isChecked = false
        findViewById<CheckableImageButton>(R.id.sunriseCheckableButton).isChecked = false
        findViewById<CheckableImageButton>(R.id.sunsetCheckableButton).isChecked = false
        findViewById<SettingsItemView>(R.id.noTime).findViewById<CheckableImageButton>(R.id.checkable_button)
            .isChecked = false
    }

    @SuppressLint("RestrictedApi")
    private fun setCheckedSelectionFor(timeType: TimeType) {
        // The time-of-day text is hidden by default. Only the TIME_OF_DAY case shows it again, so
        // the text is visible only while that option is checked.
        findViewById<SettingsItemView>(R.id.timeOfDay).findViewById<AppCompatTextView>(R.id.right_text)
            .visibility = View.INVISIBLE
        when (timeType) {
            TimeType.TIME_OF_DAY -> {
                findViewById<SettingsItemView>(R.id.timeOfDay).findViewById<AppCompatTextView>(R.id.right_text)
                    .visibility = View.VISIBLE

                findViewById<SettingsItemView>(R.id.timeOfDay).findViewById<CheckableImageButton>(R.id.checkable_button)
                    .isChecked = true
            }

            TimeType.SUNRISE -> {
                findViewById<CheckableImageButton>(R.id.sunriseCheckableButton).isChecked = true
            }

            TimeType.SUNSET -> {
                findViewById<CheckableImageButton>(R.id.sunsetCheckableButton).isChecked = true
            }

            TimeType.NO_TIME -> {
                findViewById<SettingsItemView>(R.id.noTime).findViewById<CheckableImageButton>(R.id.checkable_button)
                    .isChecked = true
            }
        }
    }

    /**
     * For NO_TIME, hour and minute are also nulled so no stale time goes back with the schedule.
     * The other types keep whatever hour and minute were last stored.
     */
    private fun updateScheduleTypeAndRelativeToValuesWith(timeType: TimeType) {
        when (timeType) {
            TimeType.TIME_OF_DAY -> {
                noonSchedule.type = TimeType.TIME_OF_DAY.scheduleType
                noonSchedule.relativeTo = TimeType.TIME_OF_DAY.relativeTo
            }
            TimeType.SUNRISE -> {
                noonSchedule.type = TimeType.SUNRISE.scheduleType
                noonSchedule.relativeTo = TimeType.SUNRISE.relativeTo
            }
            TimeType.SUNSET -> {
                noonSchedule.type = TimeType.SUNSET.scheduleType
                noonSchedule.relativeTo = TimeType.SUNSET.relativeTo
            }
            TimeType.NO_TIME -> {
                noonSchedule.hour = null
                noonSchedule.minute = null
                noonSchedule.type = TimeType.NO_TIME.scheduleType
                noonSchedule.relativeTo = TimeType.NO_TIME.relativeTo
            }
        }
    }

    private fun animateSpinnerTransition(spinnerToFadeIn: Spinner, spinnerToFadeOut: Spinner) {
        // When the fade finishes, the newly shown spinner is clicked, which opens its dropdown
        // right away.
        val transition = AutoTransition().apply {
            addListener(object : SimpleTransitionListener() {
                override fun onTransitionEnd(transition: Transition) {
                    spinnerToFadeIn.performClick()
                }
            })
        }
        // The layout state is captured here, so the two visibility changes below animate within
        // rootView instead of jumping.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView), transition)

        spinnerToFadeIn.visibility = View.VISIBLE
        spinnerToFadeOut.visibility = View.GONE
    }

    private fun hideSpinners() {
        findViewById<AppCompatSpinner>(R.id.sunriseSpinner).visibility = View.GONE
        findViewById<AppCompatSpinner>(R.id.sunsetSpinner).visibility = View.GONE
    }

    companion object {
        @JvmField var extraIsTurnOn = "extraIsTurnOn"
        /**
         * Origin value passed to AccountMapSettingActivity under EXTRA_ORIGIN_ACTIVITY.
         */
        private var Schedule_Settings = "Schedule_Settings"
        private var EXTRA_ORIGIN_ACTIVITY = "EXTRA_ORIGIN_ACTIVITY"
    }
}
