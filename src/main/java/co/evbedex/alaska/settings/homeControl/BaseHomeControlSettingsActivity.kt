/*
 * Runs a settings screen that turns vacation mode or night light on or off for the current
 * structure. Subclasses supply the feature id, an injected layout, the room adapter, the current
 * enabled state and the request builder; the base inflates the shared layout in onCreate and wires
 * the enable switch in onPostCreate. Each toggle shows or hides the room list and sends an
 * alterStructure request through KushHelper, carrying the guids of the rooms toggled on in the
 * adapter. Turning on vacation mode may first show a how-it-works dialog and then a location or
 * notification prompt. A failed vacation request resets the switch without firing its listener.
 * Shared preferences keyed by the structure guid record the saved home location and whether the
 * push token was sent.
 */
package co.evbedex.alaska.settings.homeControl

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.settings.AccountMapSettingActivity
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocationUtils
import co.evbedex.alaska.utils.MessagingServiceUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag

import kotlinx.android.synthetic.main.base_home_control_settings.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseHomeControlSettingsActivity: SetupBaseActivity() {
    /**
     * Assigned in onPostCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var enabledSwitch: SwitchCompat
    /**
     * Set in onCreate from the current structure; the !! throws if there is none. Its guid keys
     * every request and preference lookup below.
     */
    protected lateinit var structure: NoonStructure
    private lateinit var locationUtils: LocationUtils
    private val TAG = Tag.make(BaseHomeControlSettingsActivity::class.java)

    /**
     * Hides or shows the room list before acting. For vacation mode: switch on with no token sent
     * shows the dialog, switch on with a token sent turns the mode on, and switch off always turns
     * it off. Any other feature value goes to night light.
     */
    private val enabledSwitchCheckChangedListener = object: CompoundButton.OnCheckedChangeListener{
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            showRoomList(isChecked)

            if (getHomeControlFeature() == HomeControlFeatures.VACATION_MODE){
                Log.d(TAG, "home control feature is vacation mode.")
                if (!checkIfTokenHasBeenSentToKush() && isChecked) showHowItWorksModal()
                else if (isChecked) turnVacationModeOn()
                else turnVacationModeOff()
            } else {
                Log.d(TAG, "home control feature is night light.")
                toggleNightLight(isChecked)
            }
        }
    }

    /**
     * Expected to return a HomeControlFeatures value. A value other than 0 or 1 makes
     * setupHomeControlTitleAndDescription finish the screen, but the switch listener treats it as
     * night light.
     */
    abstract fun getHomeControlFeature(): Int

    abstract fun isFeatureEnabled(): Boolean

    abstract fun getEnabledSpaces(): List<String>

    abstract fun getInjectedLayout(): Int

    abstract fun getRoomAdapter(): WholeHomeRoomAdapter

    /**
     * turnVacationModeOn and toggleNightLight null out the other feature's spaces on the returned
     * request.
     */
    abstract fun getNoonAlterStructureRequest(enableFeature: Boolean, spaceGuids: List<String>): NoonAlterStructureRequest

    override fun onCreate(savedInstanceState: Bundle?) {
        // A saved state means the activity is being recreated. It closes the whole task instead.
        // super.onCreate must still run first, or Android throws SuperNotCalledException.
        if (savedInstanceState != null) {
            Log.e(TAG,
                    "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)


        setContentView(R.layout.base_home_control_settings)

        structure = NoonModelService.getInstance().getCurrentStructure(this)!!

        // turnVacationModeOn and turnVacationModeOff read the room guids back from this adapter
        // through recyclerView.adapter.
        recyclerView.adapter = getRoomAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The layout resource has to be set before inflate, or the stub has nothing to inflate.
        viewstub.layoutResource = getInjectedLayout()
        viewstub.inflate()

        locationUtils = LocationUtils.getLocationUtilsInstance(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // This runs after the subclass's onCreate, so the injected views exist. The initial
        // checked state is set before the listener is attached, so it sends no request.
        showRoomList(isFeatureEnabled())
        enabledSwitch = enabledItem.findViewById(R.id.item_switch)
        enabledSwitch.isChecked = isFeatureEnabled()
        enabledSwitch.setOnCheckedChangeListener(enabledSwitchCheckChangedListener)
        setupHomeControlTitleAndDescription()

        // A tap on the row flips the switch, which fires the same listener as a direct tap.
        enabledItem.setOnClickListener {
            enabledSwitch.isChecked = !enabledSwitch.isChecked
        }
    }

    private fun showRoomList(show: Boolean) {
        // Animates the list appearing or disappearing instead of a sudden jump.
        TransitionManager.beginDelayedTransition(baseHomeControlLayout)
        recyclerView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Detaching the listener lets the switch revert without sending another request. runOnUiThread
     * keeps the view work on the main thread when this is called from a network callback.
     */
    private fun restoreEnabledSwitch(checked: Boolean) = runOnUiThread {
        enabledSwitch.setOnCheckedChangeListener(null)
        enabledSwitch.isChecked = checked
        enabledSwitch.setOnCheckedChangeListener(enabledSwitchCheckChangedListener)
        showRoomList(checked)
        Toast.makeText(this, R.string.vacation_problem, Toast.LENGTH_SHORT).show()
    }

    /**
     * Picks the title, description and status text by feature. An unknown feature logs and
     * finishes before any text is set.
     */
    private fun setupHomeControlTitleAndDescription() {
        val homeControlFeature = getHomeControlFeature()
        val enabledText = findViewById<SettingsItemView>(R.id.enabledItem)
        enabledText.editText.visibility = View.GONE
        val stringRes: Int
        val descriptionRes: Int
        val enabledStringRes: Int
        when (homeControlFeature) {

            HomeControlFeatures.VACATION_MODE -> {
                stringRes = R.string.home_control_settings_vacation
                descriptionRes = R.string.home_control_settings_vacation_description
                // A null vacationMode counts as disabled.
                enabledStringRes = if (structure.vacationMode?.enabled == true) R.string.home_control_settings_enabled else R.string.disabled
            }

            HomeControlFeatures.NIGHT_LIGHT -> {
                stringRes = R.string.home_control_settings_night_light
                descriptionRes = R.string.home_control_settings_night_light_description
                enabledStringRes = R.string.nightlight
            }

            else -> {
                Log.e(TAG, "Incorrect HomeControlFeature value passed. Feature value $homeControlFeature " +
                        "is not a valid feature.")
                finish()
                return
            }
        }
        setHeaderTitle(stringRes)
        featureDescription.setText(descriptionRes)
        enabledText.setText(enabledStringRes)
    }

    /**
     * Sends enable=true with the checked room guids and no night-light spaces. On a response, it
     * updates the local model and label. If fine location is granted and a home latitude is
     * stored, it removes the geofence and sets it again. On failure, the switch goes back to off.
     */
    private fun turnVacationModeOn() {
        val spacesToggledOn = (recyclerView.adapter as WholeHomeRoomAdapter).getSpacesToggledOn()
        val req = getNoonAlterStructureRequest(true, spacesToggledOn)
        req.setNightLightSpaces(null)
        KushHelper.getInstance().alterStructure(structure.guid, req, object: Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                Log.d(TAG, "onResponse: ")
                NoonModelService.getInstance().alterVacationMode(
                        structure.guid,
                            true,
                         null
                )
                enabledItem.setText(resources.getString(R.string.enabled))

                if (ContextCompat.checkSelfPermission(this@BaseHomeControlSettingsActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val sharedPref = getSharedPreferences("HOME_LOCATION_LAT", Context.MODE_PRIVATE)
                    val hasHomeLocation = sharedPref.getString(structure.guid, null)
                    if (hasHomeLocation != null){
                        locationUtils.removeFence()
                        locationUtils.setGeoFence()
                    }
                }
            }

            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                Log.d(TAG, "onFailure: ")
                restoreEnabledSwitch(false)
            }
        })
    }

    /**
     * Mirrors turnVacationModeOn with enable=false, but the night-light spaces are left as built.
     * On a response it only calls setGeoFence, with no removal first. On failure, the switch goes
     * back to on.
     */
    private fun turnVacationModeOff() {
        val spacesToggledOn = (recyclerView.adapter as WholeHomeRoomAdapter).getSpacesToggledOn()
        val req = getNoonAlterStructureRequest(false, spacesToggledOn)
        KushHelper.getInstance().alterStructure(structure.guid, req, object: Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                Log.d(TAG, "onResponse: ")
                NoonModelService.getInstance().alterVacationMode(
                        structure.guid,
                            false,
                        null
                )
                enabledItem.setText(resources.getString(R.string.disabled))

                if (ContextCompat.checkSelfPermission(this@BaseHomeControlSettingsActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val sharedPref = getSharedPreferences("HOME_LOCATION_LAT", Context.MODE_PRIVATE)
                    val hasHomeLocation = sharedPref.getString(structure.guid, null)
                    if (hasHomeLocation != null){
                        locationUtils.setGeoFence()
                    }
                }

            }

            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                Log.e(TAG, "onFailure: ")
                restoreEnabledSwitch(true)
            }
        })
    }

    private fun showHowItWorksModal() {
        // Activate turns the mode on, then prompts for location if none is saved, else for
        // notifications if the token is unsent. Only one follow-up prompt appears. Cancel unchecks
        // the switch, which also fires the check listener and hides the room list.
        DialogUtils.showConfirmationDialog(
                this,
                R.string.whole_home_vacation_mode_how_it_works,
                R.string.whole_home_vacation_mode_how_it_works_message,
                R.drawable.icon_vacation_mode_modal,
                R.string.activate,
                R.string.cancel,
                {
                    turnVacationModeOn()
                    if (!hasHomeLocation()){
                        showEnableLocationModal()
                    } else if (!checkIfTokenHasBeenSentToKush()){
                        showEnableNotificationModal()
                    }
                },
                {
                    turnVacationModeOff()
                    enabledSwitch.isChecked = false
                }
        ).show()
    }

    /**
     * Returns true if either coordinate is stored for this structure guid. Both must be absent to
     * return false.
     */
    private fun hasHomeLocation(): Boolean {
        val lat = getSharedPreferences("HOME_LOCATION_LAT", Context.MODE_PRIVATE).getString(structure.guid, null)
        val lon = getSharedPreferences("HOME_LOCATION_LON", Context.MODE_PRIVATE).getString(structure.guid, null)
        return (lat != null || lon != null)
    }

    private fun startMapSettings() {
        // CLEAR_TOP reuses an existing map screen in the back stack. The extra tells that screen
        // where it was opened from.
        val intent = Intent(this, AccountMapSettingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_ORIGIN_ACTIVITY", "BaseHomeControlSettingsActivity")
        startActivity(intent)
    }

    private fun showEnableLocationModal() {
        DialogUtils.showConfirmationDialog(
                this,
                R.string.whole_home_vacation_mode_enable_location,
                R.string.whole_home_vacation_mode_enable_location_message,
                R.drawable.icon_location_enabled,
                R.string.Continue,
                R.string.no_thanks,
                {
                    startMapSettings()
                },
                null
        ).show()
    }

    /**
     * Continue registers for notifications; No thanks passes null, so the dialog just closes.
     */
    private fun showEnableNotificationModal() {
        DialogUtils.showConfirmationDialog(
                this,
                R.string.privacy_settings_notifications_modal_header,
                R.string.privacy_settings_notifications_modal_message,
                R.drawable.enable_notification,
                R.string.Continue,
                R.string.no_thanks,
                {
                    updateNotificationEnabled()
                },
                null
        ).show()
    }

    /**
     * Both flags are written right after the send is started. The SENT flag is the one
     * checkIfTokenHasBeenSentToKush reads, so later switch-ons skip the how-it-works dialog.
     */
    private fun updateNotificationEnabled() {
        MessagingServiceUtils.sendRegistrationTokenToKush(this)
        getSharedPreferences("PUSH_NOTIFICATIONS", Context.MODE_PRIVATE)
                .edit().putBoolean("PUSH_NOTIFICATIONS", true).apply()
        getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH", Context.MODE_PRIVATE)
                .edit().putBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH", true).apply()
    }

    /**
     * Returns false if the flag was never written.
     */
    private fun checkIfTokenHasBeenSentToKush() =
            getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH", Context.MODE_PRIVATE)
                    .getBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH", false)


    /**
     * Uses the room guids from getRoomAdapter() and clears the vacation spaces. SimpleCallback
     * handles the result, so the switch is not reverted on failure here.
     */
    private fun toggleNightLight(isChecked: Boolean) {
        val spacesToggledOn = getRoomAdapter().getSpacesToggledOn()
        val req = getNoonAlterStructureRequest(isChecked, spacesToggledOn)
        req.setVacationSpaces(null)
        KushHelper.getInstance().alterStructure(structure.guid, req, SimpleCallback("alterStructure"))
    }

    /**
     * The companion is named, so callers write HomeControlFeatures.VACATION_MODE; the values are
     * what getHomeControlFeature returns.
     */
    companion object HomeControlFeatures {
        val VACATION_MODE = 0
        val NIGHT_LIGHT = 1
    }



    /**
     * An inner class, so it can call the activity's getEnabledSpaces and inflate with the activity
     * as context.
     */
    abstract inner class WholeHomeRoomAdapter(val context: Context, spaces: List<NoonSpace>):
            RecyclerView.Adapter<WholeHomeRoomAdapter.RoomViewHolder>() {

        protected val toggleSpaces = mutableListOf<ToggleSpace>()

        /**
         * Each space starts toggled on only if its guid is in getEnabledSpaces(), with enabled set
         * to true. The subclass must be able to answer that call when the adapter is built in
         * onCreate.
         */
        init {
            spaces.forEach {
                toggleSpaces.add(ToggleSpace(it, getEnabledSpaces().contains(it.guid), true))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
            return RoomViewHolder(LayoutInflater.from(this@BaseHomeControlSettingsActivity)
                    .inflate(R.layout.list_item_whole_home_settings_room, parent, false))
        }

        /**
         * Only the room name is bound here; enableSwitch and activeStatus are not set in this
         * class.
         */
        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
            val toggleSpace = toggleSpaces[position]
            holder.roomName.text = toggleSpace.space.name
        }

        override fun getItemCount(): Int = toggleSpaces.size

        /**
         * Keeps list order. For example, rooms A (on), B (off), C (on) give [A.guid, C.guid]; an
         * empty list gives an empty result.
         */
        fun getSpacesToggledOn(): List<String> {
            return toggleSpaces.filter { it.toggleOn }.map { it.space.guid }
        }





        inner class RoomViewHolder(v: View): RecyclerView.ViewHolder(v) {
            val roomName = v.findViewById<TextView>(R.id.roomName)
            val enableSwitch = v.findViewById<Switch>(R.id.enableSwitch)
            val activeStatus = v.findViewById<TextView>(R.id.activeStatus)
        }

        /**
         * toggleOn is mutable and is what getSpacesToggledOn filters on.
         */
        inner class ToggleSpace(val space: NoonSpace, var toggleOn: Boolean, var enabled: Boolean)
    }
}
