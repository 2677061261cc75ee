/*
 * Shows whether the current structure's vacation mode and night light are on, and opens their
 * settings screens when tapped. onCreate binds the views and click handlers, reads the current
 * structure from the shared model service, draws it, and then subscribes to model updates.
 * onResume and each emitted model repeat the same read-and-draw step. Each of these paths sets
 * hasStructure, which decides whether a tap navigates or shows a toast. The subscription is kept
 * so onDestroy can dispose it.
 */
package co.evbedex.alaska.settings.homeControl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.ModelUtils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Home control settings screen. Contains links to the vacation mode screen and the
 * night light screen.
 */
class SelectHomeControlActivity : SetupBaseActivity() {

    private lateinit var mVacationContainer: ConstraintLayout
    private lateinit var mNightLightContainer: ConstraintLayout
    private lateinit var mVacationOn: TextView
    private lateinit var mVacationOff: TextView
    private lateinit var mNightLightOn: TextView
    private lateinit var mNightLightOff: TextView
    private lateinit var mNightLightDescription: TextView

    /**
     * Set in onSubscribe and disposed in onDestroy, so later emissions no longer reach updateUI
     * once the activity is gone.
     */
    private var modelSubscription: Disposable? = null

    /**
     * False when ModelUtils finds no current structure; both containers then show the no_switches
     * toast instead of starting an activity.
     */
    private var hasStructure: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_home_control)
        setHeaderTitle(R.string.settings_home_control)
        subscribeToViperMsg()

        //Vacation ui bindings
        mVacationContainer = findViewById(R.id.container)
        mVacationOn = findViewById(R.id.vacation_on_status_text)
        mVacationOff = findViewById(R.id.vacation_offline_status_text)
        mVacationContainer.setOnClickListener {
            if (hasStructure) {
                startActivity(Intent(this, VacationModeSettingsActivity::class.java))
            } else showToast(R.string.no_switches)
        }

        //Night light ui bindings
        mNightLightContainer = findViewById(R.id.home_control_settings_night_light)
        mNightLightDescription = findViewById(R.id.night_light_description)
        mNightLightOn = findViewById(R.id.night_light_on_status_text)
        mNightLightOff = findViewById(R.id.night_light_offline_status_text)
        mNightLightContainer.setOnClickListener {
            if (hasStructure) {
                startActivity(Intent(this, NightLightSettingsActivity::class.java))
            } else showToast(R.string.no_switches)
        }

        // This runs after every lateinit view is bound, because updateUI writes to them and would
        // throw if called earlier.
        val structure = ModelUtils.getCurrentStructure(this, NoonModelService.instance.model)
        // hasStructure is refreshed here, in onResume and on each model update from the observer.
        hasStructure = structure != null
        updateUI(structure)

        subscribeModelObserver()
    }

    /**
     * runOnUiThread lets this be called from any thread; on the main thread the toast is shown at
     * once.
     */
    private fun showToast(text: Int) {
        runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
    }

    override fun onResume() {
        super.onResume()
        val structure = ModelUtils.getCurrentStructure(this, NoonModelService.instance.model)
        hasStructure = structure != null
        updateUI(structure)
    }

    override fun onDestroy() {
        super.onDestroy()
        modelSubscription?.dispose()
    }

    /**
     * A null structure or a null mode reads as disabled, so each row shows its off label, and
     * exactly one label of each on/off pair stays visible.
     */
    internal fun updateUI(structure: NoonStructure?) {

        //Vacation ui update
        val status = structure?.vacationMode?.enabled ?: false
        if (status) {
            mVacationOn.visibility = View.VISIBLE
            mVacationOff.visibility = View.GONE
        } else {
            mVacationOff.visibility = View.VISIBLE
            mVacationOn.visibility = View.GONE
        }

        //Night light ui update
        val nightLightStatus = structure?.nightLightMode?.enabled ?: false
        if (nightLightStatus) {
            mNightLightOn.visibility = View.VISIBLE
            mNightLightOff.visibility = View.GONE
        } else {
            mNightLightOff.visibility = View.VISIBLE
            mNightLightOn.visibility = View.GONE
        }

        // The else branch is reached only with a non-null structure and nightLightMode, which
        // formatNightLightTime dereferences without checks.
        if (structure?.nightLightMode == null) {
            mNightLightDescription.text =
                resources.getString(R.string.home_control_settings_night_light_inactive)
        } else {
            val nightLightTimes = formatNightLightTime(structure)
            mNightLightDescription.text = nightLightTimes
        }
    }

    private fun subscribeModelObserver() {
        NoonModelService.instance.noonModelObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<NoonModel> {
                override fun onComplete() {}

                override fun onSubscribe(d: Disposable) {
                    modelSubscription = d
                }

                override fun onNext(noonModel: NoonModel) {
                    val currentStructure = ModelUtils.getCurrentStructure(
                        this@SelectHomeControlActivity,
                        noonModel)
                    // observeOn already delivers on the main thread, so this block runs
                    // immediately rather than being posted.
                    runOnUiThread {
                        hasStructure = currentStructure != null
                        updateUI(currentStructure)
                    }
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    /**
     * Builds the on–off range text from the schedule's hour and minute fields. For example,
     * scheduleOn 20:30 and scheduleOff 6:15 give "8:30PM" and "6:15AM", passed to the string
     * resource in the order on, off. The pattern "h:mma" prints only the time, so the calendar's
     * date does not matter; the AM/PM marker follows the default locale.
     */
    private fun formatNightLightTime(structure: NoonStructure): String {
        val timeFormat = SimpleDateFormat("h:mma")

        val calendar = GregorianCalendar()

        val scheduleOffHour = structure.nightLightMode.scheduleOff.hour.toInt()
        val scheduleOffMinute = structure.nightLightMode.scheduleOff.minute.toInt()

        val scheduleOnHour = structure.nightLightMode.scheduleOn.hour.toInt()
        val scheduleOnMinute = structure.nightLightMode.scheduleOn.minute.toInt()

        // One calendar is reused, so the off time is formatted before its fields are overwritten
        // with the on time.
        calendar.set(Calendar.HOUR_OF_DAY, scheduleOffHour)
        calendar.set(Calendar.MINUTE, scheduleOffMinute)
        val offFormat = timeFormat.format(calendar.time)

        calendar.set(Calendar.HOUR_OF_DAY, scheduleOnHour)
        calendar.set(Calendar.MINUTE, scheduleOnMinute)
        val onFormat = timeFormat.format(calendar.time)

        return getString(R.string.home_control_settings_night_light_range, onFormat, offFormat)
    }

    /**
     * Starts the activity named by the type argument; T must be reified, which requires inline, so
     * T::class.java can be read at runtime.
     */
    inline fun <reified T : BaseHomeControlSettingsActivity> startHomeControlSettings() {
        startActivity(Intent(this, T::class.java))
    }
}
