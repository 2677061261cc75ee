/*
 * Shows the vacation-mode settings screen on top of BaseHomeControlSettingsActivity. It supplies
 * that base class with the feature id, the enabled flag and enabled space guids (both read from
 * `structure`), and a room list built from the current spaces. A model subscription replaces
 * `structure` on each emission and refreshes the list. Tapping a room row or its switch updates
 * that room's `toggleOn`, builds a request through getNoonAlterStructureRequest and sends it with
 * alterStructure.
 */
package co.evbedex.alaska.settings.homeControl

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.SimpleCallback
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VacationModeSettingsActivity: BaseHomeControlSettingsActivity() {

    /**
     * Set in onSubscribe and disposed in onDestroy, so model emissions stop reaching this activity
     * once it is destroyed.
     */
    private var modelSubscription: Disposable? = null

    override fun getHomeControlFeature(): Int
        = BaseHomeControlSettingsActivity.HomeControlFeatures.VACATION_MODE

    /**
     * A structure with no vacationMode counts as disabled.
     */
    override fun isFeatureEnabled(): Boolean
        = structure.vacationMode?.enabled ?: false

    /**
     * Yields an empty list when vacationMode or its spaces are null.
     */
    override fun getEnabledSpaces(): List<String>
        = structure.vacationMode?.spaces?.map { it.guid } ?: listOf()

    override fun getRoomAdapter(): WholeHomeRoomAdapter
        {
            val spaces = ModelUtils.getCurrentSpaces()
            return VacationRoomAdapter(this, spaces)
        }

    override fun getInjectedLayout(): Int
        = R.layout.inflated_empty_layout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscribeModelObserver()
        subscribeToViperMsg()

        // Only callers that put EXTRA_FROM_HOME as true get the exit icon. Otherwise the default
        // navigation icon stays.
        if (intent.getBooleanExtra("EXTRA_FROM_HOME", false)) {
            setNavigationToExitIcon()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        modelSubscription?.dispose()
    }

    private fun subscribeModelObserver() {
        val noonService = NoonModelService.getInstance()
        noonService.noonModelObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<NoonModel> {
                override fun onSubscribe(d: Disposable) {
                    modelSubscription = d
                }

                override fun onNext(noonModel: NoonModel) {
                    // If the model has no current structure, the emission is ignored and the
                    // previous `structure` is kept.
                    val noonStructure = ModelUtils.getCurrentStructure(this@VacationModeSettingsActivity, noonModel) ?: return
                    this@VacationModeSettingsActivity.structure = noonStructure

                    runOnUiThread {
                        // A null adapter makes the refresh a no-op.
                        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    }
                }

                // Errors and completion are ignored, so a failed stream leaves the screen showing
                // its last structure.
                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })
    }


    override fun getNoonAlterStructureRequest(enableFeature: Boolean, spaceGuids: List<String>): NoonAlterStructureRequest {
        // Updates the local flag before any server reply. If vacationMode is null, nothing is
        // changed locally.
        structure.vacationMode?.enabled = enableFeature

        val request = NoonAlterStructureRequest()
        request.vacationOn = enableFeature
        request.vacationSpaces = spaceGuids
        // Night-light spaces are left null, so this request carries only the vacation settings.
        request.nightLightSpaces = null

        return request
    }


    inner class VacationRoomAdapter(context: Context, spaces: List<NoonSpace>):
        WholeHomeRoomAdapter(context, spaces){

        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // `position` indexes the base adapter's toggleSpaces, so that list and the bound rows
            // must stay the same length.
            val space = toggleSpaces[position]

            holder.roomName.text = space.space.name
            holder.enableSwitch.isChecked = space.toggleOn
            holder.enableSwitch.visibility = View.VISIBLE

            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // A row tap flips the switch first. For example, an unchecked switch becomes
                    // checked, and the branch below then sets toggleOn to true for this room.
                    holder.enableSwitch.isChecked = !holder.enableSwitch.isChecked

                    if (holder.enableSwitch.isChecked) {
                        toggleSpaces[position].toggleOn = true
                        holder.enableSwitch.isChecked = true
                    } else {
                        toggleSpaces[position].toggleOn = false
                        holder.enableSwitch.isChecked = false
                    }

                    // Each tap resends the whole selection: the current enabledSwitch state plus
                    // every space still toggled on, not just this room.
                    val isEnabled = enabledSwitch.isChecked
                    val request = getNoonAlterStructureRequest(isEnabled, getSpacesToggledOn())
                    KushHelper.getInstance().alterStructure(structure.guid, request, object: Callback<NoonStructure> {
                        override fun onResponse(call: Call<NoonStructure>?, response: Response<NoonStructure>) {
                            // The reply is only logged. A failure does not revert `toggleOn` or
                            // the switch, so the list can differ from the server.
                            if (response.isSuccessful) {
                                Log.d(SetupBaseActivity.TAG, "onResponse: updated on vacation mode spaces.")
                            }
                        }

                        override fun onFailure(call: Call<NoonStructure>?, t: Throwable) {
                            Log.e(SetupBaseActivity.TAG, "onFailure: Unable to update vacation mode spaces. " + t.message)
                        }
                    })
                }

            })

            // The switch has already changed its own checked state when this runs, so this
            // listener only copies that state into `toggleOn` and sends the same full request as a
            // row tap.
            holder.enableSwitch.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (holder.enableSwitch.isChecked) {
                        toggleSpaces[position].toggleOn = true
                        holder.enableSwitch.isChecked = true
                    } else {
                        toggleSpaces[position].toggleOn = false
                        holder.enableSwitch.isChecked = false
                    }

                    val isEnabled = enabledSwitch.isChecked
                    val request = getNoonAlterStructureRequest(isEnabled, getSpacesToggledOn())
                    KushHelper.getInstance().alterStructure(structure.guid, request, SimpleCallback("alterStructure"))
                }
            })
        }
    }

}
