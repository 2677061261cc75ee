/*
 * Shows a structure's whole home scenes in a reorderable list next to vacation mode, night light
 * and schedule rows, and turns taps on them into requests through VacationModeUtils,
 * NightLightModeUtils and KushHelper. init (run from onCreateView) and updateHomeControl (run for
 * every model emission) read the current NoonStructure from NoonModelService into mStructure, the
 * switches and the status texts. A second stream keeps the structure's active scene current.
 * mInitalScenes is the list HomeAdapter shows and rearranges in place. Edit mode lives in three
 * flags (fragment, adapter, each HomeViewHolder) that toggleEditMode, cancelClicked and
 * toggleEditModeToFalse set together before createSceneTransition animates the create button.
 */
package co.evbedex.alaska.home.fragments

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.home.WholeHomeControl.WholeHomeSceneCreateNameActivity
import co.evbedex.alaska.home.WholeHomeControl.WholeHomeSceneEditActivity
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.kush.filters.NoonChangeFilter
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneOrderRequest
import co.evbedex.alaska.model.NoonChange
import co.evbedex.alaska.model.NoonChangeWholeHomeSceneRequest
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonNightLightMode
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonWholeHomeScene
import co.evbedex.alaska.settings.AccountMapSettingActivity
import co.evbedex.alaska.settings.homeControl.NightLightSettingsActivity
import co.evbedex.alaska.settings.homeControl.VacationModeSettingsActivity
import co.evbedex.alaska.settings.schedule.schedule_list.ScheduleListSettingsActivity
import co.evbedex.alaska.ui.ItemTouchViewHolder
import co.evbedex.alaska.ui.ReorderAdapter
import co.evbedex.alaska.ui.SettingsItemTouchHelperCallback
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.MessagingServiceUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.NightLightModeUtils
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.VacationModeUtils
import com.google.gson.internal.LinkedTreeMap
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeControlFragment
    : Fragment() {
    // View references are looked up in onCreateView and cleared in onDestroy; init,
    // createSceneTransition and updateScheduleInfo reach several of them through !!, so those
    // calls need the view to exist.
    private var mRoot: ConstraintLayout? = null
    private var mReceycler: RecyclerView? = null
    private var mCreateWHS: TextView? = null
    private var mCreateAScene: TextView? = null
    private var mControlsWrapper: LinearLayout? = null

    // Checked or unchecked by the vacation request callbacks on success, by mVacationModeCb and by
    // checkVacationMode, always with its check listener still attached.
    internal var mVacayModeSwitch: SwitchCompat? = null
    private var mVacayLogo: AppCompatImageView? = null
    private var mVacayTitle: AppCompatTextView? = null
    private var mVacaySubtitle: AppCompatTextView? = null

    // Whenever this is synced to the model (updateHomeControl, checkNightlight), its check
    // listener is removed first so that no night light request is sent.
    internal var mNightLightSwitch: SwitchCompat? = null
    private var mNightLightLogo: AppCompatImageView? = null
    private var mNightLightTitle: AppCompatTextView? = null
    private var mNightLightStatus: AppCompatTextView? = null

    private var mScheduleLogo: AppCompatImageView? = null
    private var mScheduleTitle: AppCompatTextView? = null
    private var mScheduleStatus: AppCompatTextView? = null

    // Posts the delayed exit from edit mode in AlterSceneOrderCallback; a Handler built with no
    // arguments uses the looper of the thread that creates it.
    internal var mHandler: Handler = Handler()
    // The list HomeAdapter displays: init, onResume and updateHomeControl hand the adapter this
    // same object, so drag swaps and deletions in the adapter change it directly.
    private var mInitalScenes: ArrayList<NoonWholeHomeScene> = ArrayList()
    // Each Disposable is stored from onSubscribe, disposed in onPause and onDestroy, and disposed
    // again before every resubscribe in onResume.
    private var mNoonModelSubscription: Disposable? = null
    private var mActiveSceneSubscription: Disposable? = null
    // The structure whose scenes and modes are shown; it is replaced on resume when the current
    // structure differs, and on every model emission.
    internal var mStructure: NoonStructure? = null
    internal var mAdapter: HomeAdapter? = null

    // True while the scene list is being edited; the adapter keeps its own flag, and every toggle
    // sets both together.
    var mEditWholeHomeSceneMode = false
    // Set through setEditButtonListener and invoked only by toggleEditModeToFalse.
    private var mEditCb: (() -> Unit)? = null
    // Set by toggleVacationMode and run by the vacation on/off callbacks after a successful
    // response, with the new state.
    internal var mVacationModeCb: ((Boolean) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val view = inflater.inflate(R.layout.fragment_home_control, container, false)

        // Read before init, because init fills the list and switches from it; the field stays null
        // without a context.
        mStructure = context?.let { NoonModelService.instance.getCurrentStructure(it) }

        // Each lookup is cast to a nullable type, so an id absent from the layout leaves the field
        // null, and a later !! in init then throws.
        mRoot = view.findViewById(R.id.whole_home_menu) as ConstraintLayout?
        mReceycler = view.findViewById(R.id.whole_home_recycler) as RecyclerView?
        mCreateWHS = view.findViewById(R.id.create_scene) as TextView?
        mCreateAScene =
            view.findViewById(R.id.no_whole_home_scenes) as TextView?
        mControlsWrapper =
            view.findViewById(R.id.controls_wrapper) as LinearLayout?

        mVacayModeSwitch =
            view.findViewById(R.id.vacay_mode) as SwitchCompat?
        mVacayLogo =
            view.findViewById(R.id.vacay_image) as AppCompatImageView?
        mVacayTitle =
            view.findViewById(R.id.vacay_title) as AppCompatTextView?
        mVacaySubtitle =
            view.findViewById(R.id.vacay_subtitle) as AppCompatTextView?

        mNightLightSwitch =
            view.findViewById(R.id.night_light_mode) as SwitchCompat?
        mNightLightLogo =
            view.findViewById(R.id.night_light_image) as AppCompatImageView?
        mNightLightTitle =
            view.findViewById(R.id.night_light_title) as AppCompatTextView?
        mNightLightStatus =
            view.findViewById(R.id.night_light_status) as AppCompatTextView?

        mScheduleLogo = view.findViewById(R.id.schedule_image) as AppCompatImageView?
        mScheduleTitle =
            view.findViewById(R.id.schedule_title) as AppCompatTextView?
        mScheduleStatus =
            view.findViewById(R.id.schedule_status) as AppCompatTextView?



        init()

        // onResume runs after this, and it replaces the subscriptions that init starts.
        return view
    }


    // Stops both streams while paused so that no model or active-scene update touches the views;
    // onResume subscribes again.
    override fun onPause() {
        super.onPause()
        mNoonModelSubscription?.dispose()
        mActiveSceneSubscription?.dispose()
    }

    override fun onResume() {
        super.onResume()

        // Disposing first drops the pair started by init or by an earlier resume, so at most one
        // subscription of each kind stays live.
        mActiveSceneSubscription?.dispose()
        mNoonModelSubscription?.dispose()
        subscribeToViperMessages()
        subscribeToModelMessages()

        //make sure that if a user changes structures while we're paused, we
        //change what scenes we're showing
        val structureId = context?.let { NoonModelService.instance.getCurrentStructure(it) }
        // The comparison uses NoonStructure's equals. On a difference the list is refilled in
        // place, so the adapter, which usually holds this same list, sees the new scenes before
        // updateScenes re-sorts them.
        if (mStructure != structureId) {
            mStructure = structureId
            mInitalScenes.clear()
            // scene!! throws if the structure's scene list contains a null entry.
            mStructure?.scenes?.forEach { scene -> mInitalScenes.add(scene!!) }
            mAdapter?.updateScenes(mInitalScenes)
            mAdapter?.notifyDataSetChanged()
        }

        // Returning to the screen always leaves edit mode without sending a changed order, because
        // toggleEditModeToFalse sends no request.
        if (mEditWholeHomeSceneMode) {
            toggleEditModeToFalse()
        }
    }


    // Ends both subscriptions and drops every view, adapter, callback and structure reference; any
    // later path that uses these fields with !! would throw.
    override fun onDestroy() {
        super.onDestroy()
        mActiveSceneSubscription?.dispose()
        mActiveSceneSubscription = null
        mNoonModelSubscription?.dispose()
        mNoonModelSubscription = null
        mReceycler?.removeAllViews()
        mReceycler?.adapter = null
        mReceycler = null
        mControlsWrapper?.removeAllViews()
        mControlsWrapper = null
        mCreateWHS = null
        mCreateAScene = null
        mVacayModeSwitch = null
        mVacayLogo = null
        mVacayTitle = null
        mVacaySubtitle = null
        mNightLightSwitch = null
        mNightLightTitle = null
        mNightLightLogo = null
        mNightLightStatus = null
        mScheduleLogo = null
        mScheduleTitle = null
        mScheduleStatus = null
        mEditCb = null
        mVacationModeCb = null
        mStructure = null
        mRoot?.removeAllViews()
        mRoot = null
    }



    // Wires up the scene list, the three control rows and both subscriptions. It needs a context
    // and every view from onCreateView, and it appends to mInitalScenes, so the list is expected
    // to be empty when it starts.
    private fun init() {
        mStructure?.scenes?.forEach { scene -> mInitalScenes.add(scene!!) }
        // The adapter gets mInitalScenes itself rather than a copy. The lambda passed as its
        // createSceneTransition parameter calls toggleEditModeToFalse.
        mAdapter =
            HomeAdapter(context!!, mInitalScenes, { toggleEditModeToFalse() }, false)
        val gridLayoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        mReceycler!!.adapter = mAdapter
        mReceycler!!.layoutManager = gridLayoutManager
        mReceycler!!.isNestedScrollingEnabled = true
        mAdapter!!.notifyDataSetChanged()
        // Replaces the field's Handler with one bound to the looper of the thread running init.
        mHandler = Handler()

        // With no scenes, the create button is hidden and the empty-state text opens an add-a-room
        // dialog when tapped. Otherwise the empty-state text is hidden and given a listener that
        // only logs.
        if ((mStructure?.scenes == null || mStructure!!.scenes.size == 0)) {
            mCreateWHS!!.visibility = View.GONE
            mCreateAScene!!.visibility = View.VISIBLE
            mCreateAScene!!.setOnClickListener {
                showAddARoomModal()
            }

        } else {
            mCreateAScene?.visibility = View.GONE
            mCreateAScene?.setOnClickListener(InitFourClickListener())
        }

        // Defaults for a missing structure: both switches off and an empty night light status.
        var vacationMode = false
        var nightMode = false
        var status = ""

        if (mStructure != null) {
            vacationMode = mStructure?.vacationMode?.enabled ?: false

            val mode: NoonNightLightMode? = mStructure?.nightLightMode
            if (mode != null) {
                nightMode = mode.enabled ?: false

                // With night light on, the status is nightlight_status filled with the on and off
                // times when both schedule ends exist, and the plain enabled text otherwise. With
                // night light off it is the disabled text, and with no nightLightMode it stays
                // empty.
                if (nightMode) {

                    var scheduleOn: String? = null
                    var scheduleOff: String? = null

                    mode.let {
                        if (mode.scheduleOn != null) {
                            // A schedule end that is present must carry both hour and minute, or
                            // the !! throws.
                            scheduleOn = formatTime(mode.scheduleOn!!.hour!!, mode.scheduleOn!!.minute!!)
                        }

                        if (mode.scheduleOff != null) {
                            scheduleOff = formatTime(mode.scheduleOff!!.hour!!, mode.scheduleOff!!.minute!!)
                        }
                    }

                    if (scheduleOn != null && scheduleOff != null) {
                        status = String.format(getString(R.string.nightlight_status), scheduleOn, scheduleOff)
                    }
                    else {
                        status = getString(R.string.nightlight_status_enabled)
                    }
                }
                else {

                    status = getString(R.string.nightlight_status_disabled)
                }
            }
        }

        // The check listeners are attached further down, so restoring the saved state here sends
        // no request.
        mVacayModeSwitch!!.isChecked = vacationMode
        mNightLightSwitch!!.isChecked = nightMode
        mNightLightStatus!!.text = status

        updateScheduleInfo(mStructure)

        // A new fragment starts with this flag false, so this branch runs only when init runs on
        // an instance that is already in edit mode.
        if (mEditWholeHomeSceneMode) {
            toggleEditModeToFalse()
        }
        // These subscriptions are disposed and recreated by onResume, which runs after
        // onCreateView.
        subscribeToModelMessages()
        subscribeToViperMessages()


        mCreateWHS!!.setOnClickListener { startWholeHomeSceneCreation() }

        // A switch sends requests through its check listener. The icon and texts of the same row
        // open that row's settings screen instead.
        mVacayModeSwitch!!.setOnCheckedChangeListener(enabledVacationCheckChangedListener)
        mVacayLogo!!.setOnClickListener(mVacayClick)
        mVacayTitle!!.setOnClickListener(mVacayClick)
        mVacaySubtitle!!.setOnClickListener(mVacayClick)

        mNightLightSwitch!!.setOnCheckedChangeListener(enabledNightLightCheckChangedListener)
        mNightLightLogo!!.setOnClickListener(mNightLightClick)
        mNightLightTitle!!.setOnClickListener(mNightLightClick)
        mNightLightStatus!!.setOnClickListener(mNightLightClick)

        mScheduleLogo!!.setOnClickListener(mScheduleClick)
        mScheduleTitle!!.setOnClickListener(mScheduleClick)
        mScheduleStatus!!.setOnClickListener(mScheduleClick)
    }

    // Runs on the main thread for each model emission. The model argument is not read; the
    // structure is fetched again, and nothing happens once the fragment is detached.
    private fun updateHomeControl(model: NoonModel) {
        if (context == null) return

        // Uses the getCurrentStructure overload that takes no context.
        mStructure = NoonModelService.instance.getCurrentStructure()
        var status = ""

        var nightMode = false

        if (mStructure != null) {
            val nightLightMode: NoonNightLightMode? = mStructure?.nightLightMode
            if (nightLightMode != null) {
                nightMode = nightLightMode.enabled ?: false

                if (nightMode) {

                    var scheduleOn: String? = null
                    var scheduleOff: String? = null

                    nightLightMode.let {
                        if (nightLightMode.scheduleOn != null) {
                            scheduleOn = formatTime(nightLightMode.scheduleOn!!.hour!!, nightLightMode.scheduleOn!!.minute!!)
                        }

                        if (nightLightMode.scheduleOff != null) {
                            scheduleOff = formatTime(nightLightMode.scheduleOff!!.hour!!, nightLightMode.scheduleOff!!.minute!!)
                        }

                    }

                    if (scheduleOn != null && scheduleOff != null) {
                        status = String.format(getString(R.string.nightlight_status), scheduleOn, scheduleOff)
                    }
                    else {
                        status = getString(R.string.nightlight_status_enabled)
                    }
                }
                else {

                    status = getString(R.string.nightlight_status_disabled)
                }
            }

            // While either edit flag is set, the list is left alone so that an unsaved drag order
            // is not overwritten by the model.
            if (!isInEditMode()) {
                mInitalScenes = ArrayList()
                // mInitalScenes becomes the structure's own scene list, and the adapter gets that
                // same object. The cast throws if the list is null or not an ArrayList.
                mInitalScenes = mStructure?.scenes as ArrayList<NoonWholeHomeScene>
                mAdapter?.updateScenes(mStructure?.scenes as ArrayList<NoonWholeHomeScene>)
                mAdapter?.notifyDataSetChanged()
            }
        }

        // The vacation switch keeps its listener. A changed value re-enters
        // setVacationSwitchListener, which compares it with the structure read just above.
        mVacayModeSwitch?.isChecked = mStructure?.vacationMode?.enabled ?: false
        // The listener is removed around the update so that mirroring the model does not send a
        // night light request.
        mNightLightSwitch?.setOnCheckedChangeListener(null)
        mNightLightSwitch?.isChecked = nightMode
        mNightLightSwitch?.setOnCheckedChangeListener(enabledNightLightCheckChangedListener)
        mNightLightStatus?.text = status

        updateScheduleInfo(mStructure)
    }

    // Counts the enabled scene schedules, reading each flag through ModelUtils.value with false as
    // the default; a null structure or schedule list counts as 0. For example, flags true, false,
    // true give 2, which selects the plural text for 2 with 2 filled in. A count of 0 uses a
    // separate string instead of the plural.
    private fun updateScheduleInfo(structure: NoonStructure?) {
        var activeSchedules = 0

        val schedules = structure?.sceneSchedules
        if (schedules != null) {
            for (sceneSchedule in schedules) {
                if (ModelUtils.value(sceneSchedule.enabled, false)) {
                    activeSchedules++
                }
            }
        }

        val statusString =
            resources.getQuantityString(
                R.plurals.home_control_schedule_status,
                activeSchedules,
                activeSchedules
            )
        val formatted: String
        if (activeSchedules == 0) {
            formatted = resources.getString(R.string.home_control_schedule_status_no_schedules)
        } else {
            formatted = statusString
        }

        mScheduleStatus!!.text = formatted
    }

    // Builds a Date for the current moment, overwrites only its hour and minute through the
    // deprecated Date setters, and formats it with the pattern from nightlight_time_format in the
    // default locale. Both Longs are narrowed with toInt.
    private fun formatTime(hour: Long, minutes: Long): String {

        val pattern = getString(R.string.nightlight_time_format)
        val format = SimpleDateFormat(pattern)
        val date = Date()
        date.hours = hour.toInt()
        date.minutes = minutes.toInt()

        return format.format(date)
    }

    // This View overload serves the row's click listener. The SwitchCompat overload further down
    // serves the switch, and Kotlin picks between them by the argument's static type.
    private fun nightLightSwitchClick(@Suppress("UNUSED_PARAMETER") v: View) {
        startActivity(Intent(context, NightLightSettingsActivity::class.java))
    }

    private fun vacationClick(@Suppress("UNUSED_PARAMETER") v: View) {
        startActivity(Intent(context, VacationModeSettingsActivity::class.java))
    }

    private fun scheduleClick(@Suppress("UNUSED_PARAMETER") v: View) {
        startActivity(Intent(context, ScheduleListSettingsActivity::class.java))
    }

    // The switch and mVacationModeCb change only in the callback's success path; a failure is only
    // logged.
    private fun turnVacationModeOff() {
        Logger.d(TAG, "turnVacationModeOff: ")
        VacationModeUtils.setVacationMode(context, false, co.evbedex.alaska.home.fragments.VacationModeOffCallback(this))
    }

    // On a successful response, unchecks the switch and reports false through mVacationModeCb. It
    // does nothing once the fragment has been collected, because the WeakReference keeps the
    // fragment from being held alive by a pending request.
    private class VacationModeOffCallback constructor(fragment: HomeControlFragment) : Callback<Void> {

        private val mFragment: WeakReference<HomeControlFragment>  = WeakReference(fragment)

        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            if (response.isSuccessful) {
                Logger.d(TAG, "vacation mode off success")
                mFragment.get()?.let { fragment ->
                    fragment.mVacayModeSwitch?.isChecked = false

                    fragment.mVacationModeCb?.let { it(false) }
                }
            }
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
            Logger.e(TAG, "vacation mode off failed $t")
        }
    }

    private fun turnVacationModeOn() {
        Logger.d(TAG, "turnVacationModeOn: ")
        VacationModeUtils.setVacationMode(context, true, co.evbedex.alaska.home.fragments.VacationModeOnCallback(this))
    }

    // Mirrors VacationModeOffCallback: on success it checks the switch and reports true, and only
    // while the fragment is still reachable.
    private class VacationModeOnCallback constructor(fragment: HomeControlFragment) : Callback<Void> {

        private val mFragment: WeakReference<HomeControlFragment>  = WeakReference(fragment)

        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            if (response.isSuccessful) {
                Logger.d(TAG, "vacation mode on success")

                mFragment.get()?.let { fragment ->
                    fragment.mVacayModeSwitch?.isChecked = true

                    fragment.mVacationModeCb?.let { it(true) }
                }
            }
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
            Logger.e(TAG, "vacation mode failed $t")
        }
    }

    // Each listener is shared by the logo, title and status views of one row.
    private val mVacayClick = View.OnClickListener { it -> vacationClick(it) }

    private val mNightLightClick = View.OnClickListener { it -> nightLightSwitchClick(it) }

    private val mScheduleClick = View.OnClickListener { it -> scheduleClick(it) }

    // The casts to SwitchCompat make the night light listener resolve to the SwitchCompat overload
    // of nightLightSwitchClick rather than the one that opens settings.
    private val enabledVacationCheckChangedListener = CompoundButton.OnCheckedChangeListener { button, _ -> setVacationSwitchListener(button as SwitchCompat) }

    internal val enabledNightLightCheckChangedListener = CompoundButton.OnCheckedChangeListener { button, _ -> nightLightSwitchClick(button as SwitchCompat) }

    // Turning the light on while rooms are offline first asks for confirmation: OK sends the
    // request, Cancel flips the switch back. Turning it off, or on with 0 offline rooms, sends the
    // request at once. One offline room selects the singular texts, and 3 select the plural texts.
    private fun nightLightSwitchClick(nightLightSwitch: SwitchCompat) {
        Logger.d(TAG, "night light click: " + nightLightSwitch.isChecked)

        if (nightLightSwitch.isChecked) {
            val numOfflineDevices = ModelUtils.getRoomsOfflineInCurrentStructure()

            if (numOfflineDevices == 0) {
                setNightLight(nightLightSwitch)
            }
            else {
                var title = R.string.offline_title_one
                var message = R.string.offline_night_light_explain_one

                if (numOfflineDevices > 1) {
                    title = R.string.offline_title_multiple
                    message = R.string.offline_night_light_explain_multiple
                }

                // Without an attached activity no dialog can be shown, so nothing is sent and the
                // switch keeps its new position.
                val activity = activity ?: return

                DialogUtils.showConfirmationDialog(
                    activity,
                    title,
                    message,
                    R.drawable.offline_warning,
                    R.string.ok,
                    R.string.cancel,
                    {
                        Logger.d(TAG, "continue")
                        setNightLight(nightLightSwitch)
                    },
                    NightLightSwitchCancelRunnable(nightLightSwitch)
                )
            }
        }
        else {
            setNightLight(nightLightSwitch)
        }
    }

    // Inverts the switch's current state rather than setting a fixed value; a null switch is
    // ignored.
    private class NightLightSwitchCancelRunnable constructor(private val mVswitch: SwitchCompat?) : Runnable {
        override fun run() {
            Logger.d(TAG, "cancel")
            mVswitch?.isChecked = !(mVswitch?.isChecked ?: false)
        }
    }

    // Sends the switch's current checked state as the wanted night light state; without a context
    // no request is made.
    private fun setNightLight(vswitch: SwitchCompat) {
        val context = context ?: return

        NightLightModeUtils.setNightLightMode(context,
            vswitch.isChecked,
            NightLightCallback(
                this,
                vswitch
            )
        )
    }

    // Success only logs. On failure the switch is inverted back, but only while the fragment is
    // still reachable through the WeakReference.
    private class NightLightSetCallback constructor(
        fragment: HomeControlFragment,
        private val mVswitch: SwitchCompat?
    ) : Callback<Void> {

        private val mFragmentRef: WeakReference<HomeControlFragment> = WeakReference(fragment)

        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            if (response.isSuccessful) {
                Logger.d(TAG, "nightlight success!")
            }
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
            Logger.d(TAG, "ERROR " + t.message)
            // the fragment is gone, leave its views alone
            mFragmentRef.get() ?: return
            mVswitch?.isChecked = !(mVswitch?.isChecked ?: false)
        }
    }

    // Activate requests vacation mode and then asks for what is still lacking. If no home location
    // is stored, it shows the location dialog; otherwise, if the push token is not marked as sent,
    // it shows the notification dialog. Cancel unchecks the switch. The context cast throws if the
    // context is not an Activity.
    private fun showHowItWorksModal() {
        DialogUtils.showConfirmationDialog(context as Activity, R.string.whole_home_vacation_mode_how_it_works,
            R.string.whole_home_vacation_mode_how_it_works_message, R.drawable.icon_vacation_mode_modal,
            R.string.activate, R.string.cancel, { this@HomeControlFragment.turnVacationModeOn()

            if (!hasHomeLocation()) {
                showEnableLocationModal()
            } else if (!checkIfTokenHasBeenSentToKush()) {
                showEnableNotificationModal()
            } },
            { mVacayModeSwitch!!.isChecked = false }).show()
    }

    // OK continues activation through continueVacationModeOn, and Cancel unchecks the switch. The
    // title and message reuse the night light offline strings, chosen by the same one-or-more
    // rule.
    private fun showDevicesOfflineModal(offlineCount: Int) {
        var title = R.string.offline_title_one
        var message = R.string.offline_night_light_explain_one

        if (offlineCount > 1) {
            title = R.string.offline_title_multiple
            message = R.string.offline_night_light_explain_multiple
        }

        DialogUtils.showConfirmationDialog(
            context as Activity,
            title,
            message,
            R.drawable.offline_warning,
            R.string.ok,
            R.string.cancel,
            { continueVacationModeOn() },
            { mVacayModeSwitch?.isChecked = false }
        ).show()
    }

    // True when either a latitude or a longitude string is stored under the structure guid, each
    // in its own preferences file; false without a context.
    private fun hasHomeLocation(): Boolean {
        return context?.getSharedPreferences("HOME_LOCATION_LAT", Context.MODE_PRIVATE)?.getString(mStructure?.guid, null) != null ||
            context?.getSharedPreferences("HOME_LOCATION_LON", Context.MODE_PRIVATE)?.getString(mStructure?.guid, null) != null
    }

    private fun startMapSettings() {
        val intent = Intent(context, AccountMapSettingActivity::class.java)
        // Tells AccountMapSettingActivity that it was opened from the home screen.
        intent.putExtra("EXTRA_ORIGIN_ACTIVITY", Home_Activity)
        startActivity(intent)
    }



    private fun showEnableLocationModal() {
        DialogUtils.showConfirmationDialog(context as Activity, R.string.whole_home_vacation_mode_enable_location,
            R.string.whole_home_vacation_mode_enable_location_message, R.drawable.icon_location_enabled,
            R.string.Continue, R.string.no_thanks, { startMapSettings() }, null).show()
    }

    private fun showEnableNotificationModal() {
        DialogUtils.showConfirmationDialog(context as Activity, R.string.privacy_settings_notifications_modal_header,
            R.string.privacy_settings_notifications_modal_message, R.drawable.enable_notification,
            R.string.Continue, R.string.no_thanks, { updateNotificationEnabled() }, null).show()
    }

    // Sends the registration token and sets both preference flags to true, so
    // checkIfTokenHasBeenSentToKush returns true from then on. Each !! needs an attached context.
    private fun updateNotificationEnabled() {
        MessagingServiceUtils.sendRegistrationTokenToKush(context!!)
        context!!.getSharedPreferences("PUSH_NOTIFICATIONS",
            Context.MODE_PRIVATE).edit().putBoolean("PUSH_NOTIFICATIONS", true).apply()
        context!!.getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH", Context.MODE_PRIVATE)
            .edit().putBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH", true).apply()
    }

    // False when there is no context or the flag was never written.
    private fun checkIfTokenHasBeenSentToKush(): Boolean {
        return context?.getSharedPreferences(
            "PUSH_NOTIFICATIONS_SENT_TO_KUSH",
            Context.MODE_PRIVATE
        )?.getBoolean(
            "PUSH_NOTIFICATIONS_SENT_TO_KUSH", false
        ) ?: false
    }

    // Leaves edit mode first, which drops any unsent drag order, and then opens the naming step of
    // scene creation.
    private fun startWholeHomeSceneCreation() {
        toggleEditModeToFalse()
        val intent = Intent(context, WholeHomeSceneCreateNameActivity::class.java)
        startActivity(intent)
    }


    // In edit mode with 1 to 9 scenes, the controls slide down 40 px while the create button fades
    // and grows in from half size. At exactly 10 scenes the button only loses its click listener.
    // Outside edit mode with at least one scene, the button shrinks and fades to nothing and the
    // controls slide up 200 px. An empty list changes nothing in either mode.
    private fun createSceneTransition() {
        if (mEditWholeHomeSceneMode) {

            if (mInitalScenes.isNotEmpty()) {
                if (mInitalScenes.size < 10) {
                    mControlsWrapper!!.animate().translationY(40f).setDuration(250).start()

                    mCreateWHS!!.alpha = 0f
                    mCreateWHS!!.scaleX = 0.5f
                    mCreateWHS!!.scaleY = 0.5f
                    mCreateWHS!!.visibility = View.VISIBLE
                    mCreateWHS!!.animate().alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(350)
                        .start()
                    // The listener is attached again on every entry, because leaving edit mode
                    // removes it.
                    mCreateWHS!!.setOnClickListener { startWholeHomeSceneCreation() }
                }
                else if (mInitalScenes.size == 10) {
                    mCreateWHS!!.setOnClickListener(null)
                }
            }
        }
        else {

            if (!mInitalScenes.isEmpty()) {
                mCreateWHS!!.setOnClickListener(null)
                // The animation only takes alpha and scale to 0; the view's visibility is not
                // changed.
                mCreateWHS!!.animate().alpha(0f)
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(250)
                    .start()

                mControlsWrapper!!.animate().translationY(-200f).setDuration(450).start()
            }
        }
    }


    // Runs for any HTTP response. It copies the adapter's list into mStructure.scenes and, one
    // second later, clears both edit flags, turns off dragging, rebinds the rows and runs
    // createSceneTransition. Failures are only logged, and nothing happens if the fragment has
    // been collected.
    private class AlterSceneOrderCallback constructor(fragment: HomeControlFragment, private val mSceneOrder: List<String?>) : Callback<Void> {

        private val mFragment: WeakReference<HomeControlFragment> = WeakReference(fragment)

        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            Logger.d(TAG, "orderwholehomescene - success $mSceneOrder")

            mFragment.get()?.let { fragment ->
                fragment.mStructure?.scenes = fragment.mAdapter?.getSceneOrder()
                fragment.mHandler.postDelayed({
                    fragment.mEditWholeHomeSceneMode = false
                    fragment.mAdapter?.mEditWholeHomeSceneMode = false
                    fragment.mAdapter?.setReorderEnabled(false)
                    fragment.mAdapter?.notifyDataSetChanged()
                    fragment.createSceneTransition()
                }, 1000)
            }
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
            Logger.e(TAG, "orderwholehomescene - failure $t")
        }
    }


    // Sends the adapter's current order as a list of guids. mStructure.scenes is pointed at that
    // same list before the request, and if the structure has no guid nothing is sent. sceneOrder!!
    // throws when there is no adapter.
    private fun alterWholeHomeSceneOrder() {
        Logger.d(TAG, "alterWholeHomeSceneOrder: ")
        val sceneOrder = mAdapter?.getSceneOrder()
        val guids = sceneOrder!!.map { scene -> scene.guid }

        mStructure?.scenes = mAdapter?.getSceneOrder()

        val orderRequest = NoonAlterWholeHomeSceneOrderRequest()
        orderRequest.order = guids
        val structureGuid = mStructure?.guid ?: return
        KushHelper.getInstance().alterWholeHomeSceneOrder(structureGuid, orderRequest, AlterWholeHomeSceneOrderCallback(this, guids))
    }

    // Reports the adapter's didReorder, which any drag swap sets to true.
    private fun didSceneOrderChange(): Boolean {
        return mAdapter!!.didReorder
    }

    private fun showAddARoomModal() {
        DialogUtils.showMessageDialog(context as Activity, R.string.add_a_room,
            R.string.whole_home_scene_modal_add_a_room_or_remove_scene, R.drawable.dialog_warning, R.string.ok, null)
    }

    // Only logs; it is attached to the empty-state text when scenes exist.
    private class InitFourClickListener : View.OnClickListener {
        override fun onClick(@Suppress("UNUSED_PARAMETER") v: View?) {
            Logger.d(TAG, "MAIN = 1ST INIT")
        }
    }

    // Delivers each NoonModel emission on the main thread to updateHomeControl. The Disposable is
    // kept in mNoonModelSubscription, and errors and completion are only logged.
    private fun subscribeToModelMessages() {
        NoonModelService.instance.noonModelObservable.observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<NoonModel> {
                override fun onSubscribe(d: Disposable) {
                    mNoonModelSubscription = d
                }

                override fun onNext(model: NoonModel) {
                    updateHomeControl(model)
                }

                override fun onError(e: Throwable) {
                    Logger.e(TAG, "onError: $e")
                }

                override fun onComplete() {
                    Logger.d(TAG, "onComplete")
                }
            })
    }

    // Listens to KushHelper's change stream through NoonChangeFilter(true, "activeScene") on the
    // main thread, and keeps the Disposable in mActiveSceneSubscription. getViperObservable()!!
    // throws if it returns null.
    private fun subscribeToViperMessages() {
        KushHelper.getInstance().getViperObservable()!!.observeOn(AndroidSchedulers.mainThread())
            .filter(NoonChangeFilter(true, "activeScene")).subscribe(object : Observer<NoonChange> {
                override fun onSubscribe(d: Disposable) {
                    mActiveSceneSubscription = d
                }

                override fun onNext(change: NoonChange) {
                    for (field in change.fields) {
                        Logger.d(TAG, "Viper Observer     field: ${field.name} ${field.value}")

                        // The field name is compared ignoring case; every other field is only
                        // logged.
                        if (field.name.equals("activeScene", true)) {
                            try {
                                if (field.value != null) {
                                    // Gson delivers the value as a LinkedTreeMap, and a value of
                                    // any other type fails the cast and is caught below. A map
                                    // without a guid key gives the text "null", because toString
                                    // on null does that.
                                    val sceneGuid = (field.value as LinkedTreeMap<*, *>)["guid"].toString()

                                    // scenes that are not whole home scenes of this structure are ignored
                                    if (mStructure != null && mStructure?.scenes != null &&
                                        !ModelUtils.isWholeHomeSceneGuid(sceneGuid, mStructure)) {
                                        // This return leaves onNext, so later fields are skipped
                                        // and the rows are not rebound.
                                        return
                                    }

                                    Logger.d(TAG, "scene guid: $sceneGuid")
                                    if (mStructure != null) {
                                        mStructure!!.activeScene = sceneGuid
                                    }
                                    else {
                                        mStructure?.activeScene = null
                                    }
                                }
                                else {
                                    // A null field value clears the active scene.
                                    mStructure?.activeScene = null
                                }
                            }
                            catch (e: Exception) {
                                e.printStackTrace()
                                Logger.e(TAG, "Unexpected field value from Viper - expected String")
                            }

                        }
                    }

                    // Rebinds every row once all fields are handled; the !! needs init to have
                    // created the adapter.
                    mAdapter!!.notifyDataSetChanged()
                }

                override fun onError(e: Throwable) {
                    Logger.d(TAG, "onError: $e")
                }

                override fun onComplete() {}
            })
    }

    // Edit mode counts as on when either the fragment's flag or the adapter's flag is set; the !!
    // needs an adapter.
    private fun isInEditMode(): Boolean {
        if (mEditWholeHomeSceneMode) {
            return true
        }
        else {
            return mAdapter!!.mEditWholeHomeSceneMode
        }
    }

    // The callback is run only from toggleEditModeToFalse.
    fun setEditButtonListener(cb: () -> Unit) {
        mEditCb = cb
    }

    // Leaves edit mode without sending the drag order. The !! calls need init to have created the
    // adapter.
    private fun toggleEditModeToFalse() {
        // The listener runs after the flags change, so it lays out the buttons for the mode left
        // in, and before the transition.
        mEditWholeHomeSceneMode = false
        mAdapter?.mEditWholeHomeSceneMode = false
        mEditCb?.let { it() }
        mAdapter!!.setReorderEnabled(false)
        mAdapter!!.notifyDataSetChanged()
        createSceneTransition()
    }

    // Leaving edit mode sends the new order only when the adapter recorded a swap, then points
    // mStructure.scenes at mInitalScenes. Entering edit mode sets both flags and enables dragging.
    // In both cases createSceneTransition then animates the create button and controls.
    fun toggleEditMode() {
        Logger.d(TAG, "toggleEditMode")

        if (mEditWholeHomeSceneMode) {
            if (didSceneOrderChange()) {
                Logger.d(TAG,"toggleEditMode: Whole Home Scene Order Changed.")
                alterWholeHomeSceneOrder()
            }
            mEditWholeHomeSceneMode = false
            mAdapter?.mEditWholeHomeSceneMode = false
            // mInitalScenes is normally the very list the adapter rearranged, so this keeps the
            // dragged order.
            mStructure?.scenes = mInitalScenes
            mAdapter!!.setReorderEnabled(false)
            mAdapter!!.notifyDataSetChanged()
        }
        else {
            mEditWholeHomeSceneMode = true
            mAdapter?.mEditWholeHomeSceneMode = true
            mAdapter!!.setReorderEnabled(true)
            mAdapter?.notifyDataSetChanged()
        }

        createSceneTransition()
    }



    // Stores the callback that the vacation request callbacks run on success. It sets the switch
    // to the new state and then passes that state on to func.
    fun toggleVacationMode(func: Function1<Boolean, Unit>) {
        mVacationModeCb = { enabled ->
            if (enabled) {
                mVacayModeSwitch?.isChecked = true
                func(enabled)
            }
            else if (!enabled) {
                mVacayModeSwitch?.isChecked = false
                func(enabled)
            }
        }
    }

    // A null enabled value counts as off. The vacation listener stays attached here, so a value
    // that changes goes through setVacationSwitchListener.
    fun checkVacationMode() {
        val structureId = context?.let { NoonModelService.instance.getCurrentStructure(it) }

        if (structureId?.vacationMode?.enabled != null) {
            mVacayModeSwitch?.isChecked = structureId.vacationMode?.enabled!!
        }
        else {
            mVacayModeSwitch?.isChecked = false
        }
    }

    // Syncs the switch to the current structure. A missing value counts as off. The night light
    // listener is detached while the switch is synced.
    fun checkNightlight() {
        val structureId = context?.let { NoonModelService.instance.getCurrentStructure(it) }

        mNightLightSwitch?.setOnCheckedChangeListener(null)
        if (structureId?.nightLightMode?.enabled != null) {
            mNightLightSwitch?.isChecked = structureId.nightLightMode?.enabled!!
        }
        else {
            mNightLightSwitch?.isChecked = false
        }
        mNightLightSwitch?.setOnCheckedChangeListener(enabledNightLightCheckChangedListener)
    }

    // The edit/done button of the home screen: enters edit mode, or leaves it and saves a changed order.
    fun editClicked() {
        toggleEditMode()
    }

    // In edit mode, clears both flags, disables dragging and reloads mInitalScenes into the
    // adapter, whose updateOrder sorts it again by the structure's sceneOrder; no request is sent.
    // Outside edit mode it enters edit mode the way toggleEditMode does.
    fun cancelClicked() {
        if (mEditWholeHomeSceneMode) {
            mEditWholeHomeSceneMode = false
            mAdapter?.mEditWholeHomeSceneMode = false
            mStructure?.scenes = mInitalScenes
            mAdapter?.updateScenes(mInitalScenes)
            mAdapter!!.setReorderEnabled(false)
            mAdapter!!.notifyDataSetChanged()
        }
        else {
            mEditWholeHomeSceneMode = true
            mAdapter?.mEditWholeHomeSceneMode = true
            mAdapter!!.setReorderEnabled(true)
            mAdapter?.notifyDataSetChanged()
        }

        createSceneTransition()
    }

    // Acts only when the switch differs from mStructure's vacation state, so setting the switch to
    // the model's value sends nothing. A null value in the model differs from both switch states.
    // For example, with the model false and the switch turned on, the flow goes to the offline
    // check.
    private fun setVacationSwitchListener(compat: SwitchCompat) {
        Logger.d(TAG, "vacation enabled changed: " + mVacayModeSwitch!!.isChecked)

        if (mStructure?.vacationMode?.enabled != compat.isChecked) {
            if (!compat.isChecked) {
                turnVacationModeOff()
                return
            }

            // Any offline room first shows the offline warning. Without one, or once the user
            // continues past it, activation goes on to the token and location checks.
            val roomsOffline = ModelUtils.getRoomsOfflineInCurrentStructure()
            if (roomsOffline > 0) {
                showDevicesOfflineModal(roomsOffline)
            } else {
                continueVacationModeOn()
            }
        }
    }

    // If the push token is not marked as sent, the explanation dialog decides whether to activate.
    // If a home location is lacking, the location prompt is shown and activation is requested
    // right away, without waiting for the answer. Otherwise vacation mode is requested directly.
    private fun continueVacationModeOn() {
        if (!this@HomeControlFragment.checkIfTokenHasBeenSentToKush()) {
            this@HomeControlFragment.showHowItWorksModal()
        } else if (!this@HomeControlFragment.hasHomeLocation()) {
            this@HomeControlFragment.showEnableLocationModal()
            this@HomeControlFragment.turnVacationModeOn()
        } else {
            this@HomeControlFragment.turnVacationModeOn()
        }
    }

    // Binds one row per NoonWholeHomeScene in sceneCopy. That list is the one handed in, not a
    // copy, and both drag swaps and updateOrder rearrange it in place. The fragment sets
    // mEditWholeHomeSceneMode and reorderEnabled to match its own edit state.
    class HomeAdapter constructor(
        private val mContext: Context,
        private var sceneCopy: ArrayList<NoonWholeHomeScene>,
        private var createSceneTransition: () -> Unit,
        var mEditWholeHomeSceneMode: Boolean
    ) : RecyclerView.Adapter<HomeViewHolder>(), ReorderAdapter {
        private var reorderEnabled: Boolean = false
        var didReorder:Boolean = false

        init {
            setHasStableIds(true)
        }

        /**
         * Every holder gets this adapter, so its delete callback can edit the list.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HomeViewHolder {
            val row = LayoutInflater.from(mContext).inflate(R.layout.view_whole_home_scene_view, viewGroup, false)

            return HomeViewHolder(mContext, this, createSceneTransition, row)
        }

        /**
         * Positions past the end of the list are skipped. Every bind replays the row's enter or
         * exit edit animation according to the adapter's flag.
         */
        override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
            if (BuildUtils.isDebug()) {
                val scene = getItem(position)
                Logger.d(TAG, "onBindViewHolder: " + scene?.name)
            }

            if (position < sceneCopy.size) {

                val scene =  sceneCopy[position]
                holder.setScene(scene)

                if (mEditWholeHomeSceneMode) {
                    holder.enableEditMode()
                }
                else {
                    holder.disableEditMode()
                }
            }


        }

        override fun getItemCount(): Int {
            return sceneCopy.size
        }

        /**
         * Used only for debug logging; it returns null for an empty list and logs the requested
         * position.
         */
        private fun getItem(position: Int): NoonWholeHomeScene? {
            Logger.d(TAG, "getItem: $position")

            if (sceneCopy.isEmpty()) {
                return null
            }

            return sceneCopy[position]
        }

        /**
         * Attaches drag support each time the adapter is attached to a RecyclerView, passing this
         * adapter to the callback as its ReorderAdapter.
         */
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)

            val callback =  SettingsItemTouchHelperCallback(this)
            val touchHelper = ItemTouchHelper(callback)

            touchHelper.attachToRecyclerView(recyclerView)
        }


        /**
         * Reports the flag set through setReorderEnabled.
         */
        override val isReorderEnabled: Boolean
            get() = reorderEnabled

        /**
         * Moves the item by swapping neighbours one step at a time and marks didReorder. For
         * example, from 1 to 3 swaps (1,2) and then (2,3), so the item at 1 ends at 3. The index
         * checks skip any swap past the end of the list.
         */
        override fun onItemReordered(from: Int, to: Int) {

            if (from < to) {
                for (i in from until to) {
                    if (i < sceneCopy.size && (i+1) < sceneCopy.size) {
                        Collections.swap(sceneCopy, i, i + 1)
                        notifyItemMoved(from, to)
                        didReorder = true
                    }
                }
            }
            else {
                // From 3 to 1 swaps (3,2) and then (2,1). When from equals to, the range is empty
                // and nothing changes.
                for (i in from downTo (to+1)) {
                    if (i < sceneCopy.size && (i-1) < sceneCopy.size) {
                        Collections.swap(sceneCopy, i, i - 1)
                        notifyItemMoved(from, to)
                        didReorder = true
                    }
                }
            }
        }

        override fun onFinishReorder() {
        }


        /**
         * Only stored here and read back through isReorderEnabled.
         */
        fun setReorderEnabled(enabled: Boolean) {
            reorderEnabled = enabled
        }


        /**
         * Adopts the given list object itself, then sorts it by the current structure's
         * sceneOrder.
         */
        fun updateScenes(updatedScenes : ArrayList<NoonWholeHomeScene>) {
            sceneCopy = updatedScenes
            updateOrder()
        }


        /**
         * Moves the scenes named in sceneOrder to the front, in that order; scenes not named keep
         * their leftover order after them. For example, [A, B, C] with the order C, A: C is
         * swapped to index 0, giving [C, B, A], then A is swapped to index 1, giving [C, A, B].
         * Nothing changes when the structure or its sceneOrder is null.
         */
        private fun updateOrder() {
            val structure = NoonModelService.instance.getCurrentStructure(mContext)
            val orderString = structure?.sceneOrder ?: return
            // Splits the text at each "#uuid " marker and drops empty pieces at the end.
            val guids = orderString.split("#uuid ".toRegex()).dropLastWhile { it.isEmpty() }.toMutableList()
            // The piece before the first marker holds no guid and is dropped.
            guids.removeAt(0)

            var index = 0
            @Suppress("LoopToCallChain")
            for (guid in guids) {
                // Drops the first character and the last two of each piece; for a six-character
                // piece 'abc', this leaves abc.
                val uuid = guid.substring(1, guid.length - 2)

                for (i in 0 until sceneCopy.size) {
                    // A guid that matches no scene leaves index where it is, so the next match
                    // still goes to that slot.
                    if (sceneCopy[i].guid == uuid) {
                        val tempScene = sceneCopy[i]
                        sceneCopy[i] = sceneCopy[index]
                        sceneCopy[index] = tempScene
                        index++

                        break
                    }
                }
            }
        }

        /**
         * Returns the live list, not a copy; the delete callback removes scenes from it directly.
         */
        fun getSceneOrder(): MutableList<NoonWholeHomeScene> {
            return sceneCopy
        }
    }

    // A single scene row. Tapping the name opens the scene editor in edit mode; outside edit mode
    // it warns about a scene with no rooms or an active vacation mode, or else applies the scene.
    // Edit mode shows delete and reorder handles, and the two default scene names get no delete
    // button.
    class HomeViewHolder constructor(
        var context: Context,
        internal var mAdapter: HomeAdapter,
        var createSceneTransition: () -> Unit,
        v: View
    ) : RecyclerView.ViewHolder(v),
        ItemTouchViewHolder {

        private var mTextView: TextView? = null
        private var mActiveNameText: TextView? = null
        private var mActiveBorder: View? = null
        private var mReapply: View? = null
        internal var mDelete: ImageView? = null
        private var mArrow: ImageView? = null
        private var mReorder: ImageView? = null
        private var mBackground: View? = null

        private var mWholeHomeSceneGuid: String? = null
        private var mWholeHomeScene: NoonWholeHomeScene?  = null

        private var mSceneName: String? = null
        private var isDefaultWHS = false
        /**
         * The row's own copy of edit mode, set by enableEditMode and disableEditMode, which the
         * adapter calls on every bind.
         */
        private var mEditWholeHomeSceneMode = false


        internal var mHandler: Handler = Handler()

        init {
            mTextView = v.findViewById(R.id.whole_home_scene_name) as TextView?
            mActiveNameText = v.findViewById(R.id.whole_home_scene_name_active) as TextView?
            mActiveBorder = v.findViewById(R.id.yellow_border)
            mReapply = v.findViewById(R.id.reapply)
            mDelete = v.findViewById(R.id.delete) as ImageView?
            mArrow = v.findViewById(R.id.arrow_button) as ImageView?
            mReorder = v.findViewById(R.id.reorder) as ImageView?
            mBackground = v.findViewById(R.id.background_view)

            // The listener reads the row's flag at the moment of the tap, so it follows whatever
            // the last bind set.
            mTextView!!.setOnClickListener {
                if (mEditWholeHomeSceneMode) {
                    val intent = Intent(this.context, WholeHomeSceneEditActivity::class.java)
                    intent.putExtra("EXTRA_WHOLE_HOME_SCENE_GUID", mWholeHomeSceneGuid)
                    intent.putExtra("EXTRA_EDIT_EXISTING_WHOLE_HOME_SCENE", true)
                    this.context.startActivity(intent)
                }
                else {
                    val structure = NoonModelService.instance.getCurrentStructure(this.context)

                    // mWholeHomeScene!! needs setScene to have run before a tap.
                    if (isWholeHomeSceneIncomplete(mWholeHomeScene!!)) {
                        showAddRoomToSceneSpaceModal()
                    } else {
                        if (structure?.vacationMode?.enabled == true) {
                            showInVacationModal()
                            return@setOnClickListener
                        }

                        turnOnWholeHomeScene()
                    }
                }
            }
        }

        /**
         * Stores the scene and shows its name. isDefaultWHS is true when the name equals either
         * default name ignoring case: "away" gives true and "Movie" gives false; a null name gives
         * false.
         */
        fun setScene(scene: NoonWholeHomeScene) {
            mWholeHomeScene = scene
            mSceneName = scene.name
            mTextView?.text = mSceneName
            mWholeHomeSceneGuid = scene.guid

            isDefaultWHS = if (mSceneName != null) {
                @Suppress("IntroduceWhenSubject")
                when {
                    mSceneName!!.equals(DEFAULT_ALL_OFF_SCENE_NAME, true) -> true
                    mSceneName != null -> mSceneName!!.equals(DEFAULT_WELCOME_HOME_SCENE_NAME, true)
                    else -> false
                }
            }
            else {
                false
            }
        }

        /**
         * Keep closes the progress dialog that showDeleteModal created.
         */
        private class DeleteModalConfirm(private val mDialog: AlertDialog) : Runnable {
            override fun run() {
                Logger.d(TAG, "showDeleteModal: keep scene")
                mDialog.dismiss()
            }
        }

        /**
         * Plays the activation flash first and then asks the server to apply the scene to the
         * current structure. Only a successful response updates the local model through
         * applyWholeHomeScene; a failure is only logged.
         */
        internal fun turnOnWholeHomeScene() {
            Logger.d(TAG, "turnOnWholeHomeScene")

            val changeWholeHomeSceneRequest = NoonChangeWholeHomeSceneRequest()
            setActiveScene()
            changeWholeHomeSceneRequest.scene = mWholeHomeSceneGuid
            changeWholeHomeSceneRequest.structure =
                context.let { NoonModelService.instance.getCurrentStructure(it)?.guid }

            val callback = object : Callback<Void> {
                override fun onResponse(@Suppress("UNUSED_PARAMETER") call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        Logger.d(TAG, "onResponse: Applied WHS successfully.")
                        NoonModelService.instance.applyWholeHomeScene(changeWholeHomeSceneRequest.structure, mWholeHomeSceneGuid!!)
                    }
                }

                override fun onFailure(@Suppress("UNUSED_PARAMETER") call: Call<Void>, t: Throwable) {
                    Logger.e(TAG, "onFailure: " + t.message)
                }
            }
            KushHelper.getInstance().setWholeHomeScene(changeWholeHomeSceneRequest, callback)
        }

        /**
         * Fades the border in to 0.9 alpha over 350 ms while the name animates from black to white
         * over 275 ms. The end action then runs setInactiveScene, so the highlight is a brief
         * flash that does not stay. ObjectAnimator reaches setTextColor by its property name
         * through reflection.
         */
        @SuppressLint("ObjectAnimatorBinding")
        fun setActiveScene() {

            mActiveBorder!!.alpha = 0.0f
            mActiveBorder!!.visibility = View.VISIBLE

            val activeColorAnim = ObjectAnimator.ofInt(mTextView, "textColor", Color.parseColor("#000000"), Color.parseColor("#ffffff"))
            activeColorAnim.setEvaluator(ArgbEvaluator())
            activeColorAnim.setDuration(275).start()

            mActiveBorder!!.animate().alpha(0.9f).setDuration(350)
                .withEndAction {
                    // disable Active Scene
                    setInactiveScene()
                }.start()
        }



        /**
         * Reverses the flash: the text goes from white back to black, and the border fades out and
         * then becomes INVISIBLE.
         */
        @SuppressLint("ObjectAnimatorBinding")
        private fun setInactiveScene() {

            val inactiveColorAnim = ObjectAnimator.ofInt(mTextView, "textColor", Color.parseColor("#ffffff"), Color.parseColor("#000000"))
            inactiveColorAnim.setEvaluator(ArgbEvaluator())
            inactiveColorAnim.setDuration(275).start()
            mActiveBorder!!.animate().alpha(0f).setDuration(300).withEndAction {
                mActiveBorder!!.alpha = 0f
                mActiveBorder!!.visibility = View.INVISIBLE
            }.start()
        }

        /**
         * Shrinks the row background to 0.86 of its width and fades in the reorder handle and the
         * arrow. Default scenes get no delete listener and their delete view is not shown. Other
         * scenes also show the delete button, whose listener is attached only when its animation
         * ends.
         */
        fun enableEditMode() {
            mEditWholeHomeSceneMode = true
            mBackground!!.animate().setDuration(250).scaleX(0.86f).start()
            if (isDefaultWHS) {
                mDelete!!.setOnClickListener(null)
                mReorder!!.alpha = 0f
                mReorder!!.visibility = View.VISIBLE

                mReorder!!.animate().setDuration(250).alpha(1f).translationX(-70f).withEndAction {
                    mReorder!!.visibility =
                        View.VISIBLE
                }.start()
            } else {
                mDelete?.alpha = 0f
                mReorder?.alpha = 0f
                mDelete?.visibility = View.VISIBLE
                mReorder?.visibility = View.VISIBLE
                mDelete?.animate()?.setDuration(250)?.alpha(1f)?.translationX(60f)?.withEndAction {
                    mDelete?.visibility =
                        View.VISIBLE
                    mDelete?.setOnClickListener { showDeleteModal() }
                }?.start()
                mReorder?.animate()?.setDuration(250)?.alpha(1f)?.translationX(-70f)?.withEndAction {
                    mReorder?.visibility =
                        View.VISIBLE
                }?.start()
            }

            mArrow?.animate()?.setDuration(250)?.alpha(1f)?.start()
        }

        /**
         * Restores the background width and fades out delete, reorder and arrow. Delete and
         * reorder become GONE when their animations end, and delete loses its listener at the same
         * moment.
         */
        fun disableEditMode() {
            mEditWholeHomeSceneMode = false
            mBackground!!.animate().setDuration(250).scaleX(1f).start()


            mDelete!!.animate().setDuration(250).alpha(0f).translationX(-20f).withEndAction {
                mDelete!!.visibility =
                    View.GONE
                mDelete!!.setOnClickListener(null)
            }.start()

            mReorder!!.animate().setDuration(250).alpha(0f).translationX(20f).withEndAction {
                mReorder!!.visibility =
                    View.GONE
            }.start()

            mActiveBorder!!.animate().setDuration(250).scaleX(1f).start()
            mArrow!!.animate().setDuration(250).alpha(0f).start()
        }

        /**
         * Builds a progress dialog, then asks for confirmation. The argument order matches the
         * other confirmation dialogs here, so Keep runs DeleteModalConfirm, which closes the
         * progress dialog, and Remove runs the lambda, which shows it, starts the delete and
         * closes it again.
         */
        internal fun showDeleteModal() {
            val mDialog = DialogUtils.showProgressDialog(context as Activity, R.string.whole_home_scene_updating_whole_home_scene)

            DialogUtils.showConfirmationDialog(context as Activity, R.string.remove_scene_header,
                context.resources.getString(R.string.remove_scene_message_part_one) + " " + mSceneName +
                    " " + context.resources.getString(R.string.remove_scene_message_part_two),
                R.drawable.dialog_warning, R.string.keep, R.string.remove,
                DeleteModalConfirm(mDialog)
            ) {

                mDialog.show()
                Logger.d(TAG, "showDeleteModal: DELETE ${mSceneName!!}")


                // The !! needs setScene to have given the row a guid.
                deleteWholeHomeScene(mWholeHomeSceneGuid!!)
                mDialog.dismiss()
            }
        }

        override fun onStartDrag() {
        }

        /**
         * Puts the row back at its resting elevation of 8 px once a drag ends.
         */
        override fun onItemClear() {
            itemView.elevation = ELEVATION_DEFAULT
        }

        /**
         * Raises the row to 32 px while it is drawn over the others during a drag.
         */
        override fun onDrawOver() {
            itemView.elevation = ELEVATION_HIGH
        }

        /**
         * A scene with a null or empty list of spaces has no room to apply.
         */
        private fun isWholeHomeSceneIncomplete(scene: NoonWholeHomeScene): Boolean {
            return scene.spaces == null || scene.spaces.size == 0
        }

        private fun showAddRoomToSceneSpaceModal() {
            DialogUtils.showMessageDialog(context as Activity, R.string.whole_home_scene_add_a_room,
                R.string.whole_home_scene_add_a_room_message, R.drawable.dialog_warning, null)
        }

        /**
         * OK does nothing, and Disable hands this holder to DisableVacationTask. The context cast
         * throws if the context is not an Activity.
         */
        private fun showInVacationModal() {
            DialogUtils.showConfirmationDialog(context as Activity, R.string.home_control_settings_vacation, R.string.vacation_explain, R.drawable.icon_home_vacation, R.string.ok, R.string.disable,
                InVacationModalOkRunnable(),
                DisableVacationTask(this)
            )
        }

        /**
         * Deletes the scene on the server for the current structure; structure?.guid!! throws when
         * there is no current structure.
         */
        private fun deleteWholeHomeScene(sceneGuid: String) {
            Logger.d(TAG, "deleteWholeHomeScene: $sceneGuid")
            val structure = NoonModelService.instance.getCurrentStructure(context)
            KushHelper.getInstance().deleteWholeHomeScene(structure?.guid!!, sceneGuid,
                co.evbedex.alaska.home.fragments.DeleteWholeHomeSceneCallback(this, structure, sceneGuid)
            )
        }

        /**
         * Empty on purpose, so OK in the vacation dialog only closes it.
         */
        private class InVacationModalOkRunnable : Runnable {
            override fun run() {
            }
        }

        /**
         * Turns vacation mode off and, after a successful response, applies the row's scene. It
         * does nothing once the holder has been collected.
         */
        private class InVacationModalDisableRunnable constructor(holder: HomeViewHolder) : Runnable {

            private val mHolder: WeakReference<HomeViewHolder> = WeakReference(holder)

            override fun run() {
                // Turn off vacation mode.
                val context = mHolder.get()?.context ?: return
                VacationModeUtils.setVacationMode(context, false, object : Callback<NoonStructure> {
                    override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                        if (response.isSuccessful) {
                            // We should turn on the scene now
                            mHolder.get()?.let { holder ->
                                holder.turnOnWholeHomeScene()
                            }
                        }
                    }

                    override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                        Logger.e(TAG, "onFailure: " + t.message)
                    }
                })
            }
        }

        /**
         * For any HTTP response, removes the scene with the matching guid from the structure's
         * scene list and from the adapter's live list, then rebinds. Failures are only logged, and
         * nothing happens once the holder has been collected.
         */
        private class DeleteWholeHomeSceneCallback constructor(
            holder: HomeViewHolder,
            private val mStructureId: NoonStructure?,
            private val mSceneGuid: String
        ) : Callback<Void> {

            private val mHolder: WeakReference<HomeViewHolder> = WeakReference(holder)

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                val holder = mHolder.get() ?: return
                mStructureId?.scenes?.removeAll { scene -> scene?.guid == mSceneGuid }
                holder.mAdapter.getSceneOrder().removeAll { scene -> scene.guid == mSceneGuid }
                holder.mAdapter.notifyDataSetChanged()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Logger.d(TAG, "delete whole home scene failure: $t")
            }
        }

        companion object {

            /**
             * Row elevations in pixels: at rest, and while dragged.
             */
            private const val ELEVATION_DEFAULT = 8f
            private const val ELEVATION_HIGH = 32f
            /**
             * Scene names compared ignoring case in setScene; a matching scene gets no delete
             * button.
             */
            private const val DEFAULT_WELCOME_HOME_SCENE_NAME = "Welcome Home"
            private const val DEFAULT_ALL_OFF_SCENE_NAME = "Away"
        }
    }

    companion object {
        /**
         * Shared with the nested classes, which log under the same tag.
         */
        internal val TAG = Tag.make(HomeControlFragment::class.java)

        /**
         * Value sent as EXTRA_ORIGIN_ACTIVITY by startMapSettings.
         */
        private const val Home_Activity = "Home_Activity"

        /**
         * Creates the fragment with an empty Bundle as arguments; nothing in this class reads
         * those arguments.
         */
        @JvmStatic
        fun newInstance(): HomeControlFragment {
            val fragment = HomeControlFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
